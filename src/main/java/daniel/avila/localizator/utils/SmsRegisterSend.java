/*
 * Sends an SMS carrying a fresh four-digit code to a given number and watches for that number's
 * confirmation. The constructor builds the sent and delivered PendingIntents and registers their
 * receivers at once, while the incoming-SMS receiver is only registered by register();
 * unregister() removes all three. sentSms stores the number and code as temporary preferences and
 * sends the message. When an incoming SMS body contains the code, the number is saved as the
 * "telephone" preference. isOk reports true only after both the sent and delivered broadcasts have
 * returned RESULT_OK.
 */
package daniel.avila.localizator.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import daniel.avila.localizator.R;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

import java.security.SecureRandom;
import java.util.Random;

public class SmsRegisterSend {

	private Context _context = null;
	private String _randomAplhaChar = "";
	private String _telephone;
	private DbTools _dbTools = null;
	/**
	 * _sent and _delivered are written from broadcast callbacks and read through is_sent and
	 * is_delivered, each guarded by its own lock object.
	 */
	private boolean _sent = false;
	private boolean _delivered = false;
	private String _message = "";
	private final Object lockSent = new Object();
	private final Object lockDelivered = new Object();

	private PendingIntent _sentPi;
	private BroadcastReceiver _sendBroadcastReceiver;
	private PendingIntent _deliveredPi;
	private BroadcastReceiver _deliveryBroadcastReceiver;

	public SmsRegisterSend(Context context) {
		_context = context;
		_message = _context.getString(R.string.SRS_1);
		_sent = false;
		_delivered = false;
		_dbTools = new DbTools(LocalizatorDb.getDb(_context));
		// Both PendingIntents use request code 0 and fixed action strings, and the receivers
		// registered below filter on exactly those actions, so the strings must stay in step.
		_sentPi = PendingIntent.getBroadcast(_context, 0, new Intent("SMS_SENT"),0);
		_deliveredPi = PendingIntent.getBroadcast(_context, 0, new Intent("SMS_DELIVERED"), 0);
		_receiverSmsRegister = new ReceiverSmsRegister();
		_sendBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// Only RESULT_OK changes state; any failure code leaves _sent false rather than
				// setting it.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					set_sent(true);										
					break;
				}
			}
		};
		_context.registerReceiver(_sendBroadcastReceiver, new IntentFilter("SMS_SENT"));
		_deliveryBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					set_delivered(true);
					break;
				}
			}
		};
		_context.registerReceiver(_deliveryBroadcastReceiver, new IntentFilter("SMS_DELIVERED"));
	}

	/**
	 * Calling this again replaces the stored number and code, so only the latest code can confirm.
	 */
	public void sentSms(String telephone) {
		_telephone = telephone;
		randomAlphaChar();
		_dbTools.setPreference("telephone_temp", _telephone);
		_dbTools.setPreference("sms_code_activation", _randomAplhaChar);
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(_telephone, null, _message + " " + _randomAplhaChar, _sentPi, _deliveredPi);		
	}

	// Makes a new 4-digit activation code in _randomAplhaChar
	private void randomAlphaChar() {
		_randomAplhaChar = "";
		// Values 0 to 254 are drawn and only '0' to '9' are kept, so each digit is equally likely.
		// With 10 hits in 255 values, four accepted digits take about 102 draws on average.
		Random r = new SecureRandom();
		char randomChar;
		int i = 0;
		while (i < 4) {
			randomChar = (char) r.nextInt(255);
			if ((randomChar >= '0') && (randomChar <= '9')) {
				_randomAplhaChar = _randomAplhaChar + randomChar;
				i++;
			}
		}
	}

	private ReceiverSmsRegister _receiverSmsRegister;

	public class ReceiverSmsRegister extends BroadcastReceiver {
		private Bundle _bundle = null;
		private SmsMessage[] _msgs = null;
		private String _sms = "";

		@Override
		public void onReceive(Context context, Intent intent) {
			_bundle = intent.getExtras(); // ---get the SMS message passed in---
			if (_bundle != null) {
				_sms = "";
				// "pdus" holds one raw PDU per message part, and the bodies are joined into _sms
				// so that a code split across parts still matches.
				Object[] pdus = (Object[]) _bundle.get("pdus");
				_msgs = new SmsMessage[pdus.length];
				for (int i = 0; i < _msgs.length; i++) {
					_msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					_sms += "SMS from " + _msgs[i].getOriginatingAddress();
					_sms += " :";
					_sms += _msgs[i].getMessageBody();
					_sms += "\n";
				}
				_dbTools.insertMessageLog("Sms: " + _sms, R.color.blue);
				_dbTools.insertMessageLog("Random: " + _randomAplhaChar,R.color.blue);
				// The length check stops an SMS received before any sentSms from confirming, since
				// every string contains the empty string.
				if (_randomAplhaChar.length() > 0 && _sms.contains(_randomAplhaChar)) {
					_dbTools.insertMessageLog("Entro para acualizar y confirmar numero "+ _telephone,R.color.blue);
					_dbTools.setPreference("telephone", _telephone);
				}
			}
		}
	}

	public void register() {
		_context.registerReceiver(_receiverSmsRegister, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	public void unregister() {
		_context.unregisterReceiver(_receiverSmsRegister);
		_context.unregisterReceiver(_sendBroadcastReceiver);
		_context.unregisterReceiver(_deliveryBroadcastReceiver);
	}
	
	/**
	 * Both flags must be true, so a message that was sent but not yet delivered still returns
	 * false.
	 */
	public boolean isOk(){
		return (is_sent()&&is_delivered());
	}

	public boolean is_sent() {
		synchronized (lockSent) {
			return _sent;
		}
	}

	public void set_sent(boolean _sent) {
		synchronized (lockSent) {
			_dbTools.insertMessageLog("set_sent: " + _sent,R.color.log_blue);
			this._sent = _sent;
		}
	}

	public boolean is_delivered() {
		synchronized (lockDelivered) {
			return _delivered;
		}
	}

	public void set_delivered(boolean _delivered) {
		synchronized (lockDelivered) {
			_dbTools.insertMessageLog("set_delivered: " + _delivered, R.color.log_blue);
			this._delivered = _delivered;
		}
	}
}
