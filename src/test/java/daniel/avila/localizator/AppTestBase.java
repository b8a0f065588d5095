package daniel.avila.localizator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackEndServer;
import contacts.DeviceContactsProvider;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * Each test gets a fresh database, the device-contacts stand-in and a fresh back-end stand-in on
 * the port that the url_server setting names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String ME = "+34600000001";
	protected BackEndServer server;
	protected DbTools db;

	@Before
	public void startStandIns() {
		LocalizatorDb.close();
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		server = BackEndServer.start(8088);
		db = new DbTools(LocalizatorDb.getDb(RuntimeEnvironment.getApplication()));
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void stopStandIns() {
		server.stop();
	}

	/** Adds a device contact with one number and returns its id. */
	protected static long addContact(String name, String number) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
		return id;
	}

	/** What another phone does: a form post straight to the back end; returns the JSON answer. */
	protected static String post(String name, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2)
			form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8088/localizator/" + name).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toString("UTF-8");
		}
	}

	/** A phone that has sent a location from the given point. */
	protected static void phoneAt(String telephone, double latitude, double longitude) throws Exception {
		post("send_location", "telephone", telephone, "location", latitude + "$" + longitude
				+ "$10.0$GPS$17-12-2026 10:00:00$false%1$Main Street$null$Centre$Town$null$County$Region$Country");
	}

	protected static void befriend(String a, String b) throws Exception {
		post("friendship_request", "transmitter", a, "receiver", b);
		post("accept_friendship_request", "telephone", b, "telephones", "[\"" + a + "\"]");
	}

	/** Runs the main looper until the condition holds, as Volley answers on it. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("condition not met in time", condition.call());
	}

	/** Presses a button of the dialog shown last, e.g. AlertDialog.BUTTON_NEGATIVE. */
	protected static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of a list row's context menu, as a long press and a tap do. */
	protected static void selectContextItem(Activity activity, ListView list, int position, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		activity.onContextItemSelected(menu.findItem(itemId));
	}

	/** Builds the activity's ActionBarSherlock options menu, as the action bar does. */
	protected static MenuBuilder optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		((ActionBarSherlock.OnCreatePanelMenuListener) activity).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Picks an item of the options menu, as a tap on it does. */
	protected static void select(Activity activity, int itemId) {
		((ActionBarSherlock.OnMenuItemSelectedListener) activity).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(itemId));
	}
}
