/*
 * Robolectric tests of start-up and registration: InitActivity's routing, the registration SMS
 * sent out and received back, the code typed by hand, the country picker and the log screen.
 * registerBySms() runs the whole happy path: it picks Spain, sends the number, fires the sent
 * intent and injects an incoming SMS carrying the generated code. smsArrives() builds a raw
 * SMS-DELIVER PDU and broadcasts it, then idles the main looper so the receiver has run before the
 * test asserts. armed() and assertStarted() check the scheduled alarms and the screen that
 * follows.
 */
package daniel.avila.localizator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import daniel.avila.localizator.alarm.SendLocationAlarm;
import daniel.avila.localizator.alarm.UpdateContactsAlarm;

import java.io.ByteArrayOutputStream;

public class RegisterTest extends AppTestBase {

	// Welcome screen, else straight on to registration or the main screen
	@Test
	public void startBranches() {
		// With no stored telephone, the welcome screen shows its continue link.
		InitActivity a = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.textViewContinue).isShown());
		a.findViewById(R.id.textViewContinue).performClick();
		assertStarted(a, RegisterActivity.class);
		// A temporary number means an SMS is pending, so the welcome screen is skipped for
		// registration; a stored telephone goes straight to the main screen.
		db.setPreference("telephone_temp", ME);
		assertStarted(Robolectric.buildActivity(InitActivity.class).setup().get(), RegisterActivity.class);
		db.setPreference("telephone", ME);
		assertStarted(Robolectric.buildActivity(InitActivity.class).setup().get(), MainActivity.class);
	}

	// The SMS with the code comes back: number stored, alarms armed, main screen
	@Test
	public void registerBySmsCode() throws Exception {
		RegisterActivity a = registerBySms();
		assertEquals(ME, db.getPreference("telephone", "TEL"));
		assertTrue(armed(SendLocationAlarm.class));
		assertTrue(armed(UpdateContactsAlarm.class));
		assertStarted(a, MainActivity.class);
	}

	// Empty number, foreign SMS and wrong code are refused; the right code typed on the resumed screen registers
	@Test
	public void codeTypedByHand() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// An empty number shows toast RA_6 and leaves telephone_temp at its default.
		send(a, "");
		assertEquals(a.getString(R.string.RA_6), ShadowToast.getTextOfLatestToast());
		assertEquals("TEL", db.getPreference("telephone_temp", "TEL"));
		send(a, "600000002");
		// Sending a valid number stores a generated code, which the later steps reuse.
		String code = db.getPreference("sms_code_activation", "");
		// An SMS without the code registers nothing; the new RegisterActivity resumes the pending
		// registration.
		smsArrives(a, "hello");
		a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// A code with an extra leading character is refused with RA_7 and the telephone stays
		// unset.
		typeCode(a, "x" + code);
		assertEquals(a.getString(R.string.RA_7), ShadowToast.getTextOfLatestToast());
		assertEquals("TEL", db.getPreference("telephone", "TEL"));
		typeCode(a, code);
		assertEquals("600000002", db.getPreference("telephone", "TEL"));
		assertStarted(a, MainActivity.class);
	}

	// The filter keeps names starting with the text; a click returns that filtered row
	@Test
	public void chooseCountry() throws Exception {
		SelectCountryActivity a = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listViewCountries);
		assertEquals(a.getResources().getStringArray(R.array.countries_name).length, list.getCount());
		((TextView) a.findViewById(R.id.editTextCountriesFilter)).setText("co");
		// Filtering runs asynchronously, so waitFor polls until the list has shrunk to the two
		// names starting with "co".
		waitFor(() -> list.getCount() == 2);
		// Position 1 is read from the filtered list, giving Costa Rica and 506, not the second
		// country of the full list.
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("Costa Rica", shadowOf(a).getResultIntent().getStringExtra("country_name"));
		assertEquals("506", shadowOf(a).getResultIntent().getStringExtra("result_prefix"));
	}

	// Menu item 69 opens the log, which shows the SMS steps in their colours and can be emptied
	@Test
	public void logScreen() throws Exception {
		registerBySms();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		select(m, 69);
		assertEquals(LogActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		ListView list = (ListView) log.findViewById(R.id.listViewLog);
		String rows = "";
		// Each row's text and colour are collected so both can be checked: the sent step in
		// log_blue and the received SMS in blue.
		for (int i = 0; i < list.getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			rows += row.getText() + "#" + row.getCurrentTextColor() + "\n";
		}
		assertTrue(rows, rows.contains(" set_sent: true#" + log.getColor(R.color.log_blue)));
		assertTrue(rows, rows.contains(" Sms: SMS from " + ME + " :Your code is " + db.getPreference("sms_code_activation", "") + "\n#" + log.getColor(R.color.blue)));
		log.findViewById(R.id.buttonDeleteLog).performClick();
		assertEquals(0, list.getCount());
	}

	private RegisterActivity registerBySms() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The country link opens SelectCountryActivity for a result; feeding back Spain and 34
		// must set the shown prefix to "+34".
		a.findViewById(R.id.textViewCountry).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(SelectCountryActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("country_name", "Spain").putExtra("result_prefix", "34"));
		assertEquals("+34", ((TextView) a.findViewById(R.id.textViewPrefix)).getText().toString());
		send(a, "600000001");
		var sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		String code = db.getPreference("sms_code_activation", "");
		// The SMS goes to the full number, which must equal ME, and ends with the code, so the
		// phone texts its own code to itself.
		assertEquals(ME, sms.getDestinationAddress());
		assertTrue(sms.getText().endsWith(" " + code));
		// Fires the sent PendingIntent with RESULT_OK, as the radio would after sending.
		sms.getSentIntent().send(Activity.RESULT_OK);
		smsArrives(a, "Your code is " + code);
		return a;
	}

	private static void send(RegisterActivity a, String number) {
		((TextView) a.findViewById(R.id.editTextTelephone)).setText(number);
		a.findViewById(R.id.buttonSend).performClick();
	}

	private static void typeCode(RegisterActivity a, String code) {
		((TextView) a.findViewById(R.id.editTextCode)).setText(code);
		a.findViewById(R.id.buttonCode).performClick();
	}

	/** An SMS-DELIVER PDU from ME, 7-bit packed. */
	private static void smsArrives(Activity a, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Drops ME's first character and adds an "F" filler so the digits pair up into whole
		// bytes.
		String digits = ME.substring(1) + "F";
		// digits.length() - 1 counts only the real digits and leaves out the "F".
		for (int b : new int[] {0, 4, digits.length() - 1, 0x91}) pdu.write(b);
		// Each pair is written with its two digits swapped, e.g. "60" becomes the byte 0x06.
		for (int i = 0; i + 1 < digits.length(); i += 2) pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		// The last byte is the body length in characters, because 7-bit packing counts characters,
		// not bytes.
		for (int b : new int[] {0, 0, 0x52, 0x21, 0x71, 0x21, 0x43, 0x65, 0, body.length()}) pdu.write(b);
		// Each character's 7 bits go in at bit offset n and every full byte is flushed: after two
		// characters n = 14, one byte goes out and n drops to 6.
		int bits = 0, n = 0;
		for (char c : body.toCharArray())
			for (bits |= c << n, n += 7; n >= 8; n -= 8, bits >>= 8) pdu.write(bits);
		// Writes the last partial byte if bits remain.
		if (n > 0) pdu.write(bits);
		// Sent as the SMS-received broadcast with the PDUs under "pdus".
		a.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()}));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True if any scheduled alarm's PendingIntent targets the given receiver class.
	 */
	private static boolean armed(Class<?> receiver) {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).getScheduledAlarms().stream().anyMatch(s -> receiver.getName().equals(shadowOf(s.operation).getSavedIntent().getComponent().getClassName()));
	}

	private static void assertStarted(Activity a, Class<?> next) {
		assertEquals(next.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The screen that hands over must also finish itself.
		assertTrue(a.isFinishing());
	}
}
