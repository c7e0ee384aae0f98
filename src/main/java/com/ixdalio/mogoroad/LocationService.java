/*
 * Runs as a sticky foreground service with an ongoing notification and hands out location updates
 * to components that bind to it. onStartCommand creates the notification channel, starts an
 * analytics session and promotes the service to the foreground; onDestroy ends the session. Bound
 * clients get the instance through LocationServiceBinder, then call requestLocationUpdates with an
 * activity and later removeLocationUpdates. A single CarLocationProvider kept in
 * SwissTrafficApplication receives updates from both providers, and mLocationManager is non-null
 * only while updates are registered. The static pause flag is recomputed on create and on every
 * start command.
 */
package com.ixdalio.mogoroad;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixdalio.android.analytics.Analytics;

public class LocationService extends Service {

	/**
	 * Shared by createNotificationChannel and the notification builder; the two must name the same
	 * channel for the notification to show on API 26+.
	 */
	private static final String CHANNEL_ID = "foreground_notification";

	// Binder given to clients
	private final LocationServiceBinder binder = new LocationServiceBinder();
	/**
	 * Reused from SwissTrafficApplication when present, so every registration, and the later
	 * removal, uses the same listener object.
	 */
	private CarLocationProvider locationListener;

	/**
	 * Static so other components can read it without a bound instance; true when the app lacks
	 * background location access.
	 */
	private static boolean shouldStopLocationUpdatesOnPause;

	@Override
	public void onCreate() {
		if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "LocationService.onCreate");
		super.onCreate();

		shouldStopLocationUpdatesOnPause = !SwissTrafficApplication.getInstance().hasBackgroundLocation();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "LocationService.onStartCommand");
		// Recomputed here as well as in onCreate, so a change in background location access is
		// picked up on each restart of the service.
		shouldStopLocationUpdatesOnPause = !SwissTrafficApplication.getInstance().hasBackgroundLocation();
		
		createNotificationChannel(getBaseContext());

		Analytics.getInstance(this).onStartSession();

		// show a notification while this service is running
		String text = getText(R.string.app_name) + " " + getText(R.string.IS_RUNNING);

		// Tapping the notification opens ResumeActivity.
		Intent notificationIntent = new Intent(getApplicationContext(), ResumeActivity.class);
		PendingIntent contentIntent;
		// FLAG_IMMUTABLE exists from API 23 on, so older devices get FLAG_UPDATE_CURRENT alone;
		// that flag refreshes an existing PendingIntent with request code 0 instead of keeping the
		// old one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// When is set to 0 and hidden, so no timestamp appears; ongoing with auto-cancel off keeps
		// it in place when tapped.
		Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notif)
                .setWhen(0)
                .setShowWhen(false)
                .setContentTitle(text)
						.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true)
				.setAutoCancel(false)
                .build();

		// The extra flags keep the notification from being cleared by the user while the service
		// is in the foreground.
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

		// stick notification
		startForeground(R.string.app_name, notification);
		if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "LocationService.onStartCommand: done");

		// START_STICKY asks the system to restart the service after it is killed, which calls
		// onStartCommand again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "LocationService.onDestroy");
		Analytics.getInstance(this).onEndSession();
	}

	/**
	 * The Binder object is used by other components to interact with the service
	 */
	public class LocationServiceBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

	// when a client wants to connect to the service
	@Override
	public IBinder onBind(Intent intent) {
		if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "LocationService.onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "LocationService.onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "LocationService.onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "LocationService.onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called on every start command.
	 */
	private void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.foreground_channel_name);
			String description = context.getString(R.string.foreground_channel_description);
			// High importance, with lights, vibration and sound turned off below, so the
			// notification is prominent but silent.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setSound(null, null);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			channel.setShowBadge(false);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Register for location updates
	 *
	 * @return last location if it's already in cache
	 */
	public Location requestLocationUpdates(Activity activity) {
		// The provider lives in the application object, so a provider made by an earlier call is
		// reused rather than replaced.
		locationListener = SwissTrafficApplication.getInstance().getCarLocationProvider();
		if (locationListener == null) {
			Log.d("IDMOBILE", "LocationService.requestLocationUpdates: CarLocationProvider is null, instanciating");
			locationListener = new CarLocationProvider();
			SwissTrafficApplication.getInstance().setCarLocationProvider(locationListener);
		}

		Log.d("IDMOBILE", "LocationService.requestLocationUpdates: callign requestLocationUpdates, activity=" + activity);
		// Stored in the field so removeLocationUpdates can later unregister the same listener.
		mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		Location result = null;

		// coarse location updates every 5 secs if available
		boolean coarseLocationGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED;
		if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "LocationService.initCoarseLocationUpdates: coarseLocationGranted=" + coarseLocationGranted);
		if (coarseLocationGranted) {
			// The network fix becomes the result only if LocationUtil.isBetterLocation accepts it
			// against no previous fix.
			Location lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "LocationService.initCoarseLocationUpdates: lastKnownLocation=" + lastKnownLocation);
			if (lastKnownLocation != null && LocationUtil.isBetterLocation(lastKnownLocation, null)) {
				result = lastKnownLocation;
			}

			if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "LocationService.initCoarseLocationUpdates: calling requestLocationUpdates");
			// Network updates at most every 5000 ms and only after 20 m of movement.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 20, locationListener);
		}

		// fine location updates as fast as possible
		boolean fineLocationGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED;
		if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "LocationService.initFineLocationUpdates: fineLocationGranted=" + fineLocationGranted);
		if (fineLocationGranted) {
			Location lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "LocationService.initFineLocationUpdates: lastKnownLocation=" + lastKnownLocation);
			// The GPS fix replaces the network fix only when isBetterLocation prefers it; with
			// neither permission, or no cached fix, the method returns null.
			if (lastKnownLocation != null && LocationUtil.isBetterLocation(lastKnownLocation, result)) {
				result = lastKnownLocation;
			}

			if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "LocationService.initFineLocationUpdates: calling requestLocationUpdates");
			// A minimum time and distance of 0 ask GPS for every fix it produces.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}

		return result;
	}

	/**
	 * Null means nothing is registered.
	 */
	private LocationManager mLocationManager;

	/**
	 * Unregisters the listener from every provider and clears the manager, so a second call only
	 * logs.
	 */
	public void removeLocationUpdates() {
		if (mLocationManager == null) {
			if (SwissTrafficApplication.LOG) Log.e("IDMOBILE", "LocationService.removeLocationUpdates: mLocationManager is null");
		} else {
			if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "LocationService.removeLocationUpdates: removing location updates");
			mLocationManager.removeUpdates(locationListener);
			mLocationManager = null;
		}
	}

	/**
	 * Reads the flag set in onCreate and onStartCommand; it stays false until the service has been
	 * created once.
	 */
	public static boolean shouldStopLocationUpdatesOnPause() {
		return shouldStopLocationUpdatesOnPause;
	}
}
