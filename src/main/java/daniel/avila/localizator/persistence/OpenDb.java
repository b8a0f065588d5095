/*
 * Creates the app's SQLite database through Android's SQLiteOpenHelper and migrates it to schema
 * version 28. On a fresh install, onCreate builds the Requests, Locations and Preferences tables
 * and inserts the single Preferences row with id 'PREFERENCE'. It then replays every migration
 * step from version 1 to 28. onUpgrade advances one version per recursive call and runs only the
 * step whose old/new pair is exactly n to n+1. The Places, Contacts and Log tables, and many
 * Preferences columns, exist only because those steps run; many steps just set new_version to YES
 * on the settings row.
 */
package daniel.avila.localizator.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 
 *  This the base database class. Extends from SQLiteOpenHelper.
 *  It creates the application database and then updates it through different versions
 *  
 */
public class OpenDb extends SQLiteOpenHelper{

	String sqlCreateRequests = "CREATE TABLE Requests (telephone TEXT, contact_name TEXT, checked TEXT)";
	String sqlCreateLocations = "CREATE TABLE Locations (telephone TEXT, latitude DOUBLE, longitude DOUBLE, accuracy FLOAT, " +
			"system_location TEXT, date TEXT, lock TEXT, address TEXT)";
	String sqlCreatePreferences = "CREATE TABLE Preferences (id TEXT, telephone TEXT, last_update TEXT, type_coordinates TEXT, " +
			"frequency TEXT, service_location_run TEXT, new_request TEXT, type_map TEXT, " +
			"airplane_mode TEXT, restart TEXT)";
	/**
	 * The seed row's id 'PREFERENCE' is the key every UPDATE in onUpgrade matches. If this row is
	 * missing, the migration steps still add their columns but fill no values. The frequency
	 * 600000 ms equals the AlarmManager.INTERVAL_HOUR/6 default used by the preferences screen.
	 */
	String sqlInsertPreferences = "INSERT INTO Preferences (id,telephone,last_update,type_coordinates,frequency,service_location_run," +
			"new_request,type_map,airplane_mode,restart) " +
			"VALUES ('PREFERENCE','TEL','--:--','DMS','600000','YES','NO','N','NO','NO');";
	/**
	 * Created only by the 20-to-21 step, never directly in onCreate.
	 */
	String sqlCreatePlaces = "CREATE TABLE Places (id INTEGER PRIMARY KEY AUTOINCREMENT, telephone TEXT, latitude DOUBLE, longitude DOUBLE," +
			" radius FLOAT, place_name TEXT, all_user TEXT)";
	/**
	 * Contacts and Log are created only by the 25-to-26 step.
	 */
	String sqlCreateContacts = "CREATE TABLE Contacts (id TEXT, phone TEXT, name TEXT, uri_photo TEXT)";
	String sqlCreateLog = "CREATE TABLE Log (date TEXT, message TEXT, color INTEGER)";

