package com.ixdalio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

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
	 * Copies into the app store, synchronously, each value of the given store that the app store
	 * does not hold yet. Values already there are kept, so running it again changes nothing. Given
	 * the app store itself (the default preferences), there is nothing to copy.
	 */
	@SuppressWarnings("unchecked")
	public static void migrate(Context context, SharedPreferences from) {
		SharedPreferences to = getPreferences(context);
		if (from == to) {
			return;
		}
		SharedPreferences.Editor editor = to.edit();
		for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (to.contains(key)) {
				continue;
			}
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Set) {
				editor.putStringSet(key, (Set<String>) value);
			}
		}
		editor.commit();
	}
}
