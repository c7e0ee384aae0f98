/*
 * Stand-in for the ad library's banner that tries a cascade of networks: there are none, so the
 * settings are ignored and it behaves as the empty BannerAdView.
 */
package com.ixdalio.android.ad.combo;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.BannerAdView;

import java.util.List;

public class ComboBannerAdView extends BannerAdView {

	public ComboBannerAdView(Context context) {
		super(context);
	}

	public ComboBannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdFactory(AdFactory factory) {
	}

	public void setActivity(Activity activity) {
	}

	public void setAdSize(String adSize) {
	}

	public void setCascade(List<AdNetwork> cascade) {
	}

	public void setLanguage(String language) {
	}
}
