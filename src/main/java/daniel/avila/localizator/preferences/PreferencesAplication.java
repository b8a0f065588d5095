package daniel.avila.localizator.preferences;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import daniel.avila.localizator.R;
import daniel.avila.localizator.alarm.SendLocationAlarm;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

/** 
 *  This activity configure all the options of the application
 *  
 */
public class PreferencesAplication extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Created in onStart, so it is set before onResume registers the listener and before any
	 * preference click can run.
	 */
	private DbTools _dbTools = null;
	private ProgressDialog _progessDialog = null;

	/**
	 * Handle the click of the back button in the action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home: 
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new DbTools is made on every start, including returns from the location settings
		// screen.
		_dbTools = new DbTools(LocalizatorDb.getDb(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A contact update still running goes on; its dialog goes with this screen.
		if(_progessDialog != null)
			_progessDialog.dismiss();
	}

	/**
	 * Creates the activity and shows the preferences screen for the application
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.preference);
		Preference locationServicesPreference = findPreference("location_services");
		locationServicesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			//Go to the android location settings
			public boolean onPreferenceClick(Preference preference) {
				Intent callLocationSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callLocationSettingIntent);
				return true;				
			}
		});
		Preference updateContactsPreference = findPreference("update_contacts");
		updateContactsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			//Update all the contacts and change the synchronized_contact to YES in the database
			public boolean onPreferenceClick(Preference preference) {
				// The contact update runs off the UI thread; the flag write and dialog dismissal
				// wait for onPostExecute, which runs on the UI thread.
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected void onPreExecute(){
						instanceProgressDialog();
						_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						_progessDialog.setMessage(PreferencesAplication.this.getString(R.string.PA_9));
						_progessDialog.show();		
					}
					@Override
					protected Void doInBackground(Void... params) {
						_dbTools.updateContact(PreferencesAplication.this);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						// Set only after updateContact has returned.
						_dbTools.setPreference("synchronized_contact", "YES");
						_progessDialog.dismiss();
						Toast.makeText(PreferencesAplication.this,PreferencesAplication.this.getString(R.string.PA_10),Toast.LENGTH_LONG).show();	
					}
				}.execute();
				return true;				
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only between onResume and onPause, so changes made while
		// paused are not copied into the database.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Manage the different types of options
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {	
		//Frequency of the update alarm
		if("frequency".equals(key)){
			// The default INTERVAL_HOUR/6 is 3,600,000/6 = 600,000 ms, the same '600000' that
			// OpenDb writes.
			String frequency = sharedPreferences.getString(key,String.valueOf(AlarmManager.INTERVAL_HOUR/6L));//10min
			_dbTools.setPreference("frequency", frequency);
			// The alarm is re-armed with the new frequency only while the stored
			// service_location_run flag is on.
			if(_dbTools.getPreference("service_location_run",true)){
				SendLocationAlarm sendLocationAlarm = new SendLocationAlarm();
				sendLocationAlarm.setAlarm(this);
			}
		//Enable or disable the send location alarm
		}else if("service_location_run".equals(key)){
			// Boolean preferences are stored in the database as the strings YES and NO.
			if(sharedPreferences.getBoolean(key,true)){
				_dbTools.setPreference(key ,"YES");
				Toast.makeText(PreferencesAplication.this,getString(R.string.PA_1),Toast.LENGTH_LONG).show();
			}else{
				_dbTools.setPreference(key ,"NO");
				Toast.makeText(PreferencesAplication.this,getString(R.string.PA_2),Toast.LENGTH_LONG).show();
			}
		//Show the distance label for all the contacts
		}else if("show_distance".equals(key)){
			// Changing show_distance also sets synchronized_contact to YES, the same flag the
			// contact update sets when it finishes.
			_dbTools.setPreference("synchronized_contact", "YES");
			if(sharedPreferences.getBoolean(key,true)){
				_dbTools.setPreference(key ,"YES");
			}else{
				_dbTools.setPreference(key ,"NO");
			}
		//Set the vibrate option for each notification in the application
		}else if("vibrate".equals(key)){
			if(sharedPreferences.getBoolean(key,true)){
				_dbTools.setPreference(key ,"YES");
			}else{
				_dbTools.setPreference(key ,"NO");
			}
		//Set the sound option for each notification in the application
		}else if("sound".equals(key)){
			if(sharedPreferences.getBoolean(key,true)){
				_dbTools.setPreference(key ,"YES");
			}else{
				_dbTools.setPreference(key ,"NO");
			}
		}
	}

	/**
	 * Set the instance progress dialog
	 */
	private void instanceProgressDialog() {
		// Each click replaces the field with a new dialog.
		_progessDialog = null;
		_progessDialog = new ProgressDialog(this);
		// Not cancelable, so the spinner stays until onPostExecute, or the screen's end, dismisses it.
		_progessDialog.setCancelable(false);
	}
}
