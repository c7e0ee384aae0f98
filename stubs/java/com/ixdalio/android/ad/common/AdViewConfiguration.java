/* Stand-in for the ad library's ad-space size entry: nothing reads it back, so nothing is kept. */
package com.ixdalio.android.ad.common;

public class AdViewConfiguration {

	public AdViewConfiguration(String id, int width, int height) {
	}
}
