/*
 * A run starts in onStartCommand. It either reuses a recent last-known fix or asks for one update
 * and arms the _noFix timeout. onLocationChanged cancels the timeout, stores the coordinates and
 * hands the fix to a worker thread. The worker's sendLocation geocodes the fix and posts it
 * through Volley. Every ending (no provider, timeout, answer or error) calls stopSelf, and
 * onDestroy then releases the alarm's wake lock. A non-null _locationManager marks a run in
 * progress for the rest of this instance's life.
 */
package daniel.avila.localizator.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import api.rest.gson.volley.GsonRequest;
import api.rest.gson.volley.GsonRequestQueue;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import daniel.avila.localizator.R;
import daniel.avila.localizator.alarm.SendLocationAlarm;
import daniel.avila.localizator.objects.ReverserGeocoder;
import daniel.avila.localizator.objects.UserLocation;
import daniel.avila.localizator.objects.request.Response;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;
import daniel.avila.localizator.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Started by SendLocationAlarm: takes a fix (a recent last-known one, else one update; GPS when
 * enabled, else network), gives it an address through the reverse geocoding web service, sends
 * it to the back end and stops. Without a fix within a minute it stops without sending.
 */
public class SendLocationService extends Service implements LocationListener {

	/**
	 * One minute, in milliseconds, allowed for requestSingleUpdate before _noFix gives up.
	 */
	private static final long WAIT_FOR_FIX = 60000;

