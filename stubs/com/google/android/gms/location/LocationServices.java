// Plain stand-in for Google Play services' LocationServices: the fused provider hands on the
// device's own fixes from LocationManager (GPS and network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {

		// For each enabled provider the last known fix is handed on at once, then every new fix
		// is forwarded on the main looper until the client disconnects.
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			LocationManager lm = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
			String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
			for (String provider : providers) {
				if (!lm.isProviderEnabled(provider)) {
					continue;
				}
				Location last = lm.getLastKnownLocation(provider);
				if (last != null) {
					listener.onLocationChanged(last);
				}
				android.location.LocationListener forward = new android.location.LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						listener.onLocationChanged(location);
					}
				};
				client.locationListeners.add(forward);
				lm.requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
			}
		}
	}
}
