/*
 * Registers and removes location updates for activities, routing each fix to the application's
 * shared CarLocationProvider. The service and bind methods only log and return false. Activities
 * call onActivityResumed and onActivityPaused; because shouldStopLocationUpdatesOnPause returns
 * true, each resume registers network and GPS updates as permissions allow, and each pause removes
 * them. A non-null mLocationManager marks that a request has been made, and removeLocationUpdates
 * clears it.
 */
package com.ixdalio.mogoroad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class BackgroundServiceHelper {

	private LocationManager mLocationManager;
	private CarLocationProvider locationListener;

	public boolean startLocationService(Context context) {
		if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "BackgroundServiceHelper.startForegroundNotifierService: no action cause Google version");
		return false;
	}

	public boolean stopLocationService(Context context) {
		if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "BackgroundServiceHelper.stopForegroundNotifierService: no action cause Google version");
		return false;
	}

	public boolean bind(Activity activity) {
		if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "BackgroundServiceHelper.bind: no action cause Google version");
		return false;
	}

	public boolean unbind(Activity activity) {
		if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "BackgroundServiceHelper.unbind: no action cause Google version");
		return false;
	}
	
	public Location requestLocationUpdates(Activity activity) {
		// Reuses the provider stored on the application, creating and storing one if it is
		// missing, so all activities feed the same listener.
		locationListener = SwissTrafficApplication.getInstance().getCarLocationProvider();
        if (locationListener == null) {
        	Log.d("IDMOBILE", "BackgroundServiceHelper.requestLocationUpdates: CarLocationProvider is null, instanciating");
        	locationListener = new CarLocationProvider();
        	SwissTrafficApplication.getInstance().setCarLocationProvider(locationListener);
        }
        Log.d("IDMOBILE", "BackgroundServiceHelper.requestLocationUpdates: callign requestLocationUpdates, activity=" + activity);
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        

        Location bestLocation = null;
        {
        	// Each provider is used only if its permission is granted; with neither permission,
        	// nothing is registered and null is returned.
        	boolean coarseLocationGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    		if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "BackgroundServiceHelper.initCoarseLocationUpdates: coarseLocationGranted=" + coarseLocationGranted);
    		if (coarseLocationGranted) {
    			Location coarseLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    			if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "BackgroundServiceHelper.initCoarseLocationUpdates: lastKnownLocation=" + coarseLocation);
                // The network fix is judged against no previous fix, then the GPS fix is compared
                // with it below.
                if (coarseLocation != null && LocationUtil.isBetterLocation(coarseLocation, null)) bestLocation = coarseLocation;
                
                if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "BackgroundServiceHelper.initCoarseLocationUpdates: calling requestLocationUpdates");
    			// Network updates arrive at most every 5000 ms and 20 m, while GPS below uses 0
    			// and 0 to receive every fix.
    			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 20, locationListener);
    		}
            boolean fineLocationGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    		if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "BackgroundServiceHelper.initFineLocationUpdates: fineLocationGranted="+fineLocationGranted);
    		if (fineLocationGranted) {
    			Location fineLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

    			if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "BackgroundServiceHelper.initFineLocationUpdates: lastKnownLocation=" + fineLocation);
                if (fineLocation != null && LocationUtil.isBetterLocation(fineLocation, bestLocation)) bestLocation = fineLocation;
                
                // Test if GPS exists
                if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER)==null) {
                	Log.e("IDMOBILE", "ERROR fine location was granted, but device has not GPS");
                } else {
                    if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "BackgroundServiceHelper.initFineLocationUpdates: calling requestLocationUpdates");
            		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
    		}
        }
        
        // The result is a last-known fix, not a fresh one, and it is null when neither provider
        // had one.
        return bestLocation;
	}

    public void removeLocationUpdates() {
    	if (mLocationManager == null) {
            if (SwissTrafficApplication.LOG) Log.e("IDMOBILE", "BackgroundServiceHelper.removeLocationUpdates: mLocationManager is null");
    		return;
    	}
    	if (SwissTrafficApplication.LOG) Log.i("IDMOBILE", "BackgroundServiceHelper.removeLocationUpdates: removing location updates");
        // Removes the listener set by the most recent requestLocationUpdates call.
        mLocationManager.removeUpdates(locationListener);
        
        // Clearing the manager makes a repeated call return early.
        mLocationManager = null;
    }
    
	public void onActivityPaused(Activity activity) {
		if (shouldStopLocationUpdatesOnPause()) {
			removeLocationUpdates();
		}
	}

	public void onActivityResumed(Activity activity) {
		if (shouldStopLocationUpdatesOnPause()) {
			requestLocationUpdates(activity);
		}
	}

	/**
	 * Returning true makes pause and resume switch location updates off and on.
	 */
	public boolean shouldStopLocationUpdatesOnPause() {
		return true;
	}
}
