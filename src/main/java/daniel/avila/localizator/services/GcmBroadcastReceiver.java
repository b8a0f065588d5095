package daniel.avila.localizator.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import daniel.avila.localizator.MainActivity;
import daniel.avila.localizator.R;
import daniel.avila.localizator.objects.UserRequest;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

/**
 * Push messages from the back end. Extra "type" is "request" (a friendship request from
 * "telephone", kept in Requests and notified with id 0) or "accept" ("telephone" accepted ours;
 * the notification opens MainActivity to refresh locations).
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DbTools dbTools = new DbTools(LocalizatorDb.getDb(context));
		String type = intent.getStringExtra("type");
		String name = dbTools.getContactName(intent.getStringExtra("telephone"));
		int id;
		String title;
		String text;

		if ("request".equals(type)) {
			dbTools.insertNewRequest(new UserRequest(intent.getStringExtra("telephone"), name));
			dbTools.setPreference("new_request", "YES");
			id = 0;
			title = context.getString(R.string.GCM_1);
			text = name + context.getString(R.string.GCM_2);
		} else if ("accept".equals(type)) {
			id = 1;
			title = context.getString(R.string.GCM_3);
			text = name + context.getString(R.string.GCM_4);
		} else {
			return;
		}

		// MainActivity reads the "Notification" extra in onCreate or, when already open, in
		// onNewIntent.
		Intent main = new Intent(context, MainActivity.class);
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		main.putExtra("Notification", type);

		int defaults = 0;
		if (dbTools.getPreference("vibrate", true))
			defaults |= Notification.DEFAULT_VIBRATE;
		if (dbTools.getPreference("sound", true))
			defaults |= Notification.DEFAULT_SOUND;

		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setContentIntent(PendingIntent.getActivity(context, id, main, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
