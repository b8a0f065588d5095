/*
 * Tests of the SQLite layer through DbTools and LocalizatorDb: the schema upgrade from version 20
 * to 28, the single Preferences row and its typed getters, the tables keyed by telephone, the
 * contacts cache built from device contacts, and the content provider. db and ME come from
 * AppTestBase. sql() opens the same handle the app uses, so raw counts and row dumps see exactly
 * what DbTools wrote. preferencesRow() turns the first Preferences row into text, so comparing two
 * dumps catches a write to any column.
 */
package daniel.avila.localizator;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import daniel.avila.localizator.contentprovider.ContentProviderLocalizator;
import daniel.avila.localizator.objects.*;
import daniel.avila.localizator.persistence.*;

import java.util.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PersistenceTest extends AppTestBase {

	/**
	 * Text-valued preference names; each one is written as name + "!", so two names sharing one
	 * column would show up as one value overwriting the other.
	 */
	private static final String[] TEXT_PREFS = {"telephone", "last_update", "type_coordinates", "type_map", "airplane_mode", "restart", "gcm_register",
			"new_version", "gcm_code", "type_avoid", "type_mode", "change_map", "place_change", "sms_code_activation", "telephone_temp",
			"synchronized_contact", "show_distance"};

	private static SQLiteDatabase sql() {
		return LocalizatorDb.getDb(RuntimeEnvironment.getApplication());
	}

	private static String preferencesRow() {
		Cursor c = sql().rawQuery("SELECT * FROM Preferences", null);
		c.moveToFirst();
		return DatabaseUtils.dumpCurrentRowToString(c);
	}

	/**
	 * The telephone is a parameter because a fresh install holds "TEL" while an upgrade keeps the
	 * stored number. Each default passed to getPreference differs from the expected value, so a
	 * missing column can't pass by falling back to the default.
	 */
	private void assertStartingValues(String telephone) {
		assertEquals(telephone, db.getPreference("telephone", "x"));
		assertEquals(600000L, db.getPreference("frequency", 0L));
		assertEquals("tolls", db.getPreference("type_avoid", "x"));
		assertEquals("driving", db.getPreference("type_mode", "x"));
		assertEquals("", db.getPreference("gcm_code", "x"));
		assertEquals(-1L, db.getPreference("gcm_expired", 0L));
		assertEquals(0, db.getPreference("location_attemps", 9));
		assertEquals("NONE", db.getPreference("sms_code_activation", "x"));
		assertEquals("TEL", db.getPreference("telephone_temp", "x"));
		assertEquals("NO", db.getPreference("place_change", "x"));
		assertEquals("NO", db.getPreference("synchronized_contact", "x"));
		assertEquals("NO", db.getPreference("show_distance", "x"));
		assertEquals(0.0, db.getPreference("my_latitude", 9.0), 0);
		assertEquals(0.0, db.getPreference("my_longitude", 9.0), 0);
		assertTrue(db.getPreference("vibrate", false) && db.getPreference("sound", false));
		for (String table : new String[] {"Places", "Contacts", "Log", "Requests", "Locations"})
			assertEquals(0, DatabaseUtils.queryNumEntries(sql(), table));
	}

	// Upgrade chain: a fresh install and an upgrade from version 20 end with the same columns and starting values
	@Test
	public void freshAndUpgradedDatabases() {
		assertStartingValues("TEL");
		// The shared handle is closed before the file is deleted, so the next sql() opens the
		// rebuilt file and runs the upgrade.
		LocalizatorDb.close();
		Context app = RuntimeEnvironment.getApplication();
		app.deleteDatabase("localizator.sqlite");
		SQLiteDatabase old = app.openOrCreateDatabase("localizator.sqlite", 0, null);
		// Rebuilds a version 20 schema by hand with untyped columns and the older Preferences
		// column set.
		old.execSQL("CREATE TABLE Requests (telephone, contact_name, checked)");
		old.execSQL("CREATE TABLE Locations (telephone, latitude, longitude, accuracy, system_location, date, lock, address)");
		old.execSQL("CREATE TABLE Preferences (id, telephone, last_update, type_coordinates, frequency, service_location_run, new_request, type_map,"
				+ " airplane_mode, restart, gcm_register, new_version, gcm_code, gcm_expired, type_avoid, type_mode, change_map, location_attemps)");
		// Values follow the column order; ME goes in the telephone column and 600000 in frequency.
		old.execSQL("INSERT INTO Preferences VALUES ('PREFERENCE','" + ME + "','--:--','DMS','600000','YES','NO','N','NO','NO','NO','NO','','-1','tolls','driving','NO','0')");
		old.setVersion(20);
		old.close();
		// Opening the file through a new DbTools upgrades it from 20 to 28, which has to add the
		// later columns such as my_latitude, vibrate and sms_code_activation with their defaults.
		db = new DbTools(sql());
		assertEquals(28, sql().getVersion());
		// After the upgrade the stored telephone survives, and every other column matches a fresh
		// install.
		assertStartingValues(ME);
	}

	// Every preference name writes and reads its own column; an unknown name reads the default and writes nothing
	@Test
	public void preferencesKeepTheirOwnColumns() {
		for (String name : TEXT_PREFS)
			db.setPreference(name, name + "!");
		// Numbers and flags are written as strings too; the type of the default passed to
		// getPreference picks long, int, double or boolean on the way back.
		db.setPreference("frequency", "1234");
		db.setPreference("gcm_expired", "55");
		db.setPreference("location_attemps", "3");
		db.setPreference("my_latitude", "1.5");
		db.setPreference("my_longitude", "2.5");
		// Flags are stored as "YES"/"NO" and read back as true/false.
		db.setPreference("service_location_run", "NO");
		db.setPreference("new_request", "YES");
		db.setPreference("vibrate", "NO");
		db.setPreference("sound", "YES");
		for (String name : TEXT_PREFS)
			assertEquals(name + "!", db.getPreference(name, "x"));
		assertEquals(1234L, db.getPreference("frequency", 0L));
		assertEquals(55L, db.getPreference("gcm_expired", 0L));
		assertEquals(3, db.getPreference("location_attemps", 0));
		assertEquals(1.5, db.getPreference("my_latitude", 0.0), 0);
		assertEquals(2.5, db.getPreference("my_longitude", 0.0), 0);
		assertFalse(db.getPreference("service_location_run", true));
		assertTrue(db.getPreference("new_request", false));
		assertFalse(db.getPreference("vibrate", true));
		assertTrue(db.getPreference("sound", false));
		// An unknown name must leave the row exactly as it was, and reading it returns the given
		// default for each of the five types.
		String row = preferencesRow();
		db.setPreference("unknown", "X");
		assertEquals(row, preferencesRow());
		assertEquals("d", db.getPreference("unknown", "d"));
		assertEquals(7L, db.getPreference("unknown", 7L));
		assertEquals(7, db.getPreference("unknown", 7));
		assertEquals(7.5, db.getPreference("unknown", 7.5), 0);
		assertTrue(db.getPreference("unknown", true));
	}

	// Requests upsert by phone, one location per phone, own and shared places, the log
	@Test
	public void rowsKeyedByTelephone() {
		// Inserting the same phone again replaces the name and clears the checked flag, so the
		// request reappears as unchecked while the table still holds one row.
		db.insertNewRequest(new UserRequest("600", "Ann"));
		db.setRequestCheck("600");
		// With every request checked, getRequestsNotChecked returns null rather than an empty
		// list.
		assertNull(db.getRequestsNotChecked());
		db.insertNewRequest(new UserRequest("600", "Anna"));
		assertEquals("[Anna (600)]", db.getRequestsNotChecked().toString());
		assertEquals(1, DatabaseUtils.queryNumEntries(sql(), "Requests"));
		// The last argument is the stored address text, with its nine parts joined by '_'.
		UserLocation u = new UserLocation("600", 1, 2, 10, "GPS", "01-02-2025 10:00:00", false, "1_Main_null_null_Town_null_null_null_Spain");
		db.updateUsersPositions(new ArrayList<>(List.of(u, new UserLocation("700", 1, 2, 10, "GPS", "01-02-2025 10:00:00", false, u.getAddressToSqliteBbdd()))));
		// Updating the changed u again replaces the row for 600 instead of adding one: there are
		// still two rows, and the first carries the new latitude and lock.
		u.lat = 5;
		u.lock = true;
		db.updateUsersPositions(new ArrayList<>(List.of(u)));
		List<UserLocation> all = db.getAllLocationsUsers();
		assertEquals(2, all.size());
		assertEquals(u.getLocation(), all.get(0).getLocation());
		db.insertNewPlace(new Place(ME, 1.0, 2.0, 100f, "Home"), false);
		db.insertNewPlace(new Place("700", 1.0, 2.0, 100f, "Theirs"), false);
		// The true flag marks the place as shared; ME's list holds its own place and the shared
		// one but not the other phone's unshared one.
		db.insertNewPlace(new Place("700", 1.0, 2.0, 100f, "Shared"), true);
		List<String> names = new ArrayList<>();
		db.getAllPlaceFriend(ME).forEach(p -> names.add(p.getPlaceName()));
		assertEquals(List.of("Home", "Shared"), names);
		db.insertMessageLog("sent", 0xff00ff00);
		MessageLog log = db.getLog().get(0);
		assertEquals("sent", log.message);
		assertEquals(0xff00ff00, log.color);
		// Each log row gets a dd-MM-yyyy HH:mm:ss timestamp next to the message and the colour
		// int.
		assertTrue(log.date.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		db.deleteLog();
		assertTrue(db.getLog().isEmpty());
	}

	// Cleaned numbers of 7+ characters, a name that is the number is skipped
	@Test
	public void contactsCache() {
		// The same number is added twice in different spellings, one contact named after the
		// number itself; a 6-digit and a 7-digit number are added as well.
		long number = addContact("600123456", "600 12-34.56");
		addContact("Ann", "600.123,456");
		addContact("Short", "123 456");
		addContact("Long", "123-4567");
		db.updateContact(RuntimeEnvironment.getApplication());
		// Run twice: a second sync must not add duplicate rows.
		db.updateContact(RuntimeEnvironment.getApplication());
		// Both 600123456 entries and the 7-digit one remain, and the 6-digit number is dropped.
		assertEquals(3, DatabaseUtils.queryNumEntries(sql(), "Contacts"));
		// The +34 form still matches the stored 600123456, and the contact whose name is the
		// number is skipped, so "Ann" is returned.
		assertEquals("Ann", db.getContactName("+34600123456"));
		assertEquals("Long", db.getContactName("1234567"));
		// An unknown number is returned unchanged as its own name, while getIdContact returns null
		// for it.
		assertEquals("123456", db.getContactName("123456"));
		assertEquals(String.valueOf(number), db.getIdContact("+34600123456"));
		assertNull(db.getIdContact("123456"));
		assertTrue(db.existContact("+34600123456", "Ann"));
		// The name comparison is case-sensitive.
		assertFalse(db.existContact("+34600123456", "ann"));
	}

	// The content provider maps projection names to columns
	@Test
	public void contentProvider() {
		// Upper-case projection names map to lower-case columns, a null projection returns all
		// contact columns, unknown names such as "NOPE" are dropped, and "locations" has no
		// mapping and throws IllegalArgumentException.
		db.setPreference("telephone", ME);
		db.insertNewPlace(new Place(ME, 1.0, 2.0, 100f, "Home"), false);
		db.insertNewRequest(new UserRequest("600", "Ann"));
		addContact("Ann", "600123456");
		db.updateContact(RuntimeEnvironment.getApplication());
		Cursor c = query("places", "PLACE_NAME", "TELEPHONE");
		assertArrayEquals(new String[] {"place_name", "telephone"}, c.getColumnNames());
		assertTrue(c.moveToFirst());
		assertEquals("Home", c.getString(0));
		assertEquals(ME, c.getString(1));
		c = query("preferences", "TELEPHONE");
		assertTrue(c.moveToFirst());
		assertEquals(ME, c.getString(0));
		c = query("contacts", (String[]) null);
		assertArrayEquals(new String[] {"id", "phone", "name", "uri_photo"}, c.getColumnNames());
		c = query("requests", "CONTACT_NAME", "NOPE");
		assertArrayEquals(new String[] {"contact_name"}, c.getColumnNames());
		assertTrue(c.moveToFirst());
		assertEquals("Ann", c.getString(0));
		assertThrows(IllegalArgumentException.class, () -> query("locations", "TELEPHONE"));
	}

	private static Cursor query(String path, String... projection) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + ContentProviderLocalizator.AUTHORITY + "/" + path), projection, null, null, null);
	}
}
