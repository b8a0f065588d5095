package daniel.avila.localizator.services;

import android.app.IntentService;
import android.content.Intent;

import daniel.avila.localizator.alarm.UpdateContactsAlarm;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

/**
 * Weekly refresh of the Contacts table from the device contacts, started by UpdateContactsAlarm.
 * synchronized_contact tells MainActivity to reload its list.
 */
public class UpdateContactsIntentService extends IntentService {

	public UpdateContactsIntentService() {
		super("UpdateContactsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DbTools dbTools = new DbTools(LocalizatorDb.getDb(this));
		dbTools.updateContact(this);
		dbTools.setPreference("synchronized_contact", "YES");
		UpdateContactsAlarm.completeWakefulIntent(intent);
	}
}
