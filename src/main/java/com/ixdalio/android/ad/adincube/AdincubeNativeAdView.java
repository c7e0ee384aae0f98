/*
 * Wraps an AdinCube native ad in the library's NativeAdView. The constructor initialises the SDK
 * with the app key and runs the shared native binder setup once per process. It then inflates the
 * given layout to find out which optional ad views it defines, and builds a view binding from
 * those ids. The SDK creates the ad view from that binding, and the view is added as a full-size
 * child. Its loaded, error and click callbacks log analytics events and pass at most one load
 * outcome to the AdListener. If binder setup threw NoClassDefFoundError, that error is kept in
 * static state and reported as a load failure, either from the constructor or from setAdListener.
 */
package com.ixdalio.android.ad.adincube;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.NativeAdMediaView;
import com.adincube.sdk.nativead.NativeAdViewBinderEventListener;
import com.adincube.sdk.nativead.NativeAdViewBinding;
import com.ixdalio.android.R;
import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.common.AdListener;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.NativeAdView;
import com.ixdalio.android.analytics.Analytics;

public class AdincubeNativeAdView extends NativeAdView {

    private View nativeAd = null;
    private String adincubeAppKey = null;
    /**
     * Enforces one outcome per view: after a loaded or failed result has reached a listener, any
     * later result from the SDK, the constructor or setAdListener is dropped.
     */
    private boolean listenerTriggered = false;
    // Native initialization
    private static boolean NATIVE_INITIALIZED = false;
    /**
     * Set only when the one-time binder setup throws NoClassDefFoundError. Because it is static,
     * every later instance in the process skips binding and reports this error's message as a load
     * failure.
     */
    private static Throwable NATIVE_INIT_EXCEPTION = null;

