package com.ixdalio.android.util;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Diagnostic logs about the device and the app's state.
 */
public final class LogUtil {

	private static final String TAG = "IDMOBILE";

	private LogUtil() {
	}

	/**
	 * Logs the app's standby bucket (API 28+), which limits its background jobs and alarms.
	 */
	public static void logAppStandbyBucket(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			Log.d(TAG, "LogUtil.logAppStandbyBucket: no standby buckets before API 28");
			return;
		}
		UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		if (usageStatsManager != null) {
			Log.d(TAG, "LogUtil.logAppStandbyBucket: bucket=" + usageStatsManager.getAppStandbyBucket());
		}
	}

	/**
	 * Logs the size and density of the activity's display.
	 */
	public static void logDisplay(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Configuration configuration = activity.getResources().getConfiguration();
		Log.d(TAG, "LogUtil.logDisplay: " + metrics.widthPixels + "x" + metrics.heightPixels + "px"
				+ " density=" + metrics.density + " densityDpi=" + metrics.densityDpi
				+ " xdpi=" + metrics.xdpi + " ydpi=" + metrics.ydpi
				+ " screen=" + configuration.screenWidthDp + "x" + configuration.screenHeightDp + "dp"
				+ " smallestWidth=" + configuration.smallestScreenWidthDp + "dp"
				+ " fontScale=" + configuration.fontScale);
	}
}
