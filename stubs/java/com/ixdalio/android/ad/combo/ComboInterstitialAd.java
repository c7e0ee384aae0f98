/*
 * Stand-in for the ad library's interstitial that tries a cascade of networks: no ad ever loads.
 * load() reports onAdFailedToLoad later on the main thread, so the caller's flow goes on.
 */
package com.ixdalio.android.ad.combo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.common.AdListener;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.InterstitialAd;

import java.util.List;

public class ComboInterstitialAd implements InterstitialAd {

	private AdListener listener;

	/** extra: the app passes null. */
	public ComboInterstitialAd(Activity activity, AdFactory factory, List<AdNetwork> cascade, Object extra, String language) {
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Posted, not called at once: the caller keeps the returned ad only after load() returns. */
	@Override
	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(0, "no ad network");
				}
			}
		});
	}

	@Override
	public void show() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void destroy() {
		listener = null;
	}
}
