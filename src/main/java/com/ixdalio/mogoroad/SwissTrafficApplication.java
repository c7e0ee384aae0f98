/*
 * Sets up the app process and holds process-wide state. The constructor stores the instance as a
 * static singleton, and attachBaseContext installs MultiDex. onCreate turns on logging for devices
 * that AppUtil recognises, records the background-location permission on Android Q and later, and
 * migrates the default shared preferences before calling super. Other code reaches this object
 * through getInstance for four things: a lazily created update manager driven by checkForUpdates,
 * handleUpdateManagerOnActivityResult and destroyUpdateManager; a car location provider set from
 * outside; a background service helper; and an untyped runtime key-value map.
 */
package com.ixdalio.mogoroad;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.LogUtil;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.UpdateManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SwissTrafficApplication extends Application {

	/**
	 * Mutable and false by default; only onCreate sets it here. attachBaseContext runs before
	 * onCreate, so its log line appears only if other code has set this flag earlier.
	 */
	public static boolean LOG;
	public static final String DEFAULT_LANGUAGE = "de";
	public static final String DEFAULT_FONT_SIZE_SP = "20";
	public static final int MIN_GPS_UPDATE_INTERVAL = 0;
	public static final int MIN_NETWORK_UPDATE_INTERVAL = 5000;
	public static final int MIN_NETWORK_DISTANCE = 20;
	public static final int MIN_GPS_DISTANCE = 0;
	public final static boolean ASK_PRIVACY_CONSENT = true;
	public final static boolean SHOW_LOCATION_DISCLOSURE = false;

	/**
	 * Assigned in the constructor, so getInstance returns null only before the Application object
	 * has been built.
	 */
	protected static SwissTrafficApplication INSTANCE;

	private BackgroundServiceHelper backgroundServiceHelper = new BackgroundServiceHelper();

	private CarLocationProvider carLocationProvider;
	
	private UpdateManager updateManager;

	/**
	 * Stays false below Android Q, because the permission is only checked from Q onward.
	 */
	private boolean hasBackgroundLocation = false;

    /**
     * Shared by all runtime getters and setters. Values are stored as Object, and each typed
     * getter casts on read.
     */
    private Map<String, Object> runtimeData = new HashMap<String, Object>();

	public static final String TAG = "IDMOBILE";

	public SwissTrafficApplication() {
		Log.d(TAG, "SwissTrafficApplication.new");
		INSTANCE = this;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		if (LOG) {
			Log.d(TAG, "SwissTrafficApplication.attachBaseContext");
		}
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so that the base context is already in place when
		// MultiDex installs.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "SwissTrafficApplication.onCreate: Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

		if (AppUtil.isIdmobileDevice(this)) {
			Log.i(TAG, "SwissTrafficApplication.onCreate: enabling logs cause device from IDMobile");
			SwissTrafficApplication.LOG = true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			hasBackgroundLocation = AppUtil.hasManifestPermission(getBaseContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		if (LOG) {
			Log.d(TAG, "SwissTrafficApplication.onCreate: hasBackgroundLocation=" + hasBackgroundLocation);
		}
		if (LOG) {
			LogUtil.logAppStandbyBucket(this);
		}

		// Migration finishes before super.onCreate returns, so prefs read later already have the
		// migrated layout.
		PreferencesUtil.migrate(this, PreferenceManager.getDefaultSharedPreferences(this));

		super.onCreate();
	}

	public void checkForUpdates(final Activity activity) {
		if (LOG) {
			Log.i(TAG, "SwissTrafficApplication.checkForUpdates: updateManager=" + updateManager);
		}
		// Only the first call creates the manager and starts a check. Later calls do nothing, and
		// the callback keeps the activity from that first call.
		if (updateManager == null) {
			updateManager = new UpdateManager();
			updateManager.checkForUpdate(activity, new UpdateManager.OnUpdateAvailableCallback() {
				@Override
				public void onUpdateAvailable(String version, File downloadedFile) {
					if(LOG) {
						Log.d(TAG, "SwissTrafficApplication.onUpdateAvailable");
					}
					// Skips installing when the captured activity is already closing.
					if (activity.isFinishing()) {
						return;
					}
					if (updateManager != null) {
						updateManager.install(activity, true);
					}
				}
			});
		}
	}
	public boolean handleUpdateManagerOnActivityResult(int requestCode, int resultCode, Intent data) {
		if (LOG) {
			Log.d(TAG, "SwissTrafficApplication.handleUpdateManagerOnActivityResult: updateManager=" + updateManager);
		}
		// Returns false (result not consumed here) whenever checkForUpdates has never created a
		// manager.
		if (updateManager == null) {
			return false;
		}
		return updateManager.handleOnActivityResult(requestCode, resultCode, data);
	}

	public void destroyUpdateManager() {
		// The field keeps its reference after destroy, so a later checkForUpdates finds it
		// non-null and starts no new check.
		if (updateManager != null) {
			if (LOG) {
				Log.d(TAG, "SwissTrafficApplication.onDestroy: destroying updateManager");
			}
			updateManager.destroy();
		}
	}

	/**
	 * Returns null for an absent key, and throws ClassCastException if the stored value is not an
	 * Integer.
	 */
	public Integer getRuntimeInt(String key) {
        return (Integer) runtimeData.get(key);
	}

	public Long getRuntimeLong(String key) {
		return (Long) runtimeData.get(key);
	}

    /**
     * defaultValue is returned only when the key is absent. Because nulls are removed, the map never
     * holds a null value.
     */
    public Boolean getRuntimeBoolean(String key, Boolean defaultValue) {
        Boolean result = (Boolean) runtimeData.get(key);
        if (result == null) {
            return defaultValue;
        }
        return result;
    }

    /**
     * With no default given, an absent key yields null rather than false.
     */
    public Boolean getRuntimeBoolean(String key) {
        return getRuntimeBoolean(key, null);
    }

    public String getRuntimeString(String key) {
        return (String)  runtimeData.get(key);
    }

    public void setRuntimeData(String key, Object value) {
		if (LOG) {
			Log.d(TAG, "SwissTrafficApplication.setRuntimeData: key:" + key + " value:" + value);
		}
        // Passing null deletes the key, which keeps null values out of the map.
        if (value == null) {
            runtimeData.remove(key);
        } else {
            runtimeData.put(key, value);
        }
    }

	public static SwissTrafficApplication getInstance() {
		return INSTANCE;
	}

	public BackgroundServiceHelper getBackgroundServiceHelper() {
		return backgroundServiceHelper;
	}

	public CarLocationProvider getCarLocationProvider() {
		return carLocationProvider;
	}

    /**
     * Returns the live map, so writes made through it skip the null removal and logging of
     * setRuntimeData.
     */
    public Map<String, Object> getRuntimeData() {
        return runtimeData;
	}

	public boolean hasBackgroundLocation() {
		return hasBackgroundLocation;
	}

	public void setCarLocationProvider(CarLocationProvider carLocationProvider) {
		this.carLocationProvider = carLocationProvider;
	}
}