	private DbTools _dbTools = null;
	private LocationManager _locationManager = null;
	private Intent _wakefulIntent = null;
	private final Handler _handler = new Handler();
	/**
	 * On timeout, this drops the location listener so that a late fix can't start a send after the
	 * service has stopped.
	 */
	private final Runnable _noFix = new Runnable() {
		@Override
		public void run() {
			_locationManager.removeUpdates(SendLocationService.this);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// The alarm's wake lock is held until the service stops.
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The field is set only by the first onStartCommand, so it is null if the service is
		// destroyed before any start.
		if (_wakefulIntent != null)
			SendLocationAlarm.completeWakefulIntent(_wakefulIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A tick while a fix is still awaited leaves that wait alone, and releases its own wake lock.
		if (_locationManager != null) {
			SendLocationAlarm.completeWakefulIntent(intent);
			return START_NOT_STICKY;
		}
		_wakefulIntent = intent;

		// From here _locationManager is non-null, and later starts of this instance take the early
		// return above.
		_dbTools = new DbTools(LocalizatorDb.getDb(this));
		_locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// GPS is preferred. If GPS is off, network is chosen, and the check below stops the run
		// when network is off too.
		String provider = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

		if (!_locationManager.isProviderEnabled(provider)) {
			stopSelf();
		} else {
			Location location = _locationManager.getLastKnownLocation(provider);
			// A last-known fix is reused when it is younger than the frequency preference (default
			// 600000 ms, ten minutes). For example, a fix 240000 ms old is sent as it is, while
			// one 660000 ms old leads to a fresh request.
			if (location != null && System.currentTimeMillis() - location.getTime() < _dbTools.getPreference("frequency", 600000L)) {
				onLocationChanged(location);
			} else {
				// A null looper makes the callback come on the calling thread, which is the main
				// thread here, the same one that runs _noFix.
				_locationManager.requestSingleUpdate(provider, this, null);
				_handler.postDelayed(_noFix, WAIT_FOR_FIX);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(final Location location) {
		// Cancelling the timeout and the listener first keeps a single fix from producing a second
		// send or a stop after the send has begun.
		_handler.removeCallbacks(_noFix);
		_locationManager.removeUpdates(this);
		// The coordinates are stored before the network work, so they are kept even if geocoding
		// or the post fails.
		_dbTools.setPreference("my_latitude", String.valueOf(location.getLatitude()));
		_dbTools.setPreference("my_longitude", String.valueOf(location.getLongitude()));

		// The geocoding request blocks, so it runs off the main thread.
		new Thread() {
			@Override
			public void run() {
				sendLocation(location);
			}
		}.start();
	}

	private void sendLocation(Location location) {
		// An unregistered phone sends "TEL". The provider is upper-cased, so "gps" becomes "GPS".
		// A fix taken at 10:00:00 on 2 February 2025 is dated "02-02-2025 10:00:00".
		UserLocation userLocation = new UserLocation(
				_dbTools.getPreference("telephone", "TEL"),
				location.getLatitude(),
				location.getLongitude(),
				location.getAccuracy(),
				location.getProvider().toUpperCase(Locale.US),
				new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", new Locale("es", "ES")).format(new Date(location.getTime())),
				false);
		// This runs on the worker thread, and any address part may still be null here.
		ReverserGeocoder address = reverseGeocoder(location);
		userLocation.setAddressLocation(address.get_streetNumber(), address.get_route(), address.get_neighborhood(),
				address.get_sublocality(), address.get_locality(), address.get_administrativeAreaLevel3(),
				address.get_administrativeAreaLevel2(), address.get_administrativeAreaLevel1(), address.get_country());

		// Volley calls these listeners on the main thread. Both the answer and the failure stop
		// the service, which releases the wake lock.
		GsonRequestQueue.getRequestQueue(this).add(new GsonRequest<Response>(
				Request.Method.POST,
				Utils.url(this) + "send_location",
				new TypeToken<Response>() {}.getType(),
				Utils.generateParams(
						new String[] { "telephone", "location" },
						new String[] { userLocation.getTelephone(), userLocation.getLocation() }),
				new com.android.volley.Response.Listener<Response>() {
					@Override
					public void onResponse(Response response) {
						// last_update records the time of sending as "HH:mm", not the fix time,
						// and only when the back end did not answer ERROR.
						if (response.code != Response.ERROR)
							_dbTools.setPreference("last_update", new SimpleDateFormat("HH:mm", new Locale("es", "ES")).format(new Date()));
						stopSelf();
					}
				},
				new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopSelf();
					}
				}));
	}

	/**
	 * Address parts of the first geocoding result, by their types; an unreachable service leaves
	 * every part null.
	 */
	private ReverserGeocoder reverseGeocoder(Location location) {
		// If parsing fails part-way, the parts already set are kept, and the catch below returns
		// them.
		ReverserGeocoder address = new ReverserGeocoder();
		try {
			JsonObject json = Utils.readJson(getString(R.string.url_geocode) + "?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=true");
			// Only the first result is read; an empty results array throws and is caught below.
			for (JsonElement element : json.getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonArray("address_components")) {
				// types is the array's JSON text, for example ["sublocality","political"]. The
				// quotes in the checks keep "locality" from matching "sublocality". The first
				// matching branch wins, so each component sets at most one part.
				String types = element.getAsJsonObject().get("types").toString();
				String name = element.getAsJsonObject().get("long_name").getAsString();
				if (types.contains("\"street_number\""))
					address.set_streetNumber(name);
				else if (types.contains("\"route\""))
					address.set_route(name);
				else if (types.contains("\"neighborhood\""))
					address.set_neighborhood(name);
				else if (types.contains("\"sublocality\""))
					address.set_sublocality(name);
				else if (types.contains("\"locality\""))
					address.set_locality(name);
				else if (types.contains("\"administrative_area_level_3\""))
					address.set_administrativeAreaLevel3(name);
				else if (types.contains("\"administrative_area_level_2\""))
					address.set_administrativeAreaLevel2(name);
				else if (types.contains("\"administrative_area_level_1\""))
					address.set_administrativeAreaLevel1(name);
				else if (types.contains("\"country\""))
					address.set_country(name);
			}
		} catch (Exception e) {
			// No address: the location is sent without one.
		}
		return address;
	}

	/**
	 * These provider callbacks do nothing; a run ends only through a fix, the timeout or the
	 * Volley answer.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