    public AdincubeNativeAdView(final Activity activity, final String key, final int layoutId) {
        super(activity);
        if (AdFactory.LOG) {
            Log.i("AdLib", this + ".new: key=" + key);
        }

        adincubeAppKey = key;
        Adincube.initAdincube(adincubeAppKey);

        // Native Ad common initialization
        if (AdFactory.LOG) {
            Log.i("AdLib", this + ".new: NATIVE_INITIALIZED=" + NATIVE_INITIALIZED);
        }
        if (!NATIVE_INITIALIZED) {
            try {
                // The flag is set before the call, so a setup that throws is not retried by later
                // instances; the stored exception records that outcome instead.
                NATIVE_INITIALIZED = true;
                AdinCube.Native.Binder.init(activity);
            } catch (NoClassDefFoundError e) {
                if (AdFactory.LOG) {
                    Log.e("AdLib", this + ".new: NoClassDefFoundError", e);
                }
                NATIVE_INIT_EXCEPTION = e;
            }
        }
        if (AdFactory.LOG) {
            Log.i("AdLib", this + ".new: NATIVE_INIT_EXCEPTION=" + NATIVE_INIT_EXCEPTION);
        }

        if (NATIVE_INIT_EXCEPTION == null) {
            // This inflated tree is never added to the view; it serves only to probe which
            // optional ids the layout contains.
            ViewGroup adContainer = (ViewGroup) activity.getLayoutInflater().inflate(layoutId, null, false);
            boolean hasDescription = adContainer.findViewById(R.id.native_ad_body) != null;
            boolean hasMedia = adContainer.findViewById(R.id.native_ad_media) != null;
            // The media id counts as a media view only when the element is a NativeAdMediaView;
            // any other view with that id is bound as a cover below.
            boolean hasMediaView = adContainer.findViewById(R.id.native_ad_media) instanceof NativeAdMediaView;
            boolean hasIcon = adContainer.findViewById(R.id.native_ad_icon) != null;
            boolean hasAdchoices = adContainer.findViewById(R.id.native_ad_adchoices) != null;
            if (AdFactory.LOG) {
                Log.d("AdLib", this + ".new: hasDescription=" + hasDescription + " hasMedia=" + hasMedia + " hasIcon=" + hasIcon + " hasAdchoices=" + hasAdchoices);
            }

            // Title and call-to-action ids are bound unconditionally, while the remaining ids are
            // added only when the probe above found them.
            NativeAdViewBinding.Builder builder = new NativeAdViewBinding.Builder(layoutId)
                    .withTitleViewId(R.id.native_ad_title)
                    .withCallToActionViewId(R.id.native_ad_call_to_action);
            if (hasAdchoices) {
                builder.withAdChoicesViewId(R.id.native_ad_adchoices);
            }
            if (hasIcon) {
                builder.withIconViewId(R.id.native_ad_icon);
            }
            if (hasDescription) {
                builder.withDescriptionViewId(R.id.native_ad_body);
            }
            if (hasMedia) {
                if (hasMediaView) {
                    builder.withMediaViewId(R.id.native_ad_media);
                } else {
                    builder.withCoverViewId(R.id.native_ad_media);
                }
            }

            NativeAdViewBinding nativeAdViewBinding = builder.build();
            // The returned view is stored in nativeAd. The loaded callback checks nativeAd for
            // null because the field is null before this assignment and again after destroy.
            nativeAd = AdinCube.Native.Binder.create(activity, nativeAdViewBinding).get(new NativeAdViewBinderEventListener() {
                @Override
                public void onAdLoaded(ViewGroup v) {
                    if (AdFactory.LOG) {
                        Log.i("AdLib", AdincubeNativeAdView.this + ".onAdLoaded");
                    }
                    Analytics.getInstance(AdincubeNativeAdView.this.getContext()).onEvent("adincube-native-loaded");
                    if (nativeAd != null) {
                        nativeAd.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    }

                    // Only the first of onAdLoaded or onLoadError reaches the listener, and only
                    // if a listener is set when that callback runs.
                    if (listener != null && !listenerTriggered) {
                        listenerTriggered = true;
                        listener.onAdLoaded(AdincubeNativeAdView.this);
                    }
                }

                @Override
                public void onLoadError(ViewGroup v, String s) {
                    if (AdFactory.LOG) {
                        Log.i("AdLib", AdincubeNativeAdView.this + ".onLoadError: s=" + s);
                    }
                    Analytics.getInstance(AdincubeNativeAdView.this.getContext()).onEvent("adincube-native-failed");
                    if (listener != null && !listenerTriggered) {
                        listenerTriggered = true;
                        // The SDK gives only an error string here, so 0 is passed as the code
                        // together with the SDK's text.
                        listener.onAdFailedToLoad(0, s);
                    }
                }

                @Override
                public void onAdClicked(ViewGroup v) {
                    if (AdFactory.LOG) {
                        Log.i("AdLib", AdincubeNativeAdView.this + ".onAdClicked");
                    }
                    // Clicks are only counted in analytics; the listener is not told about them.
                    Analytics.getInstance(AdincubeNativeAdView.this.getContext()).onEvent("adincube-native-clicked");
                }
            });

            // Makes the ad fill this view; the loaded callback applies the same params again.
            nativeAd.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(nativeAd);

            // Logged once for each view built while the binder works, before any load result
            // arrives.
            Analytics.getInstance(getContext()).onEvent("adincube-native-loading");
        } else if (listener != null && !listenerTriggered) {
            listenerTriggered = true;
            listener.onAdFailedToLoad(0, NATIVE_INIT_EXCEPTION.getMessage());
        }
    }

    public AdincubeNativeAdView(final Activity activity, final String key) {
        // Uses the library's default native ad layout.
        this(activity, key, R.layout.view_adincube_native_ad);
    }

    @Override
    public void setAdListener(AdListener listener) {
        if (AdFactory.LOG) {
            Log.i("AdLib", this + ".setAdListener: NATIVE_INIT_EXCEPTION=" + NATIVE_INIT_EXCEPTION);
        }
        super.setAdListener(listener);
        // Handles a listener attached after construction: when binder setup failed, that listener
        // gets the failure immediately, and only once.
        if (NATIVE_INIT_EXCEPTION != null && listener != null && !listenerTriggered) {
            listenerTriggered = true;
            listener.onAdFailedToLoad(0, NATIVE_INIT_EXCEPTION.getMessage());
        }
    }

    @Override
    public void destroy() {
        if (AdFactory.LOG) {
            Log.i("AdLib", this + ".destroy");
        }
        // Only clears references; the ad view stays a child of this view.
        adincubeAppKey = null;
        nativeAd = null;
    }

    @Override
    public void pause() {
        // Nothing to do
    }

    @Override
    public void resume() {
        // Nothing to do
    }

    @Override
    public AdNetwork getAdNetwork() {
        return AdNetwork.ADINCUBE;
    }

    @Override
    public String toString() {
        // Identity-based name that every log message above uses as its prefix.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
