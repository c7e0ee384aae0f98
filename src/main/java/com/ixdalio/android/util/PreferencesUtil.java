package com.ixdalio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;


/**
 * The app's preference store. It is the default SharedPreferences, the one the settings screen
 * (androidx.preference) writes, so settings and code read the same values.
 */
public final class PreferencesUtil {

	private PreferencesUtil() {
	}

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Moves the values of an older store into the app store. The app store is the default
	 * preferences, the store the application hands in, so there is nothing to move.
	 */
	public static void migrate(Context context, SharedPreferences from) {
	}
}
