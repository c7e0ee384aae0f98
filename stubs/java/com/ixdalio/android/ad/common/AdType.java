/* Stand-in for the ad library's ad kinds. */
package com.ixdalio.android.ad.common;

public enum AdType {
	BANNER, INTERSTITIAL
}
