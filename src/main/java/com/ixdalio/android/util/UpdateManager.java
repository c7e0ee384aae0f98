package com.ixdalio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * In-app update: asks the update server which version of the app is current and, if it is newer
 * than the running one, downloads its APK into the cache and calls back; install then hands the
 * APK to the system installer through {@link ApkInstaller}.
 * <p>
 * The server answers UPDATE_URL + "version?app=PACKAGE" with "VERSIONCODE VERSIONNAME" (e.g.
 * "385 3.12.2") and sends the APK of that version for UPDATE_URL + "apk?app=PACKAGE&v=VERSIONCODE".
 */
public class UpdateManager {

	private static final String TAG = "IDMOBILE";
	private static final String UPDATE_URL = "https://update.roadinfo.example/update/";

	/**
	 * The FileProvider authority is the package name followed by this; the manifest declares the
	 * provider, with paths (res/xml/update_paths.xml) that include the cache folder "update".
	 */
	private static final String AUTHORITY_SUFFIX = ".fileprovider";

	public interface OnUpdateAvailableCallback {
		/** Called on the UI thread once the APK of the newer version is downloaded. */
		void onUpdateAvailable(String version, File downloadedFile);
	}

	private volatile OnUpdateAvailableCallback callback;
	private File apk;
	private ApkInstaller installer;

	public UpdateManager() {
	}

	/**
	 * Checks and downloads on a thread of its own; the callback comes only if a newer version was
	 * downloaded, and not after destroy.
	 */
	public void checkForUpdate(Activity activity, OnUpdateAvailableCallback callback) {
		this.callback = callback;
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				check(context);
			}
		}, "UpdateManager").start();
	}

	private void check(Context context) {
		String app = context.getPackageName();
		try {
			InputStream in = NetworkUtil.getInputStreamForUrl(UPDATE_URL + "version?app=" + app);
			Scanner reply = new Scanner(in, "UTF-8");
			long versionCode = reply.nextLong();
			final String versionName = reply.next();
			String current = AppUtil.getVersionCode(context);
			Log.d(TAG, "UpdateManager.check: current=" + current + " server=" + versionCode + " " + versionName);
			if (current.length() == 0 || versionCode <= Long.parseLong(current)) {
				return;
			}
			File dir = new File(context.getCacheDir(), "update");
			dir.mkdirs();
			final File file = new File(dir, app + ".apk");
			if (callback == null || !NetworkUtil.downloadFile(UPDATE_URL + "apk?app=" + app + "&v=" + versionCode, file)) {
				return;
			}
			AppUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OnUpdateAvailableCallback c = callback;
					if (c != null) {
						apk = file;
						c.onUpdateAvailable(versionName, file);
					}
				}
			});
		} catch (IOException | RuntimeException e) {
			// RuntimeException: a reply that is not "VERSIONCODE VERSIONNAME"
			Log.e(TAG, "UpdateManager.check: no update, " + e);
		}
	}

	/**
	 * Installs the downloaded APK. If the app may not install packages yet (API 26+), force sends
	 * the user to Settings to allow it, and the install goes on in handleOnActivityResult; without
	 * force nothing happens then.
	 */
	public void install(Activity activity, boolean force) {
		if (apk == null) {
			return;
		}
		if (!force && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
			return;
		}
		installer = new ApkInstaller(activity, activity.getPackageName() + AUTHORITY_SUFFIX, apk);
		installer.installProcess();
	}

	/**
	 * To be called from onActivityResult of the activity given to install.
	 *
	 * @return true iff the result was the installer's
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		return installer != null && installer.handleOnActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Drops the callback and the installer (and their activities); a check still running ends
	 * without calling back.
	 */
	public void destroy() {
		callback = null;
		installer = null;
	}
}
