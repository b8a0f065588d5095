// Stands in for the device contacts (the ContactsContract provider): contacts with a name and an
// optional photo, and their phone numbers, in an in-memory SQLite database.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class DeviceContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT = 2, PHOTO = 3, PHONES = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// raw_contacts.data15 is the photo (Photo.PHOTO); "contacts" adds has_phone_number.
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data15 BLOB)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name,"
				+ " EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = c._id) AS has_phone_number FROM raw_contacts c");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case PHOTO:
			return db.query("raw_contacts", new String[] {ContactsContract.Contacts.Photo.PHOTO}, "_id = ? AND data15 IS NOT NULL",
					new String[] {uri.getPathSegments().get(1)}, null, null, null);
		case PHONES:
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, values));
		case PHONES:
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("phones", null, values));
		default:
			throw new IllegalArgumentException("Unsupported URI " + uri);
		}
	}

	/** Contacts.CONTENT_URI/id with DISPLAY_NAME and/or Photo.PHOTO, to simulate a contact edit. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != CONTACT) return 0;
		return db.update("raw_contacts", values, "_id = ?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and reports zero rows for any URI, while the real contacts provider
		// removes the rows that match.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, while the real contacts provider returns a MIME type for
		// contact and data URIs.
		return null;
	}
}
