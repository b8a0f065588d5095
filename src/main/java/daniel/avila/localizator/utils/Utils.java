package daniel.avila.localizator.utils;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import daniel.avila.localizator.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

public class Utils {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Base URL of the back end, from the url_server setting; the name of each call is appended.
	 */
	public static String url(Context context) {
		return context.getString(R.string.url_server);
	}

	/**
	 * Pairs keys and values by index.
	 */
	public static HashMap<String, String> generateParams(String[] keys, String[] values) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		return params;
	}

	/**
	 * Comma list of the ids of the device contacts that have a phone number, for an IN clause.
	 */
	public static String getIdsContacts(Context context) {
		String ids = "";
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0", null, null);
		while (cursor.moveToNext()) {
			ids += (ids.length() == 0 ? "" : ",") + cursor.getLong(0);
		}
		cursor.close();
		return ids;
	}

	/**
	 * Distance in metres between two points given in decimal degrees.
	 */
	public static float distanceBetweenToPoint(double latitude1, double longitude1, double latitude2, double longitude2) {
		float[] results = new float[1];
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
		return results[0];
	}

	/**
	 * Metres as "850 m" below one kilometre, else as "12.3 km".
	 */
	public static String formatDistance(float metres) {
		if (metres < 1000)
			return (int) metres + " m";
		return String.format(Locale.US, "%.1f km", metres / 1000);
	}

	/**
	 * Copy of the bitmap with its corners rounded to the given radius.
	 */
	public static Bitmap roundCornerImage(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Blocking GET of a JSON web service answer; call it off the main thread.
	 */
	public static JsonObject readJson(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
		} finally {
			connection.disconnect();
		}
	}

	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Shows a dialog made elsewhere, such as Google Play services' error dialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		private Dialog _dialog = null;

		public void setDialog(Dialog dialog) {
			_dialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return _dialog;
		}
	}
}
