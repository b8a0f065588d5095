/*
 * Unit tests for the plain model classes: UserLocation's location and address texts, its
 * degree-minute-second and accuracy output, its relative dates and its ordering, plus Instruction
 * icons, UserRequest labels and Contact ordering and matching. The helper at() builds every
 * UserLocation from one fixed phone and position, so each case differs only in its system,
 * accuracy, date and nine address parts. day() and now() build dates from the current clock, so
 * the relative-date checks hold on whatever day the tests run.
 */
package daniel.avila.localizator;

import static org.junit.Assert.*;

import daniel.avila.localizator.objects.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;

public class ObjectsTest {

	/**
	 * Needs at least nine address entries or the indexing throws; passing new String[9] gives nine
	 * nulls.
	 */
	private static UserLocation at(String sys, float acc, String date, String... address) {
		UserLocation u = new UserLocation("600", 40.4168, -3.5, acc, sys, date, true);
		u.setAddressLocation(address[0], address[1], address[2], address[3], address[4], address[5], address[6], address[7], address[8]);
		return u;
	}

	/**
	 * Today shifted by offset days, e.g. -1 gives yesterday as dd-MM-yyyy, the date half of the
	 * stored date text.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime());
	}

	private static String now() {
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
	}

	// The location text sent to the back end and the address stored in the DB
	@Test
	public void locationTextsRoundTrip() {
		UserLocation u = at("GPS", 12.9f, "01-02-2025 10:00:00", "1", "Main", null, null, "Town", null, "County", null, "Spain");
		// '%' splits the coordinate half from the address half, fields inside each are joined by
		// '$', and null address parts print as the literal "null".
		assertEquals("40.4168$-3.5$12.9$GPS$01-02-2025 10:00:00$true%1$Main$null$null$Town$null$County$null$Spain", u.getLocation());
		// Every address part starts as "x", so a match below proves each one was overwritten from
		// the stored text.
		UserLocation back = at("GPS", 0, null, "x", "x", "x", "x", "x", "x", "x", "x", "x");
		back.setAddressLocationFromBbdd(u.getAddressToSqliteBbdd());
		// Only the address halves are compared, since back has a different accuracy and date.
		assertEquals(u.getLocation().split("%")[1], back.getLocation().split("%")[1]);
		// 40.4168 gives 40º, 0.4168 × 60 = 25.008 gives 25', and 0.008 × 60 = 0.48 shows as 0.5'';
		// the negative longitude -3.5 gives 3º 30' with the letter O.
		assertEquals("40º 25' 0.5'' N", u.getLatitudeDms());
		assertEquals("3º 30' 0.0'' O", u.getLongitudeDms());
		u.lat = -34.6040;
		u.lon = 19.4330;
		// A negative latitude gives S and a positive longitude E: 0.604 × 60 = 36.24 gives 36' and
		// 0.24 × 60 = 14.4''.
		assertEquals("34º 36' 14.4'' S", u.getLatitudeDms());
		assertEquals("19º 25' 58.8'' E", u.getLongitudeDms());
		// Accuracy 12.9 shows as 12, so it is truncated, not rounded.
		assertEquals("12 m", u.accuracyToString());
	}

	// The time shown for a friend's last location
	@Test
	public void dateExplicit() {
		// The relative words depend on the default locale, so English is forced and the finally
		// block restores the old locale for later tests.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		try {
			assertEquals("00:00", at("GPS", 0, day(0) + " 00:00:00", new String[9]).getDateExplicit());
			assertEquals("yesterday 10:30", at("GPS", 0, day(-1) + " 10:30:00", new String[9]).getDateExplicit());
			assertEquals("before yesterday 10:30", at("GPS", 0, day(-2) + " 10:30:00", new String[9]).getDateExplicit());
			// Keeps today's "dd-" and sets the month and year to 01-2001; dates this old print in
			// full without the seconds.
			String old = day(0).substring(0, 3) + "01-2001 10:30";
			assertEquals(old, at("GPS", 0, old + ":00", new String[9]).getDateExplicit());
			// A future date shows the current time, and now() is read on both sides so a minute
			// change between the calls can't fail the test.
			String before = now(), shown = at("GPS", 0, "01-01-2999 10:30:00", new String[9]).getDateExplicit();
			assertTrue(shown, shown.equals(before) || shown.equals(now()));
		} finally {
			Locale.setDefault(locale);
		}
	}

	// The address shown in the list and on the map; newest location first
	@Test
	public void addressTextsAndOrder() {
		assertEquals("Centre, Main, 1", at("GPS", 500, null, "1", "Main", "Centre", "Sub", "Town", null, null, null, null).toStringAddressUserMap());
		assertEquals("Unknown, Main, 1", at("GPS", 500, null, "1", "Main", null, null, null, null, null, null, null).toStringAddressUserMap());
		// With NETWORK the accuracy decides: 199 m gives the fourth part plus the street, 200 m
		// the fourth part alone, 500 m the third part alone, and 50 m with the third and fourth
		// parts null falls back to the fifth.
		assertEquals("Sub, Main", at("NETWORK", 199, null, "1", "Main", null, "Sub", "Town", null, null, null, null).toStringAddressUserMap());
		assertEquals("Sub", at("NETWORK", 200, null, "1", "Main", null, "Sub", "Town", null, null, null, null).toStringAddressUserMap());
		assertEquals("Centre", at("NETWORK", 500, null, "1", "Main", "Centre", "Sub", "Town", null, null, null, null).toStringAddressUserMap());
		assertEquals("Town, Main", at("NETWORK", 50, null, "1", "Main", null, null, "Town", null, null, null, null).toStringAddressUserMap());
		// These cases fix which parts fill the two slots of toStringAddressUser and that a missing
		// slot reads "Unknown".
		assertEquals("Sub, Unknown", at("GPS", 0, null, null, null, "Centre", "Sub", null, null, null, null, null).toStringAddressUser());
		assertEquals("Centre, Town", at("GPS", 0, null, null, null, "Centre", null, "Town", null, null, null, null).toStringAddressUser());
		assertEquals("Unknown, Unknown", at("GPS", 0, null, new String[9]).toStringAddressUser());
		assertEquals("Town, County", at("GPS", 0, null, null, null, null, null, "Town", null, "County", null, null).toStringAddressUser());
		// Ordering follows the real date: compared as dd-MM-yyyy text, "31-12-2024" would sort
		// after "01-01-2025".
		assertTrue(at("GPS", 0, "31-12-2024 23:00:00", new String[9]).compareTo(at("GPS", 0, "01-01-2025 00:00:00", new String[9])) < 0);
	}

	// Route icons, request texts, contacts matched by number
	@Test
	public void instructionsRequestsContacts() {
		assertEquals(R.drawable.turn_left, new Instruction("", "", "", "keep-left").getIdManeuver());
		assertEquals(R.drawable.turn_right, new Instruction("", "", "", "keep-right").getIdManeuver());
		assertEquals(R.drawable.instruction_blank, new Instruction("", "", "", "u-turn").getIdManeuver());
		assertEquals(R.drawable.instruction_blank, new Instruction("", "", "", null).getIdManeuver());
		// A null name gives "No Contacto (600)", a name equal to the number gives just the number,
		// and any other name gives "name (number)".
		assertEquals("No Contacto (600)", new UserRequest("600", null).toString());
		assertEquals("600", new UserRequest("600", "600").toString());
		assertEquals("Ann (600)", new UserRequest("600", "Ann").toString());
		// Copied into an ArrayList because the list from List.of can't be sorted in place.
		List<Contact> contacts = new ArrayList<>(List.of(new Contact("Ann", "700"), new Contact("Bob", "600")));
		Collections.sort(contacts);
		// Bob comes first although the names would put Ann first, so the order isn't alphabetical
		// by name; here it agrees with the numbers 600 < 700.
		assertEquals("Bob", contacts.get(0).getName());
		// Equality goes by number, not name: "Other" with 700 is found at Ann's index, and Ann
		// with 800 is not found.
		assertEquals(1, contacts.indexOf(new Contact("Other", "700")));
		assertFalse(contacts.contains(new Contact("Ann", "800")));
	}
}
