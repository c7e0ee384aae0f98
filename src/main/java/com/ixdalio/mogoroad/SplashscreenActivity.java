/*
 * Shows a portrait, fullscreen splash screen and decides how to reach MogoRoadMain. On each start
 * a paid user goes straight through. Otherwise ConsentHelper runs with two callbacks: one rebuilds
 * the splash layout and the other calls setupInterstitialOrStartMainActivity. That method arms a
 * five-second fallback timer, loads the popup configuration in the app language and, when a type-1
 * start popup is due, loads an interstitial ad, muting music while it shows. The timeout,
 * no-popup, cancel, failure, ad-skip, ad-failure and ad-end paths each end in startMainActivity,
 * and the boolean flags track the ad across pause and resume.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixdalio.android.TaskListener;
import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.common.Ad;
import com.ixdalio.android.ad.common.AdListener;
import com.ixdalio.android.ad.common.InterstitialAd;
import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.popup.Popup;
import com.ixdalio.android.popup.PopupManager;
import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.ConsentHelper;
import com.ixdalio.android.util.LogUtil;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.PrivacyDao;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.common.utils.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashscreenActivity extends AppCompatActivity {

    /**
     * Null until the popup flow starts; once set it stops setupInterstitialOrStartMainActivity
     * from starting a second time, and it is aborted on pause and destroy.
     */
    private PopupManager popupManager;
    /**
     * Created only when a type-1 start popup is due; receives resume, pause and destroy from this
     * activity's lifecycle.
     */
    private InterstitialAd interstitialAd;
    /**
     * The five-second fallback; cancelled in startMainActivity, onPause and onAdLoaded.
     */
    private Timer waitTimer;
    /**
     * Read again from AdDao on every onStart.
     */
    private boolean hasPaid = false;
    /**
     * Becomes true on the first onResume, so later resumes can be told apart from the first.
     */
    private boolean activityShown = false;
    /**
     * Set once the ad is shown; a later resume with this set is taken as the user having left the
     * ad.
     */
    private boolean interstitialShown = false;
    /**
     * Set by the timer, onPause and startMainActivity; onAdLoaded cancels the timer only while
     * this is still false.
     */
    private boolean interstitialCanceled = false;
    /**
     * Created once; while it is non-null, later onStart calls do not run the consent flow again.
     */
    private ConsentHelper consentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdFactory.TEST_ADS = false;
        AppUtil.isIdmobileDevice(this);
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.onCreate: version=" + AppUtil.getVersionName(this) + " code=" + AppUtil.getVersionCode(this));
        }
        LogUtil.logDisplay(this);

        // Fullscreen
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The flag is OR-ed into the current attributes so the other window flags stay as they
        // are.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(layoutParams);
        getWindow().setWindowAnimations(0);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setStatusBarColor();

        // The layout is set right away; the consent callback may set it again later.
        setupSplashscreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdDao adDao = new AdDao(this);
        // Paid status is read on each start, so the choice between consent and the main screen
        // uses the current value.
        hasPaid = adDao.hasPaid();
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.onCreate: hasPaid=" + hasPaid);
        }
        if (!hasPaid) {
            checkConsent();
        } else {
           startMainActivity();
        }
    }

    private void checkConsent() {
        if (consentHelper == null) {
            // The first runnable restores the splash layout; the second moves on to the popup and
            // ad logic.
            Runnable consentCompliantRunnable = new Runnable() {
                @Override
                public void run() {
                    setupSplashscreen();
                }
            };
            Runnable logicCompliantRunnable = new Runnable() {
                @Override
                public void run() {
                    setupInterstitialOrStartMainActivity();
                }
            };
            consentHelper = new ConsentHelper(this, consentCompliantRunnable, logicCompliantRunnable);
            consentHelper.checkConsent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.onResume: activityShown:" + activityShown + " interstitialShown:" + interstitialShown);
        }
        // The first resume only records that the screen was shown. A later resume while the
        // interstitial is shown means the user came back from the ad without its dismiss callback,
        // so sound is unmuted and the main screen started; the early return skips
        // interstitialAd.resume.
        if (!activityShown) {
            activityShown = true;
        } else {
            if (interstitialShown) {
                // User has closed the interstitial ad without onAdDismissedFullScreenContent being called
                // We have to start the main activity
                if (SwissTrafficApplication.LOG) {
                    Log.d("IDMOBILE", "SplashscreenActivity.onResume: user closed interstitial ad an onAdDismissedFullScreenContent was not called");
                }
                unmuteSound();
                startMainActivity();
                return;
            }
        }
        if (interstitialAd != null) {
            interstitialAd.resume();
        }
    }

    @Override
    protected void onPause() {
        if (waitTimer != null) {
            waitTimer.cancel();
        }
        // Together with the timer cancel, this marks the fallback as stopped, so onAdLoaded does
        // not try to cancel it again.
        interstitialCanceled = true;
        if (popupManager != null) {
            popupManager.abort();
        }
        if (interstitialAd != null) {
            interstitialAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (popupManager != null) {
            popupManager.abort();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    private void setStatusBarColor() {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
    }

    private void setupSplashscreen() {
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.setupPrivacyScreen: SDK_INT=" + Build.VERSION.SDK_INT);
        }
        // Portrait is requested before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.splash);
        ViewUtil.applyWindowInsets(findViewById(R.id.root));
    }

    private void setupInterstitialOrStartMainActivity() {
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.setupInterstitialOrStartMainActivity: hasPaid=" + hasPaid);
        }
        // Paid users skip popups and ads entirely.
        if (hasPaid) {
            startMainActivity();
            return;
        }
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.setupInterstitialOrStartMainActivity: popupManager=" + popupManager);
        }
        // A non-null popupManager means the flow has already started; returning here avoids a
        // second timer and a second load.
        if (popupManager != null) {
            // Already started
            return;
        }
        // Force redirection if loading takes too long
        waitTimer = new Timer();
        // After 5000 ms the timer thread marks the flow cancelled and switches to the UI thread to
        // start the main screen, so a slow popup or ad load does not keep the splash up longer
        // than that.
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                interstitialCanceled = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startMainActivity();
                    }
                });
            }
        }, 5000);
        String locale = AppUtils.getInstance(this).getLocale();
        // Take only 2 first characters. Ex: "fr-FR" => "fr"
        String defaultLanguage = locale.substring(0, 2);
        SharedPreferences prefs = PreferencesUtil.getPreferences(this);
        // A language saved under APP_LANG takes precedence over the device locale.
        String language = prefs.getString("APP_LANG", defaultLanguage);
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.setupInterstitialOrStartMainActivity: language=" + language);
        }
        popupManager = new PopupManager(this, 0, language, false);
        // The boolean result is checked after the listener is registered; false leads straight to
        // the main screen below.
        boolean loading = popupManager.load(false, new TaskListener() {
            @Override
            public void onSucceed(Object result) {
                // This start is counted before the popup is chosen, and the new count feeds both
                // getStartPopup and shouldPopupAtStart.
                int count = popupManager.incrementPopupCount(1);
                Popup popup = popupManager.getStartPopup(count);
                boolean shouldPopup = popupManager.shouldPopupAtStart(popup, count);
                if (SwissTrafficApplication.LOG) {
                    Log.d("IDMOBILE", "SplashscreenActivity.onSucceed: count=" + count + " shouldPop=" + shouldPopup + " popup=" + popup);
                }
                // Only a due popup of type 1 leads to an interstitial; no popup, another type or
                // one that is not due goes straight on.
                if (popup == null || popup.getType() != 1 || !shouldPopup) {
                    startMainActivity();
                    return;
                }
                interstitialAd = AdUtil.getInterstitialAndLoad(SplashscreenActivity.this, new AdListener() {
                    @Override
                    public void onAdSkipped(Ad ad) {
                        unmuteSound();
                        startMainActivity();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (SwissTrafficApplication.LOG) {
                            Log.d("IDMOBILE", "SplashscreenActivity.onAdLoaded: showing");
                        }
                        // When the ad loads, the count is incremented again and the last popup
                        // time is recorded for type 1; music is muted before show().
                        popupManager.incrementPopupCount(1);
                        popupManager.updateLastPopupTime(1);
                        muteSound();
                        interstitialAd.show();
                        // Set after show() so that the next onResume after the ad treats the
                        // return as the ad being closed.
                        interstitialShown = true;
                        // The timer is cancelled here only if it has not fired or been stopped by
                        // a pause already.
                        if (!interstitialCanceled && waitTimer != null) {
                            waitTimer.cancel();
                        }
                        // Reveals R.id.message on the splash layout.
                        setupCompliantScreen();
                        Analytics.getInstance(SplashscreenActivity.this).onEvent("interstitial-showing");
                    }

                    @Override
                    public void onAdFailedToLoad(int reason, String message) {
                        unmuteSound();
                        startMainActivity();
                    }

                    @Override
                    public void onAdEnded(Ad ad) {
                        unmuteSound();
                        startMainActivity();
                    }
                });
                Analytics.getInstance(SplashscreenActivity.this).onEvent("interstitial-loading");
            }

            @Override
            public void onCancelled() {
                if (SwissTrafficApplication.LOG) {
                    Log.d("IDMOBILE", "SplashscreenActivity.onCancelled");
                }
                startMainActivity();
            }

            @Override
            public void onFailed(Object reason) {
                if (SwissTrafficApplication.LOG) {
                    Log.d("IDMOBILE", "SplashscreenActivity.onFailed: cause=" + reason);
                }
                startMainActivity();
            }
        });
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.setupInterstitialOrStartMainActivity: loading=" + loading);
        }
        if (!loading) {
            // Popups could not be loaded
            startMainActivity();
        }
    }

    private void setupCompliantScreen() {
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.setupCompliantScreen");
        }

        // The check allows for a content view that has no R.id.message.
        View view = findViewById(R.id.message);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void startMainActivity() {
        // Cancelling the timer and setting interstitialCanceled stop the fallback from starting
        // the main screen a second time.
        if (waitTimer != null) {
            waitTimer.cancel();
        }
        interstitialCanceled = true;

        PrivacyDao privacyDao = new PrivacyDao(this);
        // A null consent value counts as false, so analytics collection stays off until
        // identifiers are allowed.
        boolean useIdentifiers = privacyDao.getUseIdentifiers() != null && privacyDao.getUseIdentifiers();
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SplashscreenActivity.startMainActivity: useIdentifiers=" + useIdentifiers);
        }
        Analytics.setAnalyticsCollectionEnabled(useIdentifiers);

        Intent intent = new Intent(this, MogoRoadMain.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the event, so back cannot leave the splash while the flow runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable back key
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void unmuteSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Restores STREAM_MUSIC, which muteSound silenced before the ad was shown.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void muteSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

}
