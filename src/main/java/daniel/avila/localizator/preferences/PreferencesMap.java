package daniel.avila.localizator.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import daniel.avila.localizator.R;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

/** 
 *  This activity configure the preferences of the google map
 *  
 */
public class PreferencesMap extends SherlockPreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener{
	private DbTools _dbTools = null;
	private String _type_mode = "";
	private String _type_avoid = "";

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
		// On the first start only, clears change_map and snapshots type_mode and type_avoid;
		// onPause compares the database against this snapshot. A return to the screen keeps both.
		if(_dbTools == null) {
			_dbTools = new DbTools(LocalizatorDb.getDb(this));
			_dbTools.setPreference("change_map", "NO");
			_type_mode = _dbTools.getPreference("type_mode","driving");
			_type_avoid = _dbTools.getPreference("type_avoid","tolls");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Creates the activity and shows the preferences screen for the google map
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.preferences_map);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// change_map becomes YES only if type_mode or type_avoid in the database differ from the
		// onStart snapshot. It is never set back to NO here. This check runs before the listener
		// is removed, after all of its writes.
		if(!_dbTools.getPreference("type_mode","driving").equals(_type_mode) ||
				!_dbTools.getPreference("type_avoid","tolls").equals(_type_avoid)){
			_dbTools.setPreference("change_map", "YES");
		}
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Manage the different types of options
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		//Type of the coordinates to show in google map
		if("type_coordinates".equals(key)){
			// The new shared preference value is not read. Each change event flips the stored
			// value between DMS and DDD, starting from DMS.
			if(_dbTools.getPreference(key,"DMS").equals("DMS")){
				Toast.makeText(PreferencesMap.this,getString(R.string.PA_3),Toast.LENGTH_LONG).show();
				_dbTools.setPreference(key ,"DDD");
			}else{
				Toast.makeText(PreferencesMap.this,getString(R.string.PA_4),Toast.LENGTH_LONG).show();
				_dbTools.setPreference(key ,"DMS");
			}
		//Type of the map to show in the default screen
		}else if("type_map".equals(key)){
			// Values other than N, S, H and T are still stored, just without a toast.
			String type_map = sharedPreferences.getString(key,"N");
			if(type_map.equals("N")){
				Toast.makeText(this,getString(R.string.PA_5),Toast.LENGTH_LONG).show();
			}else if(type_map.equals("S")){
				Toast.makeText(this,getString(R.string.PA_6),Toast.LENGTH_LONG).show();
			}else if(type_map.equals("H")){
				Toast.makeText(this,getString(R.string.PA_7),Toast.LENGTH_LONG).show();
			}else if(type_map.equals("T")){
				Toast.makeText(this,getString(R.string.PA_8),Toast.LENGTH_LONG).show();
			}
			_dbTools.setPreference("type_map", type_map);
		//Option to avoid chosen in the google map
		}else if("type_avoid".equals(key)){
			// Values other than N, tolls and highways are still stored without a toast.
			String type_avoid = sharedPreferences.getString(key,"tolls");
			if(type_avoid.equals("N")){
				Toast.makeText(this,"Normal",Toast.LENGTH_LONG).show();
			}else if(type_avoid.equals("tolls")){
				Toast.makeText(this,"Evitar: Peajes",Toast.LENGTH_LONG).show();
			}else if(type_avoid.equals("highways")){
				Toast.makeText(this,"Evitar: Autovias/Autopistas",Toast.LENGTH_LONG).show();
			}
			_dbTools.setPreference("type_avoid",type_avoid);
		//Option to mode chosen in the google map
		}else if("type_mode".equals(key)){
			String type_mode = sharedPreferences.getString(key,"driving");
			if(type_mode.equals("driving")){
				Toast.makeText(this,"Modo: En Coche",Toast.LENGTH_LONG).show();
			}else if(type_mode.equals("walking")){
				Toast.makeText(this,"Modo: A Pie",Toast.LENGTH_LONG).show();
			}
			// Stored so that onPause can compare it with the snapshot taken in onStart.
			_dbTools.setPreference("type_mode", type_mode);
		}
	}
}
