// Plain stand-in for Google Play services' GoogleAnalytics: one instance per application keeps
// every hit its trackers send, in order, instead of sending it over the network.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {
	private static GoogleAnalytics _instance;
	private final Context _application;
	public final List<Map<String, String>> sentHits = new CopyOnWriteArrayList<Map<String, String>>();

	private GoogleAnalytics(Context application) {
		_application = application;
	}

	// A new application (e.g. the next test) starts with an empty list of hits.
	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (_instance == null || _instance._application != application) {
			_instance = new GoogleAnalytics(application);
		}
		return _instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}
}
