/*
 * Keeps the app visibly running as a started, non-bindable foreground service whose ongoing
 * notification opens ResumeActivity when tapped. Each start command makes sure the notification
 * channel exists, starts an analytics session, builds the notification and promotes the service to
 * the foreground. Destroying the service ends the analytics session.
 */
package com.ixdalio.mogoroad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixdalio.android.analytics.Analytics;

/**
 * <p>
 * Dummy service used to show the user that MogoRoad is alive and let him bring
 * this activity at front quickly.
 * </p>
 * 
 */
public class ForegroundNotifierService extends Service {

	private static final boolean LOG = SwissTrafficApplication.LOG;
	private static final String CHANNEL_ID = "foreground_notification";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (LOG)
			Log.i("IDMOBILE", "ForegroundNotifierService.onStartCommand");

		// On Android 8 and later, the channel must exist before startForeground posts a
		// notification that names CHANNEL_ID.
		createNotificationChannel(getBaseContext());

		Analytics.getInstance(ForegroundNotifierService.this).onStartSession();

		final CharSequence title = getText(R.string.app_name)+ " " + getText(R.string.IS_RUNNING);
		final Intent resumeIntent = new Intent(getApplicationContext(), ResumeActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated starts reuse one PendingIntent
		// instead of creating new ones.
		final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.notif)
				.setWhen(0)
				.setShowWhen(false)
				.setContentTitle(title)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOngoing(true)
				.setAutoCancel(false);

		final Notification notification = mBuilder.build();
		// The flags are ORed so the ones the builder already set from setOngoing stay, and
		// NO_CLEAR keeps "clear all" from removing it.
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		// The app_name resource id doubles as the notification id, so each later start replaces
		// the same notification rather than adding one.
		startForeground(R.string.app_name, notification);

		if (LOG)
			Log.i("IDMOBILE", "ForegroundNotifierService.onStartCommand: done");
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (LOG)
			Log.i("IDMOBILE", "ForegroundNotifierService.onDestroy");

		Analytics.getInstance(ForegroundNotifierService.this).onEndSession();

	}

	@Override
	public IBinder onBind(Intent intent) {
		if (LOG)
			Log.d("IDMOBILE", "ForegroundNotifierService.onBind");
		return null;
	}


	private void createNotificationChannel(final Context context) {
		// Channels exist only from API 26, so older devices skip this and the builder ignores the
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final CharSequence name = context.getString(R.string.foreground_channel_name);
			final String description = context.getString(R.string.foreground_channel_description);
			// High importance makes the notification prominent, while the lines below turn off
			// lights, vibration and sound.
			final int importance = NotificationManager.IMPORTANCE_HIGH;
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);

			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setSound(null, null);

			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setShowBadge(false);

			final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
