/*
 * UI tests for the main friends screen, run on Robolectric against the back end and the test
 * database. They cover the list rows with distance, place and lock, the manual refresh, the
 * request dialog, delete, lock and unlock, contact photo editing, the help dialogs, analytics hits
 * and crash reports. friendsShown sets up the common state: ME and Ana are friends on the back
 * end, Ana is in the device contacts, and a refresh has listed both. Each test then drives menus
 * and dialogs and checks the result in toasts, list rows, the database or the back end.
 */
package daniel.avila.localizator;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import daniel.avila.localizator.objects.Place;
import daniel.avila.localizator.objects.UserLocation;
import daniel.avila.localizator.objects.UserRequest;
import daniel.avila.localizator.utils.UtilityAnalytics;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendsTest extends AppTestBase {

	static final String ANA = "+34600000002", BEA = "+34600000003", CAR = "+34600000004";
	ActivityController<MainActivity> c;
	MainActivity a;
	ListView list;
	long anaId;

	/**
	 * Creates and shows a new main screen and keeps its friend list. Tests that change the
	 * database first call it again to get a screen built from the new data.
	 */
	void start() {
		c = Robolectric.buildActivity(MainActivity.class).setup();
		a = c.get();
		list = (ListView) a.findViewById(R.id.listViewFriends);
	}

	/** ME and Ana friends on the back end; a refresh lists ME at 0 and Ana at 1. */
	void friendsShown() throws Exception {
		db.setPreference("telephone", ME);
		// The contact id is kept so editContactPhoto can check the contact URI in the edit intent.
		anaId = addContact("Ana", "600000002");
		db.updateContact(RuntimeEnvironment.getApplication());
		// Ana is 0.01° of latitude north of ME, which is about 1.1 km.
		phoneAt(ME, 40.4169, -3.7035);
		phoneAt(ANA, 40.4269, -3.7035);
		befriend(ME, ANA);
		start();
		select(a, R.id.menu_update);
		waitFor(() -> list.getCount() == 2);
	}

	/**
	 * Asks the adapter for a new view of each row, so the row reflects the current data instead of
	 * a recycled view.
	 */
	View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String s(int id) {
		return a.getString(id);
	}

	Boolean toasted(int id) {
		return ShadowToast.showedToast(s(id));
	}

	static UserLocation loc(String tel, double lat, String day) {
		// Every test location shares the same longitude, so distances depend on latitude alone.
		// The day argument becomes the day of the month in the date text.
		UserLocation l = new UserLocation(tel, lat, -3.7035, 10f, "GPS", day + "-12-2020 10:00:00", false);
		l.setAddressLocation(null, "Calle", null, "Sol", "Madrid", null, "Madrid", null, "Spain");
		return l;
	}

	@Test
	public void listShowsFriends() {
		db.setPreference("telephone", ME);
		start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_no).getVisibility());
		addContact("Ana", "600000002");
		addContact("Bea", "600 000-003");
		db.updateContact(RuntimeEnvironment.getApplication());
		db.setPreference("show_distance", "YES");
		db.setPreference("my_latitude", "40.4169");
		db.setPreference("my_longitude", "-3.7035");
		UserLocation me = loc(ME, 40.4169, "01"), ana = loc(ANA, 40.4269, "02"), bea = loc(BEA, 40.5, "03");
		// Bea's location is marked as locked, so her row should show the lock icon.
		bea.lock = true;
		db.updateUsersPositions(new ArrayList<>(List.of(me, ana, bea)));
		// Bea's place "Home" is 0.0005° (about 56 m) from her fix and has a radius of 100 m, so
		// her row shows the place name instead of a street address.
		db.insertNewPlace(new Place(BEA, 40.5005, -3.7035, 100f, "Home"), false);
		start();
		assertEquals(View.GONE, a.findViewById(R.id.layout_no).getVisibility());
		// The rows come out as Bea, Ana, ME, the same order as the fixes' days 03, 02, 01 from
		// latest to earliest.
		View b = row(0), n = row(1), m = row(2);
		assertEquals("Bea,", text(b, R.id.textViewContactName));
		assertEquals("Home", text(b, R.id.textViewAddress));
		// The distance from ME (40.4169) to Bea (40.5) is 0.0831° × about 111 km, which is 9.2 km.
		assertEquals("9.2 km", text(b, R.id.textViewDistance));
		assertNotNull(((ImageView) b.findViewById(R.id.imageViewLock)).getDrawable());
		assertEquals("Ana,", text(n, R.id.textViewContactName));
		assertEquals("1.1 km", text(n, R.id.textViewDistance));
		assertEquals(ana.getDateExplicit(), text(n, R.id.textViewDate));
		assertEquals("Sol, Madrid - GPS", text(n, R.id.textViewAddress));
		assertNull(((ImageView) n.findViewById(R.id.imageViewLock)).getDrawable());
		assertEquals(ME, text(m, R.id.textViewContactName));
		// The user's own row shows no distance.
		assertEquals("", text(m, R.id.textViewDistance));
	}

	@Test // A refresh still pending when the screen goes takes its dialog with it
	public void refreshLocations() throws Exception {
		friendsShown();
		assertTrue(toasted(R.string.MA_21));
		assertEquals("Ana", text(row(1), R.id.textViewContactName));
		// With location sending switched off, a refresh only shows a toast and opens no progress
		// dialog.
		db.setPreference("service_location_run", "NO");
		int dialogs = ShadowDialog.getShownDialogs().size();
		select(a, R.id.menu_update);
		assertEquals(s(R.string.MA_41), ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		db.setPreference("service_location_run", "YES");
		// With the back end stopped, a refresh ends in the failure toast.
		server.stop();
		select(a, R.id.menu_update);
		waitFor(() -> toasted(R.string.MA_20));
		// A refresh whose request cannot finish leaves its progress dialog open. Destroying the
		// screen must close it.
		select(a, R.id.menu_update);
		Dialog progress = ShadowDialog.getLatestDialog();
		c.destroy();
		assertFalse(progress.isShowing());
	}

	@Test
	public void answerRequests() throws Exception {
		db.setPreference("telephone", ME);
		start();
		select(a, R.id.menu_request);
		assertEquals(s(R.string.MA_9), shadowOf(dialog()).getMessage());
		phoneAt(ME, 40, -3);
		String[] tels = {ANA, BEA, CAR}, names = {"Ana", "Bea", "Car"};
		for (int i = 0; i < 3; i++) {
			phoneAt(tels[i], 40, -3);
			post("friendship_request", "transmitter", tels[i], "receiver", ME);
			db.insertNewRequest(new UserRequest(tels[i], names[i]));
		}
		select(a, R.id.menu_request);
		// In these dialogs the negative button carries out the action. Pressing it with no item
		// chosen only toasts, and the dialog keeps all three requests.
		press(BUTTON_NEGATIVE);
		assertTrue(toasted(R.string.MA_7));
		assertEquals(3, shadowOf(dialog()).getItems().length);
		// Item 1 is Bea. Accepting it should make her the only one of the three in ME's locations.
		shadowOf(dialog()).clickOnItem(1);
		press(BUTTON_NEGATIVE);
		waitFor(() -> toasted(R.string.MA_24));
		String locations = post("get_locations", "telephone", ME);
		assertTrue(locations.contains(BEA));
		assertFalse(locations.contains(ANA) || locations.contains(CAR));
		select(a, R.id.menu_request);
		// After Bea is accepted the list holds Ana and Car, so item 1 is now Car. The positive
		// button asks for confirmation, and confirming removes Car's request, which leaves Ana
		// unchecked.
		shadowOf(dialog()).clickOnItem(1);
		press(BUTTON_POSITIVE);
		assertEquals(s(R.string.MA_10) + "Car (" + CAR + ")?", shadowOf(dialog()).getMessage());
		press(BUTTON_NEGATIVE);
		assertTrue(toasted(R.string.MA_14));
		assertEquals(1, db.getRequestsNotChecked().size());
		assertEquals(ANA, db.getRequestsNotChecked().get(0).getTelephone());
	}

	@Test
	public void deleteFriend() throws Exception {
		friendsShown();
		// Row 1 is Ana. Confirming the delete removes her from the list and from ME's friends on
		// the back end.
		selectContextItem(a, list, 1, R.id.itemBorrar);
		assertEquals(s(R.string.MA_15) + "Ana\"?", shadowOf(dialog()).getMessage());
		press(BUTTON_NEGATIVE);
		waitFor(() -> list.getCount() == 1);
		assertTrue(toasted(R.string.MA_30));
		assertFalse(post("get_locations", "telephone", ME).contains(ANA));
	}

	@Test
	public void lockAndUnlock() throws Exception {
		friendsShown();
		selectContextItem(a, list, 1, R.id.itemBloquear);
		waitFor(() -> toasted(R.string.MA_36));
		assertNotNull(((ImageView) row(1).findViewById(R.id.imageViewLock)).getDrawable());
		// While Ana is locked, her location query no longer includes ME.
		assertFalse(post("get_locations", "telephone", ANA).contains(ME));
		selectContextItem(a, list, 1, R.id.itemDesBloquear);
		waitFor(() -> toasted(R.string.MA_35));
		assertTrue(post("get_locations", "telephone", ANA).contains(ME));
		// With the back end down, a lock fails with a toast. The icon and the stored lock flag
		// both stay off, so local state changes only on success.
		server.stop();
		selectContextItem(a, list, 1, R.id.itemBloquear);
		waitFor(() -> toasted(R.string.MA_38));
		assertNull(((ImageView) row(1).findViewById(R.id.imageViewLock)).getDrawable());
		assertFalse(db.getAllLocationsUsers().get(1).lock);
	}

	@Test
	public void editContactPhoto() throws Exception {
		friendsShown();
		Bitmap launcher = ((BitmapDrawable) a.getDrawable(R.drawable.ic_launcher)).getBitmap();
		ImageView photo = (ImageView) row(1).findViewById(R.id.imageViewUserPhoto);
		// Without a contact photo, the row shows the launcher icon's bitmap.
		assertSame(launcher, ((BitmapDrawable) photo.getDrawable()).getBitmap());
		selectContextItem(a, list, 1, R.id.itemPhoto);
		ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		// The edit intent opens Ana's contact by the id returned from addContact, with request
		// code 1.
		assertEquals(Contacts.CONTENT_URI + "/" + anaId, edit.intent.getData().toString());
		assertEquals(1, edit.requestCode);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues values = new ContentValues();
		values.put(Contacts.Photo.PHOTO, png.toByteArray());
		// A new PNG photo is written into the contact before the result comes back, so the row
		// rebuilt afterwards loads a different bitmap.
		a.getContentResolver().update(edit.intent.getData(), values, null, null);
		shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, null);
		photo = (ImageView) row(1).findViewById(R.id.imageViewUserPhoto);
		assertNotSame(launcher, ((BitmapDrawable) photo.getDrawable()).getBitmap());
	}

	@Test
	public void helpDialogs() {
		start();
		select(a, R.id.menu_help);
		View help = shadowOf(dialog()).getView();
		int[] buttons = {R.id.button1, R.id.button2, R.id.button3}, texts = {R.string.tutorial_text, R.string.faq_text, R.string.contact_text};
		for (int i = 0; i < 3; i++) {
			help.findViewById(buttons[i]).performClick();
			// Each help button replaces the latest dialog. Longer texts are wrapped in a
			// ScrollView, whose first child is the text view.
			View v = shadowOf(dialog()).getView();
			if (v instanceof ScrollView)
				v = ((ScrollView) v).getChildAt(0);
			assertEquals(s(texts[i]), ((TextView) v).getText().toString());
		}
	}

	@Test
	public void analyticsHits() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		UtilityAnalytics.sendScreen(activity, "Main");
		UtilityAnalytics.senEvent(activity, "cat", "act", "lab", 5L);
		// An event with a null label and a null value should leave the "&el" and "&ev" keys out of
		// the hit.
		UtilityAnalytics.senEvent(activity, "cat", "act", null, null);
		List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).sentHits;
		assertEquals(3, hits.size());
		assertEquals("screenview", hits.get(0).get("&t"));
		assertEquals("Main", hits.get(0).get("&cd"));
		assertEquals(Map.of("&t", "event", "&ec", "cat", "&ea", "act", "&el", "lab", "&ev", "5", "&tid", "UA-XXXXXXXX-X"), hits.get(1));
		assertEquals(Map.of("&t", "event", "&ec", "cat", "&ea", "act", "&tid", "UA-XXXXXXXX-X"), hits.get(2));
	}

	@Test // ACRA.init acts once per JVM, so its statics are cleared and the app's onCreate run again
	public void crashReport() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// ACRA replaces the default uncaught-exception handler, so the old one is saved and put
		// back in finally, which keeps later tests unaffected.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		for (String field : new String[] {"mApplication", "errorReporterSingleton", "configProxy"})
			ReflectionHelpers.setStaticField(ACRA.class, field, null);
		try {
			app.onCreate();
			ACRA.getErrorReporter().handleException(new RuntimeException("boom"));
			waitFor(() -> ShadowToast.showedToast(app.getString(R.string.crash_toast_text)));
			// The report is sent by starting an activity, which happens after the toast and off
			// the test thread, so the test polls for it.
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent mail = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertArrayEquals(new String[] {"reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
