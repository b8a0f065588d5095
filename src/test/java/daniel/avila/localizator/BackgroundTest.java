/*
 * Acceptance tests for the app's background work, run on Robolectric against the back end on port
 * 8088 and the shared test database. The location alarm starts the sending service under a wake
 * lock, and the service stores the device fix and posts it. The weekly alarm starts a service that
 * copies device contacts into the database. A failing push registration is retried, and incoming
 * pushes become notifications that open the main screen. The settings screen writes through to the
 * database and the alarm manager. Each test drives the real receivers, services and activities and
 * then reads the back end over HTTP.
 */
package daniel.avila.localizator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import backend.BackEndServer;
import daniel.avila.localizator.alarm.SendLocationAlarm;
import daniel.avila.localizator.alarm.UpdateContactsAlarm;
import daniel.avila.localizator.objects.UserLocation;
import daniel.avila.localizator.preferences.PreferencesAplication;
import daniel.avila.localizator.services.SendLocationService;
import daniel.avila.localizator.services.UpdateContactsIntentService;
import daniel.avila.localizator.utils.UtilityGcm;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BackgroundTest extends AppTestBase {

	/**
	 * Full international form of the contact number, which is stored on the device as "600 111
	 * 222"; the contact sync is expected to store it under this key.
	 */
	private static final String ANA = "+34600111222";
	private final Application app = RuntimeEnvironment.getApplication();

	// A tick sends the fix with its address, awake until the service stops; sending off or airplane mode starts nothing
	@Test
	public void periodicLocationSending() throws Exception {
		db.setPreference("telephone", ME);
		// The tick with sending off is not checked right away: the later assertNull takes the next
		// started service, so it shows that neither this tick nor the airplane-mode tick started
		// one.
		db.setPreference("service_location_run", "NO");
		new SendLocationAlarm().onReceive(app, null);
		db.setPreference("service_location_run", "YES");
		db.setPreference("airplane_mode", "YES");
		new SendLocationAlarm().onReceive(app, null);
		assertNull(shadowOf(app).getNextStartedService());
		db.setPreference("airplane_mode", "NO");
		new SendLocationAlarm().onReceive(app, null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SendLocationService.class.getName(), started.getComponent().getClassName());
		// The alarm takes the wake lock before it starts the service, so the lock is held while
		// the service has not yet run.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.38);
		fix.setLongitude(2.17);
		fix.setTime(System.currentTimeMillis());
		// The service reads this last known GPS fix, so it has to be set before the service is
		// created.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		ServiceController<SendLocationService> service = Robolectric.buildService(SendLocationService.class, started).create().startCommand(0, 1);
		assertEquals(41.38, db.getPreference("my_latitude", 0.0), 1e-9);
		assertEquals(2.17, db.getPreference("my_longitude", 0.0), 1e-9);
		// The back end stores the fix with its system "GPS" and the place name "Barcelona" for
		// these coordinates; polling is needed because the upload finishes off the test thread.
		waitFor(() -> post("get_locations", "telephone", ME).matches(".*\"sys\":\"GPS\".*\"loc\":\"Barcelona\".*"));
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Once the service is destroyed the lock has been released, so the lock lasts from the
		// alarm tick until the service ends.
		assertFalse(wakeLock.isHeld());
	}

	// The weekly alarm's service refreshes Contacts from the device and flags the list
	@Test
	public void weeklyContactSync() {
		addContact("Ana", "600 111 222");
		new UpdateContactsAlarm().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateContactsIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the intent service's work on the test thread, so the database checks
		// below need no polling.
		Robolectric.buildIntentService(UpdateContactsIntentService.class, started).create().handleIntent();
		assertEquals("Ana", db.getContactName(ANA));
		assertEquals("YES", db.getPreference("synchronized_contact", ""));
	}

	// With the back end failing three times, the app's retries still register the push id
	@Test
	public void pushRegistrationRetried() throws Exception {
		db.setPreference("telephone", ME);
		server.stop();
		// "asked" counts the three failed calls. "answer" holds back the reply to the third call
		// until the test is ready, and "answered" signals that the third 503 has been sent.
		CountDownLatch asked = new CountDownLatch(3), answer = new CountDownLatch(1), answered = new CountDownLatch(1);
		HttpServer down = HttpServer.create(new InetSocketAddress(8088), 0);
		down.createContext("/", ex -> {
			// The request body is read in full before the reply is sent, so the client is not cut
			// off while it is still writing.
			ex.getRequestBody().readAllBytes();
			asked.countDown();
			try {
				// Only the third call waits, for up to 10 seconds. The first two are refused at
				// once so that the app's retry loop moves on.
				if (asked.getCount() == 0) answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(503, -1);
			ex.close();
			if (asked.getCount() == 0) answered.countDown();
		});
		down.start();
		// Opening the main screen starts push registration, and its first three tries go to the
		// failing server.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> asked.getCount() == 0);
		answer.countDown();
		answered.await(10, TimeUnit.SECONDS);
		// The failing server is replaced by the real back end right after its third 503, so the
		// next retry can succeed.
		down.stop(0);
		server = BackEndServer.start(8088);
		waitFor(() -> !UtilityGcm.getRegistrationId(app).isEmpty());
		// The log line with "3" confirms that the registration that succeeded came after the
		// retries.
		assertTrue(db.getLog().stream().anyMatch(l -> l.message.equals("Register GCM 3")));
		// check_contacts returns a user only once that user has registered, so this proves the
		// push id reached the back end.
		assertTrue(post("check_contacts", "contacts", "[\"" + ME + "\"]").contains(ME));
	}

	// Request and accept pushes: stored request, notifications that open the main screen's dialog or refresh
	@Test
	public void pushMessages() throws Exception {
		db.setPreference("telephone", ME);
		addContact("Ana", ANA);
		// Copies the device contact into the database so that the push from ANA is shown with the
		// name "Ana".
		db.updateContact(app);
		// A request push is notification 0 and is stored as an unchecked request; its tap intent
		// carries the extra "Notification" set to "request".
		Intent open = push("request", 0);
		assertEquals("Ana (" + ANA + ")", db.getRequestsNotChecked().get(0).toString());
		assertTrue(db.getPreference("new_request", false));
		assertEquals("request", open.getStringExtra("Notification"));
		Robolectric.buildActivity(MainActivity.class, open).setup();
		assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Ana (" + ANA + ")"));

		// ME gets a push code on the back end, so befriending and location queries work for this
		// user.
		post("register_gcm", "telephone", ME, "gcm_code", "g");
		phoneAt(ANA, 40.4169, -3.7035);
		befriend(ANA, ME);
		// With vibration turned off, the accept notification's defaults should be the sound flag
		// alone.
		db.setPreference("vibrate", "NO");
		open = push("accept", 1);
		assertEquals(Notification.DEFAULT_SOUND, shadowOf(notifications()).getNotification(1).defaults);
		assertEquals("accept", open.getStringExtra("Notification"));
		// Opening the main screen with the accept intent refreshes the friend list from the back
		// end, which then holds Ana alone.
		ListView list = (ListView) Robolectric.buildActivity(MainActivity.class, open).setup().get().findViewById(R.id.listViewFriends);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Ana", ((UserLocation) list.getItemAtPosition(0)).use);
	}

	// Settings reach the DB and the alarm; update_contacts runs the contact update, also when the screen goes meanwhile
	@Test
	public void settings() throws Exception {
		ActivityController<PreferencesAplication> c = Robolectric.buildActivity(PreferencesAplication.class).setup();
		PreferencesAplication a = c.get();
		SharedPreferences prefs = a.getPreferenceScreen().getSharedPreferences();
		// The frequency is stored as a string in milliseconds: 1800000 ms is 30 minutes, and it
		// must appear both as a long in the database and as the repeat interval of the alarm aimed
		// at SendLocationAlarm.
		prefs.edit().putString("frequency", "1800000").commit();
		assertEquals(1800000L, db.getPreference("frequency", 0L));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(s -> s.interval == 1800000L
				&& shadowOf(s.operation).getSavedIntent().getComponent().getClassName().equals(SendLocationAlarm.class.getName())));
		prefs.edit().putBoolean("service_location_run", false).commit();
		assertFalse(db.getPreference("service_location_run", true));
		assertEquals(a.getString(R.string.PA_2), ShadowToast.getTextOfLatestToast());
		prefs.edit().putBoolean("show_distance", true).commit();
		assertEquals("YES", db.getPreference("show_distance", ""));
		// The flag already reads "YES" here. It is reset to "NO" so that the update below can be
		// seen to set it again.
		assertEquals("YES", db.getPreference("synchronized_contact", ""));
		db.setPreference("synchronized_contact", "NO");
		addContact("Ana", ANA);
		a.findPreference("update_contacts").performClick(a.getPreferenceScreen());
		Dialog progress = ShadowDialog.getLatestDialog();
		// The screen is destroyed while the contact update is still running. Its progress dialog
		// must close, yet the update must still finish, toast and write to the database.
		c.destroy();
		assertFalse(progress.isShowing());
		waitFor(() -> a.getString(R.string.PA_10).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("YES", db.getPreference("synchronized_contact", ""));
		assertEquals("Ana", db.getContactName(ANA));
	}

	/** Delivers a push from Ana and taps its notification; returns the intent that opens. */
	private Intent push(String type, int id) throws Exception {
		// Builds the broadcast that a push delivery raises, carrying the push type and the
		// sender's number.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("telephone", ANA));
		// Idling the main looper runs the receiver, which posts the notification before the
		// notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The notification id is the one the app uses for this type (0 for request, 1 for accept).
		// Sending its content intent imitates a tap on it.
		shadowOf(notifications()).getNotification(id).contentIntent.send();
		return shadowOf(app).getNextStartedActivity();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
