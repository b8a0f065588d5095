// Plain stand-in for Google Play services' analytics Tracker: send() adds the hit, with the
// tracking id ("&tid") and current screen name ("&cd"), to GoogleAnalytics.sentHits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics _analytics;
	private final String _trackingId;
	private String _screenName;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		_analytics = analytics;
		_trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		_screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		sent.put("&tid", _trackingId);
		if (_screenName != null) {
			sent.put("&cd", _screenName);
		}
		_analytics.sentHits.add(sent);
	}
}
