/*
 * Sends screen views and events to the tracker held by the application object, which each method
 * reaches by casting the activity's Application to ApplicationLocalizator.
 */
package daniel.avila.localizator.utils;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import daniel.avila.localizator.ApplicationLocalizator;

public class UtilityAnalytics {

	public static void sendScreen(Activity activity, String screen) {
		Tracker tracker = ((ApplicationLocalizator) activity.getApplication()).getTracker();
		tracker.setScreenName(screen);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void senEvent(Activity activity, String category,
			String action, String label, Long value) {
		Tracker tracker = ((ApplicationLocalizator) activity.getApplication())
				.getTracker();

		HitBuilders.EventBuilder hb = new HitBuilders.EventBuilder();
		hb.setCategory(category);
		hb.setAction(action);
		// Label and value are optional; a null leaves that field unset on the event hit.
		if (label != null) {
			hb.setLabel(label);
		}
		if (value != null) {
			hb.setValue(value);
		}
		tracker.send(hb.build());
	}

}