	/**
	 * Constructor of the OpenDb class
	 */
	public OpenDb(Context contexto){
		// The version 28 here, the 28 passed from onCreate and lastVersion in onUpgrade name the
		// same target. A new migration step needs all three raised together, or the recursion
		// clamps before reaching it.
		super(contexto, "localizator.sqlite", null, 28);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS Requests");                
		db.execSQL(sqlCreateRequests);

		db.execSQL("DROP TABLE IF EXISTS Locations");                
		db.execSQL(sqlCreateLocations);

		db.execSQL("DROP TABLE IF EXISTS Preferences");
		db.execSQL(sqlCreatePreferences);
		db.execSQL(sqlInsertPreferences);

		// Places and Contacts are only dropped here; the upgrade replay below creates them at
		// steps 20-to-21 and 25-to-26.
		db.execSQL("DROP TABLE IF EXISTS Places");

		db.execSQL("DROP TABLE IF EXISTS Contacts");

		// Replays all migrations so a fresh database ends with the same columns and values as one
		// upgraded step by step.
		this.onUpgrade(db, 1,28);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ceiling for the recursion below; an old or new version computed past 28 is clamped to
		// it.
		int lastVersion = 28;
		// Equal versions end the recursion, which first happens when a call reaches (28, 28).
		if(newVersion-oldVersion != 0){
			// Each block runs only for a pair exactly one apart, so a wide range such as (1, 28)
			// matches none of them on the first call.
			if(oldVersion==1 && newVersion==2){				
				db.execSQL("ALTER TABLE Preferences ADD COLUMN gcm_register TEXT;");
				// The value is bound through the argument array rather than written into the SQL
				// text.
				db.execSQL("UPDATE Preferences SET gcm_register=? WHERE id='PREFERENCE';",new String[]{"NO"});

				db.execSQL("ALTER TABLE Preferences ADD COLUMN new_version TEXT;");
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==2 && newVersion==3){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==3 && newVersion==4){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==4 && newVersion==5){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==5 && newVersion==6){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==6 && newVersion==7){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==7 && newVersion==8){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==8 && newVersion==9){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==9 && newVersion==10){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==10 && newVersion==11){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==11 && newVersion==12){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==12 && newVersion==13){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==13 && newVersion==14){
				db.execSQL("ALTER TABLE Preferences ADD COLUMN gcm_code TEXT;");
				db.execSQL("UPDATE Preferences SET gcm_code=? WHERE id='PREFERENCE';",new String[]{""});

				db.execSQL("ALTER TABLE Preferences ADD COLUMN gcm_expired TEXT;");
				db.execSQL("UPDATE Preferences SET gcm_expired=? WHERE id='PREFERENCE';",new String[]{"-1"});

				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==14 && newVersion==15){
				db.execSQL("ALTER TABLE Preferences ADD COLUMN type_avoid TEXT;");
				db.execSQL("UPDATE Preferences SET type_avoid=? WHERE id='PREFERENCE';",new String[]{"tolls"});

				db.execSQL("ALTER TABLE Preferences ADD COLUMN type_mode TEXT;");
				db.execSQL("UPDATE Preferences SET type_mode=? WHERE id='PREFERENCE';",new String[]{"driving"});

				db.execSQL("ALTER TABLE Preferences ADD COLUMN change_map TEXT;");
				db.execSQL("UPDATE Preferences SET change_map=? WHERE id='PREFERENCE';",new String[]{"NO"});

				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==15 && newVersion==16){
				db.execSQL("ALTER TABLE Preferences ADD COLUMN location_attemps TEXT;");
				db.execSQL("UPDATE Preferences SET location_attemps=? WHERE id='PREFERENCE';",new String[]{"0"});

				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==16 && newVersion==17){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==17 && newVersion==18){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==18 && newVersion==19){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==19 && newVersion==20){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==20 && newVersion==21){
				// Places gains its table here, and its id is an AUTOINCREMENT primary key.
				// place_change starts as NO.
				db.execSQL(sqlCreatePlaces);
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
				db.execSQL("ALTER TABLE Preferences ADD COLUMN place_change TEXT;");
				db.execSQL("UPDATE Preferences SET place_change=? WHERE id='PREFERENCE';",new String[]{"NO"});
			}
			if(oldVersion==21 && newVersion==22){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==22 && newVersion==23){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});

				db.execSQL("ALTER TABLE Preferences ADD COLUMN sms_code_activation TEXT;");
				db.execSQL("UPDATE Preferences SET sms_code_activation=? WHERE id='PREFERENCE';",new String[]{"NONE"});

				db.execSQL("ALTER TABLE Preferences ADD COLUMN telephone_temp TEXT;");
				db.execSQL("UPDATE Preferences SET telephone_temp=? WHERE id='PREFERENCE';",new String[]{"TEL"});
			}
			if(oldVersion==23 && newVersion==24){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==24 && newVersion==25){
				db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			if(oldVersion==25 && newVersion==26){
				db.execSQL(sqlCreateContacts);
				db.execSQL(sqlCreateLog);
				// The column is added after the two new tables, and its single row is then set to
				// NO.
				db.execSQL("ALTER TABLE Preferences ADD COLUMN synchronized_contact TEXT;");
				db.execSQL("UPDATE Preferences SET synchronized_contact=? WHERE id='PREFERENCE';",new String[]{"NO"});
			}
			if(oldVersion==26 && newVersion==27){
				db.execSQL("ALTER TABLE Preferences ADD COLUMN show_distance TEXT;");
				db.execSQL("ALTER TABLE Preferences ADD COLUMN my_latitude DOUBLE;");
				db.execSQL("ALTER TABLE Preferences ADD COLUMN my_longitude DOUBLE;");
				db.execSQL("UPDATE Preferences SET show_distance=? WHERE id='PREFERENCE';",new String[]{"NO"});
				db.execSQL("UPDATE Preferences SET my_latitude=? WHERE id='PREFERENCE';",new String[]{"0"});
				db.execSQL("UPDATE Preferences SET my_longitude=? WHERE id='PREFERENCE';",new String[]{"0"});
			}
			if(oldVersion==27 && newVersion==28){
				db.execSQL("ALTER TABLE Preferences ADD COLUMN vibrate TEXT;");
				db.execSQL("ALTER TABLE Preferences ADD COLUMN sound TEXT;");
				db.execSQL("UPDATE Preferences SET vibrate=? WHERE id='PREFERENCE';",new String[]{"YES"});
				db.execSQL("UPDATE Preferences SET sound=? WHERE id='PREFERENCE';",new String[]{"YES"});
			}
			// A range wider than one step is narrowed to its first step. For example, (26, 28)
			// becomes (26, 27), which runs the 26-to-27 block and then continues through the else
			// branch.
			if(newVersion-oldVersion != 1){
				onUpgrade(db, oldVersion, (oldVersion+1)<lastVersion?oldVersion+1:lastVersion);
			}else{
				// After a single step, both ends shift up by one. For example, (27, 28) becomes
				// (28, 28), where the check at 61 stops. The outer wide-range call then returns
				// without running anything further.
				onUpgrade(db, (oldVersion+1)<lastVersion?oldVersion+1:lastVersion,
						(newVersion+1)<lastVersion?newVersion+1:lastVersion);
			}
		}

	}

}
