/*
 * A wakeful broadcast receiver that schedules itself as a repeating wakeup alarm and, on each
 * firing, starts the location-sending service if the stored preferences allow it. setAlarm must
 * run first, since it fills the AlarmManager and PendingIntent that cancelAlarm uses. Both
 * onReceive and setAlarm lazily create one DbTools over the app database and keep it in a field.
 */
package daniel.avila.localizator.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;
import daniel.avila.localizator.services.SendLocationService;

public class SendLocationAlarm extends WakefulBroadcastReceiver {
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;
	private DbTools dbTools = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(dbTools == null) dbTools = new DbTools(LocalizatorDb.getDb(context));
		
		// The service starts only when "airplane_mode" reads "NO" (its default when unset) and
		// "service_location_run" is true (default true).
		if (dbTools.getPreference("airplane_mode", "NO").equals("NO")&&
				dbTools.getPreference("service_location_run", true)) {
			Intent service=new Intent(context, SendLocationService.class);
			// Holds a wake lock until the service completes this intent.
			startWakefulService(context, service);

		}
	}

	public void setAlarm(Context context) {
		
		if(dbTools == null) dbTools = new DbTools(LocalizatorDb.getDb(context));
		
		alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, SendLocationAlarm.class);
		// Calling setAlarm again builds an equal PendingIntent, so AlarmManager replaces the
		// earlier alarm rather than adding a second one.
		alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);
		// The first firing is immediate. The "frequency" preference is used as the interval in
		// milliseconds, defaulting to 10*60*1000 = 600000, which is ten minutes.
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), dbTools.getPreference("frequency",
						10*60*1000L),
				alarmIntent);
	}

	public void cancelAlarm(Context context) {

		// Cancels only on the instance that ran setAlarm; on any other instance alarmMgr is null
		// and nothing happens.
		if (alarmMgr != null) {
			alarmMgr.cancel(alarmIntent);
		}
	}

}
