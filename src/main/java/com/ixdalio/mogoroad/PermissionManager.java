/*
 * Drives runtime permission requests for fine location, background location and notifications for
 * one activity, and reacts to their results. Each check tests the current grant. When the grant is
 * missing, it either asks the system or, if the system says a rationale is due, shows an alert the
 * first time and only a toast afterwards. A shared preferences flag records that the first alert
 * was shown. Results come back through handlePermissionsResult, which routes on the request code.
 * A fine location grant can lead on to a background request, and a phone-call result places or
 * dials a call.
 */
package com.ixdalio.mogoroad;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.common.base.BaseActivity;
import com.ixdalio.mogoroad.gmap.GoogleMapActivity;

public class PermissionManager {

    /**
     * Guards only the debug log calls; the error logs written when a preference commit fails run
     * regardless of this flag.
     */
    private static final boolean LOG = true;

    /**
     * Request codes pair each requestPermissions call with its branch in handlePermissionsResult,
     * so they must stay distinct from each other and from the call-phone code.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 29523;
    private static final int PERMISSIONS_REQUEST_BACKGROUND = 28614;
    private static final int PERMISSIONS_REQUEST_PUSH = 29653;

    private final Activity activity;
    private final SharedPreferences preferences;

    /**
     * Public, unlike the other codes; a result carrying it is handled by the call branch of
     * handlePermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CALL_PHONE = 29607;

    public PermissionManager(Activity _activity) {
        activity = _activity;
        // Holds the per-permission rationale flags that decide between a first-time alert and a
        // later toast.
        preferences = PreferencesUtil.getPreferences(activity);
    }

    private void showAlert(String title, String msg) {
        // Delegates to whichever of the two activity types is wrapped. Any other activity throws
        // IllegalStateException, but only once a first-time rationale alert is actually needed.
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).showAlert(title, msg);
        } else if (activity instanceof GoogleMapActivity) {
            ((GoogleMapActivity)activity).showAlert(title, msg);
        } else {
            throw new IllegalStateException("activity is not an instance of BaseActivity nor GoogleMapActivity");
        }
    }

    /**
     * Returns true when fine location is granted and background location is either granted or not
     * needed (below API 30, or the application reports no background location), and also when a
     * first-time rationale alert was just shown. Otherwise it triggers a request or a toast and
     * returns false, which only means the permission is not held yet.
     */
    public boolean checkLocationPermission() {
        if (LOG) Log.d("IDMOBILE", "PermissionManager.checkLocationPermission");
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (LOG) Log.d("IDMOBILE", "PermissionManager.checkLocationPermission: Fine Location permission is granted");
            // Background location is only demanded from API 30 up. On an API 29 device with fine
            // location granted, this returns true without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SwissTrafficApplication.INSTANCE.hasBackgroundLocation()) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (LOG) Log.d("IDMOBILE", "PermissionManager.checkLocationPermission: Background Location permission is granted");
                    return true; // Background Location granted
                } else {
                    if (LOG) Log.d("IDMOBILE", "PermissionManager.checkLocationPermission: Background Location permission is not granted, hasBackgroundLocation:" + SwissTrafficApplication.getInstance().hasBackgroundLocation());
                    return askPermissionForBackgroundUsage();
                }
            } else {
                return true; // background location permission not required here
            }
        } else {
            if (LOG) Log.d("IDMOBILE", "PermissionManager.checkLocationPermission: Fine Location permission is not granted");
            // request fine permission first
        }
        // Reached only when fine location is missing, so background location is never asked for
        // before fine location is held.
        return askForLocationPermission(); // Fine Location not granted => permission is not granted
    }

    /**
     * Gives true only when askForPushNotificationPermission has just shown the first-time
     * rationale alert. An already granted permission, a device below API 33, a toast or a system
     * request all give false.
     */
    public boolean checkPushNotificationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            if (LOG) Log.d("IDMOBILE", "PermissionManager.checkPushNotificationPermission: POST_NOTIFICATIONS permission is granted");
        } else {
            if (LOG) Log.d("IDMOBILE", "PermissionManager.checkPushNotificationPermission: POST_NOTIFICATIONS permission is not granted");
            // Below API 33 there is no runtime notification permission to request, so nothing is
            // asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return askForPushNotificationPermission();
            }
        }
        return false;
    }

    private boolean askForPushNotificationPermission() {
        if (LOG) Log.d("IDMOBILE", "PermissionManager.askForPushNotificationPermission");

        // The system reports that a rationale is due after an earlier refusal. The first time, the
        // flag is stored and an alert is shown, returning true. Later times get only a toast, and
        // in neither case is a new request made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            if (preferences.getBoolean("PUSH_RATIONALE_SHOWN", false)) {
                Toast.makeText(activity, R.string.push_rationale, Toast.LENGTH_LONG).show();
            } else {
                // ask rationale
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PUSH_RATIONALE_SHOWN", true);
                // commit writes synchronously and reports failure. On failure the error is logged
                // and counted, then apply retries the write in the background; the alert is shown
                // either way.
                if (!editor.commit()) {
                    Log.e("IDMOBILE", "PermissionManager.askForPushNotificationPermission: Error saving rationale");
                    Analytics.getInstance(activity).onError("rationale_commit");
                    editor.apply();
                }
                showAlert("Push notification", activity.getString(R.string.push_rationale));
                return true;
            }
        } else {
            // You can directly ask for the permission.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_PUSH);
        }
        return false;
    }

    /**
     * Same pattern as the notification request: it returns true only when the first-time rationale
     * alert is shown. A toast or a system request returns false, and the system's answer arrives
     * later through handlePermissionsResult.
     */
    private boolean askForLocationPermission() {
        if (LOG) Log.d("IDMOBILE", "PermissionManager.askForLocationPermission");

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (preferences.getBoolean("LOCATION_RATIONALE_SHOWN", false)) {
                Toast.makeText(activity, R.string.location_rationale, Toast.LENGTH_LONG).show();
            } else {
                // ask rationale
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("LOCATION_RATIONALE_SHOWN", true);
                if (!editor.commit()) {
                    Log.e("IDMOBILE", "PermissionManager.askForLocationPermission: Error saving rationale");
                    Analytics.getInstance(activity).onError("rationale_commit");
                    editor.apply();
                }
                showAlert("Location", activity.getString(R.string.location_rationale));
                return true;
            }
        } else {
            // Ask for permission
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);
        }
        return false;
    }

    /**
     * Follows the same rationale pattern for ACCESS_BACKGROUND_LOCATION. It also returns true
     * below API 29, where no separate background permission exists.
     */
    private boolean askPermissionForBackgroundUsage() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            if (preferences.getBoolean("BACKGROUND_RATIONALE_SHOWN", false)) {
                Toast.makeText(activity, R.string.backgroundlocation_rationale, Toast.LENGTH_LONG).show();
            } else {
                // ask rationale
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("BACKGROUND_RATIONALE_SHOWN", true);
                if (!editor.commit()) {
                    Log.e("IDMOBILE", "PermissionManager.askPermissionForBackgroundUsage: Error saving rationale");
                    Analytics.getInstance(activity).onError("rationale_commit");
                    editor.apply();
                }
                showAlert("Background location", activity.getString(R.string.backgroundlocation_rationale));
                return true;
            }
        } else {
            // ask for permission
            if (LOG) Log.d("IDMOBILE", "PermissionManager.askPermissionForBackgroundUsage: SDK_INT:" + Build.VERSION.SDK_INT);
            // From API 34, FOREGROUND_SERVICE_LOCATION is asked together with background location
            // under the same request code.
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // 34
                doAskPermissionForBackgroundUsageApi34();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 29
                doAskPermissionForBackgroundUsageApi29();
            } else {
                // no separate background permission before API 29
                return true;
            }
        }
        return false;
    }

    private void doAskPermissionForBackgroundUsageApi29() {
        if (LOG) Log.d("IDMOBILE", "PermissionManager.doAskPermissionForBackgroundUsageApi29: asking for ACCESS_BACKGROUND_LOCATION");
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                PERMISSIONS_REQUEST_BACKGROUND);
    }

    private void doAskPermissionForBackgroundUsageApi34() {
        if (LOG) Log.d("IDMOBILE", "PermissionManager.doAskPermissionForBackgroundUsageApi34: asking for ACCESS_BACKGROUND_LOCATION and FOREGROUND_SERVICE_LOCATION");
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION},
                PERMISSIONS_REQUEST_BACKGROUND);
    }

    /**
     * Routes a permission result by request code. An empty grantResults array, which the system
     * gives for a cancelled request, counts as a denial in every branch, and only the first entry
     * is examined.
     */
    public void handlePermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            if (LOG) Log.d("IDMOBILE", "handlePermissionsResult: permissions:" + permissions + " " + permissions.length + " permissions");
            if (LOG) Log.d("IDMOBILE", "handlePermissionsResult: grantResults:" + grantResults + " " + grantResults.length + " grantResults");
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Example: on API 31, fine location was just granted, background location is
                // granted but FOREGROUND_SERVICE_LOCATION is not, and the application has
                // background location on. Then askPermissionForBackgroundUsage runs, and its
                // return value is ignored here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(activity, Manifest.permission.FOREGROUND_SERVICE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            && SwissTrafficApplication.getInstance().hasBackgroundLocation()) {
                        askPermissionForBackgroundUsage();
                    }
                }
            } else {
                // permission denied. do nothing
            }
        } else if (requestCode == PERMISSIONS_REQUEST_BACKGROUND) {
            // Nothing further follows a background result, whether granted or denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // ok
            } else {
                // permission denied. do nothing
            }
        } else if (requestCode == PERMISSION_REQUEST_CALL_PHONE) {
            // If CALL_PHONE is granted, the number is called directly. Otherwise ACTION_DIAL only
            // opens the dialer, which needs no permission. A toast is shown when no app can handle
            // either.
            String phone_num = activity.getResources().getString(
                    R.string.INFO_ROUTE_NO);
            // The number comes from a string resource, so both the call and the dial intent use
            // the same tel: URI.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String aNumber = "tel:" + phone_num;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_CALL, Uri
                            .parse(aNumber)));
                    Analytics.getInstance(activity).onEvent("call-calling");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.no_telephony,
                            Toast.LENGTH_LONG).show();
                    Analytics.getInstance(activity).onEvent("call-unavailable");
                }
            } else {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_num)));
                    Analytics.getInstance(activity).onEvent("call-dialing");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.no_telephony,
                            Toast.LENGTH_LONG).show();
                    Analytics.getInstance(activity).onEvent("call-unavailable");

                }
            }
        }
    }

}
