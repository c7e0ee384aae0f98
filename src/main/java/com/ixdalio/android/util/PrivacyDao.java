package com.ixdalio.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the privacy choices in the app preferences: whether identifiers may be used (for ads and
 * analytics) and whether the location disclosure was accepted.
 */
public class PrivacyDao {

	private static final String USE_IDENTIFIERS_PREFERENCE = "privacy_use_identifiers";
	private static final String DISCLOSURE_VIEWED_PREFERENCE = "privacy_disclosure_viewed";

	private SharedPreferences preferences;

	public PrivacyDao(Context context) {
		this.preferences = PreferencesUtil.getPreferences(context);
	}

	/**
	 * The user's choice on identifiers, or null while the user has not decided.
	 */
	public Boolean getUseIdentifiers() {
		if (!preferences.contains(USE_IDENTIFIERS_PREFERENCE)) {
			return null;
		}
		return preferences.getBoolean(USE_IDENTIFIERS_PREFERENCE, false);
	}

	/**
	 * Records that the user accepted the location disclosure.
	 */
	public void saveDisclosureViewed() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(DISCLOSURE_VIEWED_PREFERENCE, true);
		if (!editor.commit()) {
			Log.e("IDMOBILE", "PrivacyDao.saveDisclosureViewed: Exception saving disclosure viewed");
			editor.apply();
		}
	}
}
