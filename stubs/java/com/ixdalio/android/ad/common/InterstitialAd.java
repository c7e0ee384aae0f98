/* Stand-in for the ad library's full-screen ad. */
package com.ixdalio.android.ad.common;

public interface InterstitialAd {

	void setAdListener(AdListener listener);

	void load();

	void show();

	void resume();

	void pause();

	void destroy();
}
