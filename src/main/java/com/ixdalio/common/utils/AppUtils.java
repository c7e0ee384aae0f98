package com.ixdalio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.PreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.UUID;

/**
 * App and device information, as one process-wide instance created by getInstance(Context).
 */
public class AppUtils {

	private static final String UID_PREFERENCE = "app_uid";

	private static AppUtils instance;

	private final Context context;

	private AppUtils(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized AppUtils getInstance(Context context) {
		if (instance == null) {
			instance = new AppUtils(context);
		}
		return instance;
	}

	/**
	 * The instance made by getInstance(Context), or null if that was never called.
	 */
	public static synchronized AppUtils getInstance() {
		return instance;
	}

	/**
	 * Decodes a URL-encoded UTF-8 text ("+" and "%XX"). Null stays null; a malformed text is returned
	 * as it is.
	 */
	public static String URLDecode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * The device's locale as a language tag, e.g. "fr-FR" (not the app's own language).
	 */
	public String getLocale() {
		Locale locale = Resources.getSystem().getConfiguration().locale;
		if (locale == null || locale.getLanguage().length() == 0) {
			locale = Locale.getDefault();
		}
		return locale.toLanguageTag();
	}

	/**
	 * The app's versionCode as a string, e.g. "384".
	 */
	public String getVersionCode() {
		return AppUtil.getVersionCode(context);
	}

	/**
	 * A random id made on first use and kept in the app preferences: it identifies this
	 * installation, not the hardware.
	 */
	public synchronized String getUID() {
		SharedPreferences preferences = PreferencesUtil.getPreferences(context);
		String uid = preferences.getString(UID_PREFERENCE, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			preferences.edit().putString(UID_PREFERENCE, uid).commit();
		}
		return uid;
	}

	/**
	 * Apps may no longer read the SIM serial number (API 29+) and this app holds no phone
	 * permission, so the installation id of getUID stands in for it.
	 */
	public String getSimSerialNumber() {
		return getUID();
	}

	/**
	 * The two-letter ISO 639 code of the current language, e.g. "fr", for data requests.
	 */
	public String getIsoLanguageForData() {
		return Locale.getDefault().getLanguage();
	}
}
