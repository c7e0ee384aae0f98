/*
 * Stand-in for the maker's in-app update service, which cannot be had here: this store build is
 * updated by its store, so no update is ever found, checkForUpdate never calls back and there is
 * nothing to install.
 */
package com.ixdalio.android.util;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

public class UpdateManager {

	public interface OnUpdateAvailableCallback {
		void onUpdateAvailable(String version, File downloadedFile);
	}

	public void checkForUpdate(Activity activity, OnUpdateAvailableCallback callback) {
	}

	public void install(Activity activity, boolean force) {
	}

	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void destroy() {
	}
}
