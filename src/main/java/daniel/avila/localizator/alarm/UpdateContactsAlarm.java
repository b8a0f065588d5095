/*
 * Schedules a weekly repeating wakeup alarm that targets this receiver, and on each firing starts
 * the contact-update intent service under a wake lock. cancelAlarm only has an effect on an
 * instance that has already run setAlarm.
 */
package daniel.avila.localizator.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import daniel.avila.localizator.services.UpdateContactsIntentService;

public class UpdateContactsAlarm extends WakefulBroadcastReceiver {
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent service=new Intent(context, UpdateContactsIntentService.class);
		startWakefulService(context, service);

	}

	public void setAlarm(Context context) {

		alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, UpdateContactsAlarm.class);
		alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);
		
		// Unlike the location alarm, the first firing is one week from now, not immediate;
		// INTERVAL_DAY*7 gives both the delay and the repeat period.
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_DAY*7,
				AlarmManager.INTERVAL_DAY*7,
				alarmIntent);
	}

	public void cancelAlarm(Context context) {

		if (alarmMgr != null) {
			alarmMgr.cancel(alarmIntent);
		}
	}

}
