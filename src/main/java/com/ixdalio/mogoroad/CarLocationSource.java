/*
 * Adapts CarLocationProvider to the Google Maps LocationSource interface. Activation stores the
 * map's callback and subscribes to the provider, and each car-location update is forwarded to that
 * callback unless the source is paused.
 */
package com.ixdalio.mogoroad;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;

public class CarLocationSource implements LocationSource, CarLocationProvider.OnCarLocationChangedListener {

    private static final boolean LOG = false;

    private OnLocationChangedListener mapListener;
    private boolean paused = false;
    private CarLocationProvider carLocationProvider;

    public CarLocationSource(CarLocationProvider carLocationProvider) {
        this.carLocationProvider = carLocationProvider;
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mapListener = listener;
        carLocationProvider.registerCarLocationListener(this);
    }

    @Override
    public void deactivate() {
        carLocationProvider.unregisterCarLocationListener(this);
        mapListener = null;
    }

    @Override
    public void onCarLocationChanged(Location location, boolean isAccurate) {
        // While paused, updates are dropped rather than queued; the subscription stays active, so
        // forwarding resumes with the next update after resume().
        if (mapListener != null && !paused) {
            mapListener.onLocationChanged(location);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

}
