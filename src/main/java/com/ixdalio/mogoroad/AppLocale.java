/*
 * Holds the app-wide language code, "de" by default, and applies it to an activity's resources
 * under the Swiss country code. setLang only stores the code, so it takes effect only once
 * setLocale runs afterwards.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

public class AppLocale {

	public static String m_lang = "de";

	/**
	 * The context is ignored, and the same theme is always returned.
	 */
	public static int getTheme(Context context) {
		return R.style.Theme_MyTheme_ActionBar;
	}
	
    public static void setLocale(Activity activity) {
        try {
	    	Resources res = activity.getResources();
	        DisplayMetrics dm = res.getDisplayMetrics();
	        Configuration cfg = res.getConfiguration();
	        // The language is paired with "CH", so "fr" gives fr_CH, which also becomes the JVM
	        // default locale.
	        Locale defLocale = new Locale(m_lang, "CH");
            Locale.setDefault(defLocale);
        	cfg.locale = defLocale;
        	res.updateConfiguration(cfg, dm);
        } catch(Exception e) {
        	// Failures are only logged, and the configuration stays as it was.
        	if (LOG) Log.e("setLocale ERROR", e.getMessage()+"");
        }
    }
    
    public static String getLang() {
    	return m_lang;
    }
    
    public static void setLang(String lang) {
    	m_lang = lang;
    }
    
    private static final boolean LOG = SwissTrafficApplication.LOG;
}
