/* Stand-in for the ad library's network names: the ones the app's cascade codes use. */
package com.ixdalio.android.ad.common;

public enum AdNetwork {
	NONE, INAPP, MOGOADS, ADMOB, DFP, ADX, INMOBI, MOBFOX, FACEBOOK, TEADS, AMAZON, LEADBOLT, YEAHMOBI, TENCENT, OGURY, SMAATO
}
