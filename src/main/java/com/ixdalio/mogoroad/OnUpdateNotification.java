/*
 * Posts the update notification when the alarm set by OnUpdate fires. It makes sure the
 * low-importance channel exists, reads the title and text that OnUpdate stored in default shared
 * preferences, and shows them. Tapping the notification opens the app's launcher activity.
 */
package com.ixdalio.mogoroad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;

public class OnUpdateNotification extends BroadcastReceiver {

    /**
     * Used both by the channel created below and by every notification posted to it.
     */
    public static final String CHANNEL_ID = "update_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MogoRoadMain.LOG) {
            Log.e("OnUpdateNotification", "onReceive");
        }

        createNotificationChannel(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String title = prefs.getString("update_title", null);
        String text = prefs.getString("update_text", null);

        // Tapping the notification starts the app through its own launcher entry.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setSmallIcon(R.drawable.icon)
                .setTicker(text)
                .setWhen(0)
                .setShowWhen(false)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .build();
        // Replaces whatever flags the builder set with just these two; FLAG_INSISTENT repeats the
        // notification sound until the notification is cancelled or opened.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        // The id is fixed at 1, so a newer update notification replaces an earlier one that is
        // still showing.
        notificationManager.notify(1, notification);

    }

    private void createNotificationChannel(Context context) {
        // Notification channels exist only from Android 8.0; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.update_channel_name);
            String description = context.getString(R.string.update_channel_description);
            // This runs on every alarm; for a channel that already exists, the system keeps the
            // importance the user chose.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
