/*
 * Receives fixes from the platform location service, filters them and republishes the best one to
 * registered car-location listeners. Each onLocationChanged call first drops network fixes that
 * arrive within 30 seconds of a GPS fix. It then keeps the incoming fix only when
 * LocationUtil.isBetterLocation prefers it over the stored one, recomputes the accuracy flag from
 * the incoming fix, and notifies listeners if the stored fix changed. The getters read the stored
 * fix and the flag, while the status and provider callbacks only log.
 */
package com.ixdalio.mogoroad;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CarLocationProvider implements LocationListener {

    private static boolean LOG = false;

    // Interface.
    public interface OnCarLocationChangedListener {
        void onCarLocationChanged(Location location, boolean isAccurate);
    }

    /**
     * Accuracy limit in metres, as reported by Location.getAccuracy; a GPS fix must be strictly
     * below it to count as accurate, so 19.5 qualifies and 20 does not.
     */
    public static final int MAX_ACCURACY_FOR_FINE_LOCATION = 20;
    /**
     * Window in milliseconds after a GPS fix during which network fixes are discarded.
     */
    private static final int MAX_GPS_UPDATE_INTERVAL = 30000;

    // Current location.
    private Location mCurLocation;
    // Current accuracy.
    private boolean isPositionAccurate = false;

    /**
     * Wall-clock time of the last GPS fix; because it starts at 0, network fixes are accepted
     * until the first GPS fix arrives.
     */
    private long mLastGpsTime = 0;

    // Listeners.
    private final List<OnCarLocationChangedListener> carLocationListeners = new ArrayList<OnCarLocationChangedListener>();

    public void registerCarLocationListener(OnCarLocationChangedListener listener) {
        carLocationListeners.add(listener);
    }

    public void unregisterCarLocationListener(OnCarLocationChangedListener listener) {
        carLocationListeners.remove(listener);
    }

    synchronized public Location getCurrentInaccurateLocation() {
        return mCurLocation;
    }

    /**
     * Returns the stored fix only while the flag computed from the most recent incoming fix is
     * set, and null otherwise, even when a stored fix exists.
     */
    synchronized public Location getCurrentAccurateLocation() {
        if (mCurLocation == null) {
            return null;
        }
        // Accurate location is only provided when isPositionAccurate.
        if (!isPositionAccurate) {
            return null;
        }
        return mCurLocation;
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (LOG) Log.i("ROADAPP", "CarLocationProvider.onLocationChanged: loc="+loc);

        // Fixes without a provider are ignored because the provider name drives every decision
        // below.
        if (loc == null || loc.getProvider() == null) {
            return;
        }
        if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            mLastGpsTime = System.currentTimeMillis();
        }
        // Example: a GPS fix at time t followed by a network fix at t+10 s gives a difference of
        // 10000, which is below 30000, so the network fix is dropped; a network fix at t+31 s is
        // processed.
        if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            // If a gps location has been received less than 30 seconds ago.
            if (System.currentTimeMillis() - mLastGpsTime < MAX_GPS_UPDATE_INTERVAL) {
                // We skip this network location.
                if (LOG) Log.i("ROADAPP", "CarLocationProvider.onLocationChanged: recent GPS_PROVIDER skip NETWORK_PROVIDER location");
                return;
            }
        }

        // Change current location object only if new location is better
        boolean isBetterLocation = LocationUtil.isBetterLocation(loc, mCurLocation);
        if (isBetterLocation) {
            mCurLocation = loc;
        }
        // Computed from the incoming fix even when it did not replace the stored one, so the flag
        // reflects the latest fix received. Example: a GPS fix with accuracy 12 sets it true,
        // while a network fix or a GPS fix at 25 sets it false.
        isPositionAccurate = loc.getProvider().equals(LocationManager.GPS_PROVIDER) 
                && loc.hasAccuracy() 
                && loc.getAccuracy() < MAX_ACCURACY_FOR_FINE_LOCATION;
        if (LOG) Log.i("ROADAPP", "CarLocationProvider.onLocationChanged: loc.getAccuracy()=" + loc.getAccuracy()+" better="+isBetterLocation+" isPositionAccurate="+isPositionAccurate);

        // And notify listeners
        if (carLocationListeners.size() == 0) {
            if (LOG) Log.i("ROADAPP", "CarLocationProvider.onLocationChanged: not calling onLocationChanged cause no listener");
        } else if (isBetterLocation) {
            if (LOG) Log.i("ROADAPP", "CarLocationProvider.onLocationChanged: calling map listeners because new location is better");
            for (int lc = 0; lc < carLocationListeners.size(); lc++) {
                carLocationListeners.get(lc).onCarLocationChanged(mCurLocation, isPositionAccurate);
            }
        } else {
            if (LOG) Log.i("ROADAPP", "CarLocationProvider.onLocationChanged: not calling onLocationChanged cause new location is not better");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (LOG) Log.i("ROADAPP", "CarLocationProvider.onStatusChanged: provider="+provider+" status="+status+" isPositionAccurate="+isPositionAccurate);

        if (status == LocationProvider.AVAILABLE) {
            if (LOG) Log.i("ROADAPP", "CarLocationProvider.onStatusChanged: provider="+provider+" AVAILABLE");
        }
        if (status == LocationProvider.OUT_OF_SERVICE) {
            if (LOG) Log.i("ROADAPP", "CarLocationProvider.onStatusChanged: provider="+provider+" OUT_OF_SERVICE");
        }
        if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            if (LOG) Log.i("ROADAPP", "CarLocationProvider.onStatusChanged: provider="+provider+" TEMPORARILY_UNAVAILABLE");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LOG) Log.i("ROADAPP", "CarLocationProvider.onProviderEnabled: provider="+provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LOG) Log.i("ROADAPP", "CarLocationProvider.onProviderDisabled: provider="+provider);
    }

    public boolean isPositionAccurate() {
        return isPositionAccurate;
    }

}
