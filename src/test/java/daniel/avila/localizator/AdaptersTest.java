/*
 * These tests check the list adapters under Robolectric against the fresh database from
 * AppTestBase. Filtering is driven through each adapter's asynchronous filter and awaited on the
 * main looper. The friends adapter's address line is read from a freshly built row view.
 */
package daniel.avila.localizator;

import static org.junit.Assert.*;

import android.widget.*;

import daniel.avila.localizator.adapters.*;
import daniel.avila.localizator.objects.*;

import java.util.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdaptersTest extends AppTestBase {

	/**
	 * The filter's result is published on the main looper. waitFor idles that looper until the
	 * callback sets done, and only then is the count compared, with the filter text as the failure
	 * message.
	 */
	private static void filter(ArrayAdapter<?> adapter, String text, int count) throws Exception {
		boolean[] done = {false};
		adapter.getFilter().filter(text, n -> done[0] = true);
		waitFor(() -> done[0]);
		assertEquals(text, count, adapter.getCount());
	}

	// Country search folds accents and restores the list when cleared
	@Test
	public void countryFilter() throws Exception {
		// "peru" can match only "Perú" by folding the accent. Checking the first item's prefix
		// shows that the right country remained.
		var adapter = new ListCountriesAdapter(RuntimeEnvironment.getApplication(), 0, new ArrayList<>(List.of(
				new Country("Perú", "51", "PE"), new Country("Panamá", "507", "PA"), new Country("Spain", "34", "ES"))));
		filter(adapter, "peru", 1);
		assertEquals("51", adapter.getItem(0).getPrefix());
		filter(adapter, "", 3);
		filter(adapter, "xyz", 0);
	}

	// Contact search is a case-insensitive name prefix
	@Test
	public void contactFilter() throws Exception {
		var adapter = new ListContactsAdapter(RuntimeEnvironment.getApplication(), 0, new ArrayList<>(List.of(
				new Contact("Ana", "1"), new Contact("ANDRES", "2"), new Contact("Juan", "3"))));
		filter(adapter, "an", 2);
		filter(adapter, "", 3);
		filter(adapter, "zz", 0);
	}

	// The smallest saved place that contains a friend names where the friend is
	@Test
	public void friendsPlaceChoice() {
		// All centres except Far lie at 40.0, -3.0, and one degree of latitude is about 111 km. At
		// 40.001 (about 111 m away) City, Home and Quarter all contain the friend, and Home is the
		// smallest. At 40.005 (about 556 m) Home's 200 m no longer does, so Quarter wins over
		// City. At 40.1 (about 11 km) no place contains the friend.
		db.insertNewPlace(new Place("600", 40.0, -3.0, 5000f, "City"), false);
		db.insertNewPlace(new Place("600", 40.0, -3.0, 200f, "Home"), false);
		db.insertNewPlace(new Place("700", 40.0, -3.0, 1000f, "Quarter"), true);
		db.insertNewPlace(new Place("600", 41.0, -3.0, 10f, "Far"), false);
		UserLocation friend = new UserLocation("600", 40.001, -3.0, 10, "GPS", "01-02-2025 10:00:00", false, "null_null_null_null_Town_null_County_null_null");
		assertEquals("Home", address(friend));
		friend.lat = 40.005;
		assertEquals("Quarter", address(friend));
		friend.lat = 40.1;
		// With no containing place, the row falls back to the stored address parts followed by the
		// provider.
		assertEquals("Town, County - GPS", address(friend));
	}

	private static String address(UserLocation friend) {
		var row = new ListFriendsAdapter(RuntimeEnvironment.getApplication(), 0, new ArrayList<>(List.of(friend))).getView(0, null, null);
		return ((TextView) row.findViewById(R.id.textViewAddress)).getText().toString();
	}
}
