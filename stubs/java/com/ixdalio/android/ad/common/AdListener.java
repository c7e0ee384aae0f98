/* Stand-in for the ad library's ad callbacks. */
package com.ixdalio.android.ad.common;

public interface AdListener {

	void onAdSkipped(Ad ad);

	void onAdLoaded(Ad ad);

	void onAdFailedToLoad(int reason, String message);

	void onAdEnded(Ad ad);
}
