package com.ixdalio.mogoroad;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

/**
 * Utility functions to deal with location information.
 *
 */
public class LocationUtil {

    // Log prefix
    private static final String TAG = "IDMOBILE";

    // The logging flag
    private static boolean LOG;

    /**
     * Returns true when the new location is considered to be better than the current one.
     * @param newLocation The new position.
     * @param currentLocation The current location.
     * @return True when the new location is considered to be better than the current one.
     */
    public static boolean isBetterLocation(Location newLocation, Location currentLocation){

        // LOG is private and never assigned here, so it stays false and logging is off.
        if(LOG){ Log.i(TAG, "LocationUtil.isBetterLocation: newLocation=" + newLocation); }

        // With no current fix, any new one is accepted. newLocation must not be null, because it
        // is dereferenced below.
        if(currentLocation == null){
            if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: no previous location, returns true"); }
            return true;
        }

        // First, check the time
        // Discard old fixes
        if(newLocation.getTime() <= currentLocation.getTime()){
            if(LOG){ Log.e(TAG, "LocationUtil.isBetterLocation: new location is older than current one"); }
            // newLocation is older than currentLocation, we discard it.
            return false;
        }

        // The delta in accuracy, in meters.
        // This value is below 0 when the new location is more accurate than the current one,
        // Greater than 0 when less accurate,
        // And 0 when the same.
        int accuracyDelta = (int)(newLocation.getAccuracy() - currentLocation.getAccuracy());

        // The cast truncates toward zero. For example, 10.7 - 10.2 gives 0, which counts as equal
        // accuracy.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;

        // A new location more than 20 meters less accurate is not
        // considered to be a good fix, but might still be worth it if one o these conditions is verified:
        // - The new location comes from the same provider.
        // - The 2 locations are so distant that both are out of the accuracy radius of the other one.
        boolean isSignificantlyLessAccurate = accuracyDelta > 20;

        // Measure the distance between the 2 locations to know if they are overlapping.
        double distances =
                getEquirectangleDistance(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                        new LatLng(newLocation.getLatitude(), newLocation.getLongitude()));

        if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: distance=" + distances
                + " currentAcc=" + currentLocation.getAccuracy() + " newAcc=" + newLocation.getAccuracy()); }

        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentLocation.getProvider());

        if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: accuracyDelta=" + accuracyDelta
                + " isLessAccurate=" + isLessAccurate + " isMoreAccurate=" + isMoreAccurate); }
        if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: isSignificantlyLessAccurate=" + isSignificantlyLessAccurate
                + " MAX_ACCURACY_FOR_FINE_LOCATION=20"); }

        // We consider the locations to be significantly distant only if each location is not
        // in the accuracy radius of the other one.
        boolean isNewLocationInCurrentAccuracyRadius = distances < (currentLocation.getAccuracy() / 2);
        // Only half of each accuracy is used as the radius. For example, an accuracy of 40 m
        // requires a distance under 20 m.
        boolean isCurrentLocationInNewAccuracyRadius = distances < (newLocation.getAccuracy() / 2);

        // For example, with a distance of 15 m and accuracies of 40 m (current) and 20 m (new), 15
        // < 20 holds but 15 < 10 does not, so the fixes count as distant.
        boolean isSignificantlyDistant = !(isNewLocationInCurrentAccuracyRadius && isCurrentLocationInNewAccuracyRadius);

        if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: isSignificantlyDistant=" + isSignificantlyDistant
                + " isNewLocationInCurrentAccuracyRadius=" + isNewLocationInCurrentAccuracyRadius
                + " isCurrentLocationInNewAccuracyRadius=" + isCurrentLocationInNewAccuracyRadius); }

        // Then check the accuracy
        if(isMoreAccurate){
            if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: isMoreAccurate, returns true"); }
            return true;
        }
        else if(!isLessAccurate){
            if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: !isLessAccurate, returns true"); }
            return true;
        }
        else if (!isSignificantlyLessAccurate && isFromSameProvider) {
            if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: !isSignificantlyLessAccurate && isFromSameProvider, returns true"); }
            return true;
        }
        // Or if these 2 location are not in each other's accuracy radius, accept it
        // because this is probably a fix in a better location
        else if(isSignificantlyDistant){
            if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: isOutOfAccuracyRadius, returns true"); }
            return true;
        }
        else {
            // Reached only for a fix that is worse by more than 20 m, or worse and from another
            // provider, while the two points lie inside each other's half-radius.
            if(LOG){ Log.d(TAG, "LocationUtil.isBetterLocation: returns false"); }
            return false;
        }
    }

    /**
     * Returns the distance between the two given positions using the equirectangular approximation.
     *
     * @param pos1 Point 1 (in decimal degrees).
     * @param pos2 Point 2 (in decimal degrees).
     * @return The distance in meters.
     */
    private static double getEquirectangleDistance(LatLng pos1, LatLng pos2){
        //Calculation of distance
        double lat1 = pos1.latitude * Math.PI / 180;
        // Degrees are converted to radians. For example, a latitude difference of 0.001 degrees
        // gives about 111 m.
        double lon1 = pos1.longitude * Math.PI / 180;
        double lat2 = pos2.latitude * Math.PI / 180;
        double lon2 = pos2.longitude * Math.PI / 180;

        // The longitude difference is scaled by the cosine of the mean latitude. Accuracy drops as
        // distance grows, which is acceptable for fixes that lie close together.
        double x = (lon2 - lon1) * Math.cos(0.5 * (lat2 + lat1));
        double y = lat2 - lat1;

        double R = 6371000; // radius of earth in m
        return R * Math.sqrt( x*x + y*y );
    }

    /**
     * Two null providers count as the same provider.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
