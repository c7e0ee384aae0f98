/*
 * Stand-in for the ad library's factory: no ad network is built in, so the ids and settings it
 * is given are ignored and no network is implemented.
 */
package com.ixdalio.android.ad;

import android.content.Context;

import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.AdType;
import com.ixdalio.android.ad.common.AdViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AdFactory {

	public static boolean LOG = false;
	public static boolean TEST_ADS = false;

	public void addId(AdType type, AdNetwork network, String id) {
	}

	public void addGlobalId(Context context, AdNetwork network, String id) {
	}

	public void addConfigurations(int type, AdNetwork network, List<AdViewConfiguration> configurations) {
	}

	public void setInappBannerLayoutResourceId(int layoutResourceId) {
	}

	/** The house banner is never shown, so the runnable is never run. */
	public void setInappBannerLayoutRunnable(Runnable runnable) {
	}

	/** No network is implemented: an empty, mutable list. */
	public List<AdNetwork> getImplementedCascade(AdType type, List<AdNetwork> cascade) {
		return new ArrayList<AdNetwork>();
	}
}
