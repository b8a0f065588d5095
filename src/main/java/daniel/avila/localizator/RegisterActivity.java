package daniel.avila.localizator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import daniel.avila.localizator.alarm.SendLocationAlarm;
import daniel.avila.localizator.alarm.UpdateContactsAlarm;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;
import daniel.avila.localizator.utils.SmsRegisterSend;

/**
 * Registers the phone's number: the user picks a country and types the number, an SMS with a
 * code is sent to it, and the number is confirmed when that SMS comes back or when the user types
 * the code.
 */
public class RegisterActivity extends SherlockActivity {

	private static final int REQUEST_COUNTRY = 1;

	private DbTools _dbTools = null;
	private SmsRegisterSend _smsRegisterSend = null;
	private TextView _textViewCountry = null;
	private TextView _textViewPrefix = null;
	private EditText _editTextTelephone = null;
	private EditText _editTextCode = null;
	private String _prefix = "";
	private final Handler _handler = new Handler();

	/**
	 * SmsRegisterSend's own receiver stores "telephone" when the SMS with the code arrives; this
	 * one looks after all receivers have run whether that happened.
	 */
	private final BroadcastReceiver _smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (!_dbTools.getPreference("telephone", "TEL").equals("TEL"))
						registered();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		_dbTools = new DbTools(LocalizatorDb.getDb(this));
		_textViewCountry = (TextView) findViewById(R.id.textViewCountry);
		_textViewPrefix = (TextView) findViewById(R.id.textViewPrefix);
		_editTextTelephone = (EditText) findViewById(R.id.editTextTelephone);
		_editTextCode = (EditText) findViewById(R.id.editTextCode);

		registerReceiver(_smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		_textViewCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(RegisterActivity.this, SelectCountryActivity.class), REQUEST_COUNTRY);
			}
		});

		findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSms();
			}
		});

		findViewById(R.id.buttonCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A code typed by hand confirms the number that the code was sent to.
				if (_editTextCode.getText().toString().trim().equals(_dbTools.getPreference("sms_code_activation", "NONE"))) {
					_dbTools.setPreference("telephone", _dbTools.getPreference("telephone_temp", "TEL"));
					registered();
				} else {
					Toast.makeText(RegisterActivity.this, getString(R.string.RA_7), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK) {
			_prefix = data.getStringExtra("result_prefix");
			_textViewCountry.setText(data.getStringExtra("country_name"));
			_textViewPrefix.setText("+" + _prefix);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_smsReceiver);
		if (_smsRegisterSend != null)
			_smsRegisterSend.unregister();
	}

	/**
	 * Texts a new code to the typed number. The SMS receiver is listened to only after a send,
	 * because it compares incoming texts with the code of this same sender.
	 */
	private void sendSms() {
		String number = _editTextTelephone.getText().toString().trim();
		if (number.length() == 0) {
			Toast.makeText(this, getString(R.string.RA_6), Toast.LENGTH_LONG).show();
			return;
		}
		if (_smsRegisterSend != null)
			_smsRegisterSend.unregister();
		_smsRegisterSend = new SmsRegisterSend(this);
		_smsRegisterSend.register();
		_smsRegisterSend.sentSms((_prefix.length() > 0 ? "+" + _prefix : "") + number);
		findViewById(R.id.textViewInfo).setVisibility(View.VISIBLE);
	}

	/**
	 * The number is stored: arm the location and contact alarms and go to the friends list.
	 */
	private void registered() {
		new SendLocationAlarm().setAlarm(this);
		new UpdateContactsAlarm().setAlarm(this);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
