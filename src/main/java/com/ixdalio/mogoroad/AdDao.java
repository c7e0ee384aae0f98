/*
 * Keeps ad settings in the app's SharedPreferences: a paid flag, three numbered ad codes under
 * "adcode_N", and one ad cascade per page stored as a comma-separated list of ad codes under
 * "adcascade_<pageId>". Cascades are written as codes and read back as AdNetwork values, both
 * through the AdUtil code mappings. On read, a cascade forced by AdUtil wins over the stored one.
 * Every write tries a synchronous commit first and, if that returns false, queues an asynchronous
 * apply.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdDao {

	public static final String PAID_PREFERENCE = "has_paid";
	public static final String LAST_LOCATION_PREFERENCE = "last_location";

	/**
	 * Key for one page's cascade, so page 1 with [ADMOB, FACEBOOK, DFP] is stored as "adcascade_1"
	 * = "2,5,10".
	 */
	private static final String PREFIX_CASCADE = "adcascade_";
	private static final String PREFIX_ADCODE = "adcode_";

	private SharedPreferences preferences;

	public static final int ADS_CODE_NONE = 0;
	public static final int ADS_CODE_MOGOADS = 1;
	public static final int ADS_CODE_ADMOB = 2;
	public static final int ADS_CODE_INMOBI = 3;
	public static final int ADS_CODE_MOBFOX = 4;
	public static final int ADS_CODE_FACEBOOK = 5;
	public static final int ADS_CODE_TEADS = 8;
	public static final int ADS_CODE_AMAZON = 9;
	public static final int ADS_CODE_DFP = 10;
	public static final int ADS_CODE_ADX = 11;
	public static final int ADS_CODE_LEADBOLT = 12;
	public static final int ADS_CODE_YEAHMOBI = 13;
	public static final int ADS_CODE_TENCENT = 14;
	public static final int ADS_CODE_OGURY = 15;
	public static final int ADS_CODE_SMAATO = 16;

	public AdDao(Context context) {
		this.preferences = PreferencesUtil.getPreferences(context);
	}

	public boolean hasPaid() {
		return preferences.getBoolean(PAID_PREFERENCE, false);
	}

	public void setHasPaid(boolean hasPaid) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putBoolean(PAID_PREFERENCE, hasPaid);
		// commit returns false when the write did not reach disk; apply then queues the same edits
		// in the background as a second attempt.
		if (!editor.commit()) {
			Log.e("IDMOBILE", "AdDao.setHasPaid: Exception saving paid");
			editor.apply();
		}		
	}
	
	/**
	 * adCodes needs at least three entries or an ArrayIndexOutOfBoundsException is thrown; entries
	 * past the third are ignored.
	 */
	public void updateAdCodes(int[] adCodes) {
		SharedPreferences.Editor editor = this.preferences.edit();		
		// the three ad codes are stored under keys numbered from 1
		for (int i = 0; i < 3; i++) {
			if (AdFactory.LOG) {
				Log.d("IDMOBILE", "AdDao.updateAdCodes: i=" + i + " adCodes[i]=" + adCodes[i]);
			}
			editor.putInt(PREFIX_ADCODE + (i + 1), adCodes[i]);
		}
		if (!editor.commit()) {
			Log.e("IDMOBILE", "AdDao.updateAdCodes: Exception saving paid");
			editor.apply();
		}		
	}

	/**
	 * Only pageIds 1 to 3 match keys written by updateAdCodes; any other id, or a missing key,
	 * gives ADS_CODE_NONE (0).
	 */
	public int getAdCode(int pageId) {
		return this.preferences.getInt(PREFIX_ADCODE + pageId, ADS_CODE_NONE);
	}

	public List<AdNetwork> getAdCascade(int pageId) {
		List<AdNetwork> forcedCascade = AdUtil.getForcedCascade(pageId);
		if (forcedCascade != null) {
			return forcedCascade;
		}
		// A null result here tells callers that no cascade was ever stored for this page.
		String value = this.preferences.getString(PREFIX_CASCADE + pageId, null);
		if (value == null) {
			return null;
		}
		// A piece that is not an integer makes Integer.parseInt throw NumberFormatException, which
		// is not caught here.
		String[] codes = value.split(",");
		List<AdNetwork> results = new ArrayList<AdNetwork>();
		for (int i = 0; i < codes.length; i++) {
			AdNetwork network = AdUtil.getAdNetworkForAdCode(Integer.parseInt(codes[i]));
			if (AdFactory.LOG) {
				Log.i("IDMOBILE", "AdDao.getAdCascade: codes[i]=" + codes[i] + " adNetwork=" + network);
			}
			// Duplicates are dropped after mapping, so "2,5,2" gives [ADMOB, FACEBOOK] and "10,11"
			// gives only [DFP], because code 11 also maps to DFP.
			if (!results.contains(network)) {
				results.add(network);
			}
		}
		return results;
	}

	public void updateAdCascade(int pageId, List<AdNetwork> cascade) {
		String value = "";
		for (int i = 0; i < cascade.size(); i++) {
			if (value.length() > 0) {
				value += ",";
			}
			value += AdUtil.getAdCodeForAdNetwork(cascade.get(i));
		}
		if (AdFactory.LOG) {
			Log.d("IDMOBILE", "AdDao.updateAdCascade: value=" + value);
		}
		// An empty list leaves any earlier stored cascade in place rather than clearing it.
		if (value.length() == 0) {
			if (AdFactory.LOG) {
				Log.e("IDMOBILE", "AdDao.updateAdCascade: not updating cause empty cascade, place=" + pageId);
			}
		} else {
			if (AdFactory.LOG) {
				Log.v("IDMOBILE", "AdDao.updateAdCascade: place=" + pageId + " value=" + value);
			}
			SharedPreferences.Editor editor = this.preferences.edit();
			editor.putString(PREFIX_CASCADE + pageId, value);
			if (!editor.commit()) {
				Log.e("IDMOBILE", "AdDao.updateAdCascade: Exception saving cascade");
				editor.apply();
			}
		}
	}

	/**
	 * Same as the list overload, but the codes are written as given with no mapping, so [2, 5, 10]
	 * becomes "2,5,10".
	 */
	public void updateAdCascade(int pageId, int[] cascade) {
		String value = "";
		for (int i = 0; i < cascade.length; i++) {
			if (value.length() > 0) {
				value += ",";
			}
			value += cascade[i];
		}
		if (value.length() == 0) {
			if (AdFactory.LOG) {
				Log.e("IDMOBILE", "AdDao.updateAdCascade: not updating cause empty cascade, place=" + pageId);
			}
		} else {
			if (AdFactory.LOG) {
				Log.v("IDMOBILE", "AdDao.updateAdCascade: place=" + pageId + " value=" + value);
			}
			SharedPreferences.Editor editor = this.preferences.edit();
			editor.putString(PREFIX_CASCADE + pageId, value);
			if (!editor.commit()) {
				Log.e("IDMOBILE", "AdDao.updateAdCascade: Exception saving cascade");
				editor.apply();
			}
		}
	}

	public void updateAdCascades(Map<Integer, List<AdNetwork>> cascades) {
		if (AdFactory.LOG) {
			Log.e("IDMOBILE", "AdDao.updateAdCascades: cascades=" + cascades);
		}
		// Each page is committed on its own, so a failure on one page leaves pages written before
		// it updated; a null list value throws NullPointerException in updateAdCascade.
		for (Integer pageId : cascades.keySet()) {
			if (AdFactory.LOG) {
				Log.e("IDMOBILE", "AdDao.updateAdCascades: place=" + pageId + " cascades.get(place)=" + cascades.get(pageId));
			}
			updateAdCascade(pageId, cascades.get(pageId));
		}
	}

}
