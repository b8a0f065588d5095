package daniel.avila.localizator.utils;

import android.content.Context;

import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

/**
 * The push registration id is kept in the Preferences row (gcm_code); "" means not registered.
 */
public class UtilityGcm {

	public static String getRegistrationId(Context context) {
		return new DbTools(LocalizatorDb.getDb(context)).getPreference("gcm_code", "");
	}

	public static void storeRegistrationId(Context context, String registrationId) {
		new DbTools(LocalizatorDb.getDb(context)).setPreference("gcm_code", registrationId);
	}
}
