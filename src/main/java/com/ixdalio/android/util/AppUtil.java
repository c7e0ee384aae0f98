package com.ixdalio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Application-wide helpers: package information, intents and the UI thread.
 */
public final class AppUtil {

	/**
	 * Date and time as the servers send them, e.g. "2024-05-31 23:59:59". A SimpleDateFormat is not
	 * thread-safe, so it must not be used by two threads at once.
	 */
	public static final SimpleDateFormat DATE_HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private static Boolean idmobileDevice;

	private AppUtil() {
	}

	/**
	 * True on a developer device, i.e. when a debuggable build of the app runs. The answer is
	 * computed on the first call and kept.
	 */
	public static boolean isIdmobileDevice(Context context) {
		if (idmobileDevice == null) {
			idmobileDevice = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
		return idmobileDevice;
	}

	/**
	 * True if the app's manifest declares the permission (whether it is granted is not checked).
	 */
	public static boolean hasManifestPermission(Context context, String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The app's versionName, "" if unknown.
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * The app's versionCode as a string, e.g. "384"; "" if unknown.
	 */
	public static String getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : String.valueOf(PackageInfoCompat.getLongVersionCode(info));
	}

	/**
	 * An intent that opens the URL in the app that handles it. It carries FLAG_ACTIVITY_NEW_TASK so
	 * it can also be started from a context that is not an activity.
	 */
	public static Intent getUrlIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Posts the runnable to the main thread; it runs later even when called from the main thread.
	 */
	public static void runOnUiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
