package daniel.avila.localizator;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InviteTest extends AppTestBase {

	InviteActivity a;
	ListView list;

	String names() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewName)).getText());
		return s.toString();
	}

	String click(int position) {
		list.performItemClick(null, position, 0);
		return message();
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test // job 6: check_contacts marks users, sorted list without short numbers, search, request
	public void inviteContacts() throws Exception {
		db.setPreference("telephone", ME);
		phoneAt(ME, 40, -3);
		post("register_gcm", "telephone", "+34600000002", "gcm_code", "g");
		post("register_gcm", "telephone", "+34600000005", "gcm_code", "g");
		addContact("Zoe", "600 000-005");
		addContact("bob", "600000003");
		addContact("Ana", "600000002");
		addContact("Tiny", "12 34.56");
		a = Robolectric.buildActivity(InviteActivity.class).setup().get();
		list = (ListView) a.findViewById(R.id.listViewContacts);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("Ana bob Zoe ", names());
		assertEquals("bob " + a.getString(R.string.VCL_1), click(1));
		assertEquals(a.getString(R.string.VCL_2) + ": Zoe (600000005)?", click(2));
		((SearchView) optionsMenu(a).getItem(0).getActionView()).setQuery("B", false);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("bob ", names());
		((SearchView) optionsMenu(a).getItem(0).getActionView()).setQuery("", false);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(a.getString(R.string.VCL_2) + ": Ana (600000002)?", click(0));
		press(BUTTON_NEGATIVE);
		waitFor(() -> a.getString(R.string.VCL_7).equals(message()));
		post("accept_friendship_request", "telephone", "+34600000002", "telephones", "[\"" + ME + "\"]");
		click(0);
		press(BUTTON_NEGATIVE);
		waitFor(() -> a.getString(R.string.VCL_8).equals(message()));
	}
}
