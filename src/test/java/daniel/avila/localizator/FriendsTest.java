package daniel.avila.localizator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends AppTestBase {

	@Test
	public void refreshLocationsListsFriendsWithDistance() throws Exception {
		addContact("Ana", "600000002");
		db.updateContact(org.robolectric.RuntimeEnvironment.getApplication());
		db.setPreference("telephone", ME);
		db.setPreference("show_distance", "YES");
		phoneAt(ME, 40.4168, -3.7038);
		phoneAt("+34600000002", 40.4268, -3.7038);
		befriend(ME, "+34600000002");
		db.setPreference("my_latitude", "40.4168");
		db.setPreference("my_longitude", "-3.7038");

		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		select(activity, R.id.menu_update);
		System.out.println("TOAST0 " + ShadowToast.getTextOfLatestToast() + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		final ListView list = (ListView) activity.findViewById(R.id.listViewFriends);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
	}
}
