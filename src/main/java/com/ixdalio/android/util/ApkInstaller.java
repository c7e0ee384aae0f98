/*
 * Hands an APK file to the system package installer, first sending the user to the unknown-sources
 * settings page when the app may not yet request installs. The host activity builds one instance,
 * calls installProcess, and must forward its onActivityResult calls to handleOnActivityResult,
 * which reruns installProcess when the user comes back with RESULT_OK. installProcess checks that
 * the file exists and, on API 26+, checks canRequestPackageInstalls before installApk. installApk
 * uses a FileProvider content URI on API 24+ and a plain file URI below.
 */
package com.ixdalio.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkInstaller {

	/**
	 * Compile-time switch; when false, every guarded Log call is skipped.
	 */
	public static final boolean LOG = true;

	/**
	 * handleOnActivityResult claims every result with this request code, so the host activity
	 * should not reuse the value for other requests.
	 */
	public static final int INSTALL_PERMISSION_REQUEST_ID = 10586;
	
	private Activity activity;
	private String authority;
	private File apk;
	
	/**
	 * Fields are set first, then the checks throw IllegalArgumentException. A null authority is
	 * refused if the app targets API 26+ or the device runs API 24+, since installApk then needs
	 * FileProvider. The manifest must also declare REQUEST_INSTALL_PACKAGES, as judged by
	 * AppUtil.hasManifestPermission.
	 */
	public ApkInstaller(Activity activity, String authority, File apk) {
		if (LOG) Log.d("IDMOBILE", "ApkInstaller.new: INSTALL_PERMISSION_REQUEST_ID=" + INSTALL_PERMISSION_REQUEST_ID);
		this.activity = activity;
		this.authority = authority;
		this.apk = apk;
		// getTargetSdkVersion returns 0 when its lookup fails, so this check then passes and only
		// the device check below can reject a null authority.
		if (getTargetSdkVersion(activity)>=Build.VERSION_CODES.O && authority == null) throw new IllegalArgumentException("authority can't be null if targetSdkVersion>=" + Build.VERSION_CODES.O);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && authority == null) throw new IllegalArgumentException("authority can't be null if SDK_INT>=" + Build.VERSION_CODES.N);
		if (!AppUtil.hasManifestPermission(activity, Manifest.permission.REQUEST_INSTALL_PACKAGES)) throw new IllegalArgumentException("REQUEST_INSTALL_PACKAGES not in AndroidManifest.xml"); 
	}

	/**
	 * To be called by {@link Activity#onActivityResult(int, int, Intent)} of the activity passed to the ApkInstaller constructor
	 * 
	 * @return true iff requestCode == {@link ApkInstaller#INSTALL_PERMISSION_REQUEST_ID}, false otherwise
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		if (LOG) Log.d("IDMOBILE", "ApkInstaller.handleOnActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);

		// Other result codes, such as the user backing out, install nothing, yet the request still
		// counts as handled.
		if (requestCode == INSTALL_PERMISSION_REQUEST_ID) {
			// handle install permission granted
			if (resultCode == Activity.RESULT_OK) {
				installProcess();
			}
			return true;
			
		} else
			return false;
	}
	
	/**
	 * A missing file is only logged, with no exception and no install.
	 */
	public void installProcess() throws ActivityNotFoundException {
		if (LOG) Log.d("IDMOBILE", "ApkInstaller.installProcess: SDK_INT=" + Build.VERSION.SDK_INT);

		// check if file exists
		if (apk.exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (LOG) Log.d("IDMOBILE", "ApkInstaller.installProcess: process for Build.VERSION_CODES.O (26) and above");
				installApkOrStartInstallPermissionSettingActivityApi26();
			} else {
				installApk();
			}
		} else {
			if (LOG) Log.e("IDMOBILE", "ApkInstaller.installProcess: file doesn't exist, apk=" + apk);
		}
	}

	private void installApkOrStartInstallPermissionSettingActivityApi26() {
		boolean haveInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
		if (LOG) Log.d("IDMOBILE", "ApkInstaller.installApkOrstartInstallPermissionSettingActivityApi26: haveInstallPermission=" + haveInstallPermission);
		// check if the user granted 'install unknown apps' permission
		if (haveInstallPermission) {
			// proceed with the installation
			installApk();
		} else {
			// redirect user to Settings screen to enable installation from unknown sources
			startInstallPermissionSettingActivityWithPackageUri();
		}
	}

	private void installApk() {
		if (LOG) Log.d("IDMOBILE", "ApkInstaller.installApk: apk=" + apk + " Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (LOG) Log.d("IDMOBILE", "ApkInstaller.installApk: process for Build.VERSION_CODES.N (24) and above");
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

			// The content URI comes from the FileProvider registered under the given authority,
			// and the read grant lets the installer open it; setFlags replaces all flags, so only
			// that grant is set.
			Uri apkUri = FileProvider.getUriForFile(activity, authority, apk);
			if (LOG) Log.d("IDMOBILE", "ApkInstaller.installApk: apkUri=" + apkUri);

			intent.setData(apkUri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} else {
			if (LOG) Log.d("IDMOBILE", "ApkInstaller.installApk: process for below Build.VERSION_CODES.N (26)");
			// Below API 24 the file URI is passed directly with the APK MIME type and started as a
			// new task.
			Uri apkUri = Uri.fromFile(apk);
			if (LOG) Log.d("IDMOBILE", "ApkInstaller.installApk: apkUri=" + apkUri);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}

	// open the Settings screen where user can grant 'install unknown apps' permission
	private void startInstallPermissionSettingActivity() {
		if (LOG) Log.d("IDMOBILE", "ApkInstaller.startInstallPermissionSettingActivity");
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
		activity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_ID);
	}
	
	private void startInstallPermissionSettingActivityWithPackageUri() {
		if (LOG) Log.d("IDMOBILE", "ApkInstaller.startInstallPermissionSettingActivityWithPackageUri");

		// The package URI opens the settings page for this app only; the result comes back to
		// handleOnActivityResult under INSTALL_PERMISSION_REQUEST_ID.
		Uri packageUri = Uri.parse("package:" + activity.getPackageName());
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
		activity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_ID);
	}
	
	/**
	 * Returns 0 if the lookup throws NameNotFoundException or yields null.
	 */
	public static int getTargetSdkVersion(Context context) {
		PackageManager pm = context.getPackageManager();

		int targetSdkVersion = 0;
		try {
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
			if (info != null) {
				targetSdkVersion = info.targetSdkVersion;
				if (LOG) Log.e("IDMOBILE", "ApkInstaller.getTargetSdkVersion: version=" + targetSdkVersion);
			}
		} catch (PackageManager.NameNotFoundException e) {
			if (LOG) Log.e("IDMOBILE", "ApkInstaller.getTargetSdkVersion: NameNotFoundException " + e.getMessage(), e);
		}

		return targetSdkVersion;
	}	

}
