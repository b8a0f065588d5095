// Plain stand-in for Google Play services' GoogleApiClient: connect() succeeds at once on the
// calling thread; disconnect() removes the location updates requested through this client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
	public final Context context;
	// Device listeners registered by LocationServices.FusedLocationApi for this client.
	public final List<LocationListener> locationListeners = new CopyOnWriteArrayList<LocationListener>();
	private final List<ConnectionCallbacks> _callbacks = new CopyOnWriteArrayList<ConnectionCallbacks>();
	private volatile boolean _connected = false;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public void connect() {
		_connected = true;
		for (ConnectionCallbacks c : _callbacks) {
			c.onConnected(null);
		}
	}

	public boolean isConnected() {
		return _connected;
	}

	// connect() has finished before it returns, so a client is never left connecting.
	public boolean isConnecting() {
		return false;
	}

	public void disconnect() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener l : locationListeners) {
			lm.removeUpdates(l);
		}
		locationListeners.clear();
		_connected = false;
	}

	public static class Builder {
		private final GoogleApiClient _client;

		public Builder(Context context) {
			_client = new GoogleApiClient(context);
		}

		// Every API is available, so the API token is not kept.
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			_client._callbacks.add(callbacks);
			return this;
		}

		// Connecting never fails, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return _client;
		}
	}
}
