/*
 * Answers queries on four database tables, Places, Preferences, Contacts and Requests, through
 * URIs under one authority. onCreate stores the database handle. query then maps the URI to a
 * table with the UriMatcher, turns the caller's upper-case column keys into real column names
 * through a per-table map, and runs the query. Only query reaches the database.
 */
package daniel.avila.localizator.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import daniel.avila.localizator.persistence.LocalizatorDb;

import java.util.HashMap;

public class ContentProviderLocalizator extends ContentProvider {

	/**
	 * Set in onCreate; query relies on it being non-null.
	 */
	private SQLiteDatabase db = null;
	
	public static final String AUTHORITY = "daniel.avila.localizator.contentprovider";
	public static final String PLACES	= "places";
	public static final String PREFERENCES	= "preferences";
	public static final String CONTACTS	= "contacts";
	public static final String REQUESTS	= "requests";

	public static final int PLACES_LIST = 1;
	public static final int PREFERENCES_LIST = 2;
	public static final int CONTACTS_LIST = 3;
	public static final int REQUESTS_LIST = 4;

	/**
	 * Paths other than the four registered ones match as NO_MATCH, which no case below handles.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static{
		uriMatcher.addURI(AUTHORITY, PLACES, PLACES_LIST);
		uriMatcher.addURI(AUTHORITY, PREFERENCES, PREFERENCES_LIST);
		uriMatcher.addURI(AUTHORITY, CONTACTS, CONTACTS_LIST);
		uriMatcher.addURI(AUTHORITY, REQUESTS, REQUESTS_LIST);
	}

	/**
	 * Keys are the names callers put in a projection, and values are the real column names. A key
	 * that is missing from the map becomes a null entry in the SQL projection.
	 */
	private static final HashMap<String, String> fields_places = new HashMap<String, String>();
	static {
		fields_places.put("TELEPHONE", "telephone");
		fields_places.put("LATITUDE", "latitude");
		fields_places.put("LONGITUDE", "longitude");
		fields_places.put("RADIUS", "radius");
		fields_places.put("PLACE_NAME", "place_name");
		fields_places.put("ALL_USER", "all_user");
	}

	private static final HashMap<String, String> fields_preferences = new HashMap<String, String>();
	static {
		// TELEPHONE is the only preferences column a projection can name.
		fields_preferences.put("TELEPHONE", "telephone");
	}

	private static final HashMap<String, String> fields_contacts = new HashMap<String, String>();
	static {
		fields_contacts.put("ID", "id");
		fields_contacts.put("PHONE", "phone");
		fields_contacts.put("NAME", "name");
		fields_contacts.put("URI_PHOTO", "uri_photo");		
	}

	private static final HashMap<String, String> fields_requests = new HashMap<String, String>();
	static {
		fields_requests.put("TELEPHONE", "telephone");
		fields_requests.put("CONTACT_NAME", "contact_name");
		fields_requests.put("CHECKED", "checked");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public boolean onCreate() {
		db = LocalizatorDb.getDb(this.getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = null;
		String[] sqlProjection = null;

		// A null projection stays null, which makes SQLite return every column. For example,
		// {"LATITUDE","PLACE_NAME"} on the places URI becomes {"latitude","place_name"}.
		if (projection != null) {
			sqlProjection = new String[projection.length];
			for (int i = 0; i < projection.length; i ++) {

				// The match is repeated for each element; an unknown URI leaves the entries null
				// and is rejected by the second switch.
				switch(uriMatcher.match(uri)){
				case PLACES_LIST:
					sqlProjection[i] = fields_places.get(projection[i]);
					break;
				case PREFERENCES_LIST:
					sqlProjection[i] = fields_preferences.get(projection[i]);
					break;
				case CONTACTS_LIST:
					sqlProjection[i] = fields_contacts.get(projection[i]);
					break;
				case REQUESTS_LIST:
					sqlProjection[i] = fields_requests.get(projection[i]);
					break;
				}
			}
		}

		// selection, selectionArgs and sortOrder pass through untranslated, so they must use the
		// real column names, not the upper-case keys.
		switch(uriMatcher.match(uri)){
		case PLACES_LIST:
			c = db.query("Places", sqlProjection, selection, selectionArgs, null, null, sortOrder);
			break;
		case PREFERENCES_LIST:
			c = db.query("Preferences", sqlProjection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CONTACTS_LIST:
			c = db.query("Contacts", sqlProjection, selection, selectionArgs, null, null, sortOrder);
			break;
		case REQUESTS_LIST:
			c = db.query("Requests", sqlProjection, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			// An unmatched URI throws instead of returning a null cursor.
			throw new IllegalArgumentException("Query Error ContentProvider");
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
