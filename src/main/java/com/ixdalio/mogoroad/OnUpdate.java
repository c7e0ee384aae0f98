/*
 * Reacts to the app's own package being replaced by asking a remote notification service what to
 * show, then setting a one-shot alarm that later fires OnUpdateNotification. onReceive marks the
 * update in default shared preferences and starts an AsyncTask. In the background, the task
 * records the new version name, builds a query from package, language, version, previous version
 * and country, and parses the JSON reply into a fire time, title and text. These are kept in
 * fields of the receiver. onPostExecute passes them to restartNotify, which stores the title and
 * text in preferences for OnUpdateNotification to read and sets the alarm. cancelAlarm builds the
 * same PendingIntent as restartNotify, so it clears any alarm set there.
 */
package com.ixdalio.mogoroad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OnUpdate extends BroadcastReceiver {

    /**
     * Starts false and becomes true only once the reply stream is open; IO and date parse errors
     * reset it to false, and then no alarm is set.
     */
    private boolean showNotification = false;
    /**
     * The fire time. It starts at the moment the reply is read and is moved by the delay and time
     * entries in their order in the reply.
     */
    private Calendar cal = null;
    private String title = null;
    private String text = null;
    private Context updateContext;
    private SharedPreferences mPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // MY_PACKAGE_REPLACED, sent for this app's own update only, carries no package data.
        String updated = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) ? context.getPackageName() : intent.getData().getSchemeSpecificPart();
        if (MogoRoadMain.LOG) {
            Log.e("OnUpdate", "onReceive: package updated=" + updated);
        }
		// A package broadcast may name any package. Only this app's own update continues.
		if (!updated.equals(context.getPackageName())) {
			if (MogoRoadMain.LOG) {
				Log.v("OnUpdate", "onReceive: another package is updated");
			}
			return;
		}

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Committed synchronously before any network work starts, so the flag is set even if the
        // request later fails.
        mPrefs.edit().putBoolean("updated", true).commit();
        updateContext = context;

        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {
                String packageName, newVersion, previousVersion;
                InputStream is = null;
                JsonReader jsonReader = null;

                // Takes the first two letters of the lower-cased locale, so for example fr_FR
                // gives fr.
                String lang = updateContext.getResources().getConfiguration().locale.toString().toLowerCase().substring(0, 2);
                try {
                    packageName = updateContext.getPackageName();
                    newVersion = AppUtil.getVersionName(updateContext);
                    // Read before the overwrite below, so prev carries the version stored the last
                    // time an update was handled here, or null the first time.
                    previousVersion = mPrefs.getString("updated_app_version", null);
                    mPrefs.edit().putString("updated_app_version", newVersion).commit();
                    String url = getNotificationUrl(packageName, newVersion, previousVersion, lang, Locale.getDefault().getCountry());
                    if (MogoRoadMain.LOG) {
                        Log.e("OnUpdate", "onReceive: newVersion=" + newVersion + " previousVersion=" + previousVersion + " url=" + url);
                    }

                    is = NetworkUtil.getInputStreamForUrl(url);
                    jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));

                    cal = Calendar.getInstance();
                    showNotification = true;

                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        if (name.equals("delay")) {
                            // delay counts seconds, so 3600 moves the fire time one hour ahead;
                            // several delay entries add up.
                            Integer delay = jsonReader.nextInt();
                            cal.add(Calendar.SECOND, delay);
                        } else if (name.equals("time")) {
                            // time is HH:MM:SS on a 24-hour clock and selects the next occurrence
                            // of that time after cal's current clock time, which already includes
                            // any earlier delay. For example, at 22:00 a time of 09:30:00 gives
                            // 34200 seconds against 79200, so the date moves to tomorrow; at 08:00
                            // it stays today.
                            String[] time = jsonReader.nextString().split(":");
                            int hour = Integer.parseInt(time[0]);
                            int minute = Integer.parseInt(time[1]);
                            int second = Integer.parseInt(time[2]);
                            int now = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
                            int targetNow = hour * 3600 + minute * 60 + second;
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            cal.set(Calendar.SECOND, second);
                            // When the times are equal, the date stays on the same day.
                            if (now > targetNow) {
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        } else if (name.equals("title")) {
                            title = jsonReader.nextString();
                        } else if (name.equals("text")) {
                            text = jsonReader.nextString();
                        } else if (name.equals("expiration")) {
                            String dateStr = jsonReader.nextString();
                            SimpleDateFormat sdf = AppUtil.DATE_HOUR_FORMAT;
                            Calendar expiration = Calendar.getInstance();
                            // Compared with cal as it stands when expiration is read, so a delay
                            // or time that comes later in the reply is not taken into account.
                            expiration.setTime(sdf.parse(dateStr));
                            if (expiration.before(cal)) {
                                showNotification = false;
                            }
                        } else {
                            // Unknown keys are skipped so that extra fields in the reply do not
                            // break parsing.
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                } catch (IOException e) {
                    e.printStackTrace();
                    showNotification = false;
                } catch (ParseException e) {
                    e.printStackTrace();
                    showNotification = false;
                } finally {
                    if (jsonReader != null) {
                        try {
                            jsonReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The result value is not used by onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (MogoRoadMain.LOG) {
                    Log.e("OnUpdate", "onPostExecute: showNotification=" + showNotification + " cal=" + cal + " title=" + title + " text=" + text);
                }
                // All four values are required, so a reply without a title or text schedules
                // nothing.
                if (showNotification && cal != null && title != null && text != null) {
                    restartNotify(updateContext, cal, title, text);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    public static void cancelAlarm(Context context) {
        if (MogoRoadMain.LOG) {
            Log.e("OnUpdate", "cancelAlarm");
        }
        Intent intent = new Intent(context, OnUpdateNotification.class);
        // Built with the same target class and request code 0, so it matches the PendingIntent set
        // in restartNotify and cancels that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private static void restartNotify(Context context, Calendar cal, String title, String text) {
        if (MogoRoadMain.LOG) {
            Log.e("OnUpdate", "restartNotify");
        }
        cancelAlarm(context);

        Intent intent = new Intent(context, OnUpdateNotification.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The broadcast intent carries no extras, so these preferences are how the title and text
        // reach OnUpdateNotification.
        editor.putString("update_title", title);
        editor.putString("update_text", text);
        editor.commit();
        if (MogoRoadMain.LOG) {
            Log.w("OnUpdate", "restartNotify: setting alarm");
        }
        // An RTC alarm does not wake the device; if the device is asleep at that time, the alarm
        // fires when the device next wakes.
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);
    }

    /**
     * Returns the https request URL as an ASCII string, with illegal characters in the query
     * quoted by URI, or returns null if the URI cannot be built. For example, the query has the
     * form cmd=getappnotif&app=<package>&lang=en&v=<version>, with prev and country appended only
     * when they are non-null.
     */
    private String getNotificationUrl(String appPackage, String appVersion, String previousVersion, String lang, String country) {
        URI uri;
        try {
            StringBuilder query = new StringBuilder()
                    .append("cmd=getappnotif&app=")
                    .append(appPackage)
                    .append("&lang=")
                    .append(lang)
                    .append("&v=")
                    .append(appVersion);
            if (previousVersion != null) {
                query.append("&prev=").append(previousVersion);
            }
            if (country != null) {
                query.append("&country=").append(country);
            }
            uri = new URI("https", "notify.example", "/adm/srvcmd.php", query.toString(), null);
            if (MogoRoadMain.LOG) {
                Log.i("OnUpdate", "getNotificationUrl: returns uri=" + uri);
            }
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }


}
