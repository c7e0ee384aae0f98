/*
 * Stand-in for the ad library's banner: an empty view that never loads an ad and hides itself
 * when asked to load.
 */
package com.ixdalio.android.ad.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {

	public BannerAdView(Context context) {
		super(context);
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad to show: the banner takes no room. */
	public void load() {
		setVisibility(GONE);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
