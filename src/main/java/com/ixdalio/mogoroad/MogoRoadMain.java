/*
 * Main activity: it gets an account id, logs in through MogoRoadDataFetcher, stacks web-app pages
 * in one FrameLayout and starts the native screens. onCreate sets the language, screen wake, voice
 * alarm, WebAppLoader and ImagesCache before any page loads. With no stored "login", a secure HTTP
 * request asks for one, and its reply arrives in postProcess, which stores it and calls login.
 * login waits on a thread for the fetcher, then showView loads each page off the UI thread and
 * adds it on the UI thread. Each page added to mPages is also added to mContainer, and removed
 * from both together.
 */
package com.ixdalio.mogoroad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.common.base.BaseActivity;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.ImagesCache;
import com.ixdalio.common.webapp.WebAppLoader;
import com.ixdalio.mogoroad.geocoding.GeoSearchActivity;

import java.util.ArrayList;

/**
 * Main screen. It gets the account, logs in, then shows the web app's pages in WebAppClient views
 * and opens the native screens that their mogo: links name.
 */
public class MogoRoadMain extends BaseActivity implements MogoRoadDataFetcher.IDataFetcherCallBack, IHttpLoader {

	public static final String WEBAPP_URL = "https://webapp.roadinfo.example/app/";
	public static final String BASE_URL = "https://www.roadinfo.example";
	public static final String EVENT_URL = "https://www.roadinfo.example/event.php";
	/**
	 * This copies SwissTrafficApplication.LOG once, when the class is initialized; later changes
	 * to that field are not seen here.
	 */
	public static boolean LOG = SwissTrafficApplication.LOG;
	/**
	 * Set from the login reply; the settings screen then shows the reduced preferences.
	 */
	public static boolean EXPIRED = false;
	/**
	 * switchPage acts only on this value; any other page number does nothing.
	 */
	public static final int PAGE_MAP = 1;

	private static final String TAG = "IDMOBILE";
	private static final String HOME_PAGE = "home";
	/**
	 * REQ_ACCOUNT is a loader post type checked in postProcess; REQ_MOREAPPS and REQ_PREFS are
	 * activity request codes checked in onActivityResult.
	 */
	private static final int REQ_ACCOUNT = 10;
	private static final int REQ_MOREAPPS = 1;
	private static final int REQ_PREFS = 2;

	/**
	 * Set to the most recently created instance in onCreate; nothing here clears it.
	 */
	private static MogoRoadMain mInstance;

	private FrameLayout mContainer;
	private ProgressBar mProgress;
	/**
	 * The pages shown, the visible one last. Back goes down this list.
	 */
	private final ArrayList<WebAppClient> mPages = new ArrayList<WebAppClient>();
	private String mLogin;
	private PermissionManager mPermissionManager;

	public static MogoRoadMain getInstance() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		AppUtils appUtils = AppUtils.getInstance(this);
		SharedPreferences prefs = PreferencesUtil.getPreferences(this);
		// The language must be set before setLocale applies it, and before any page loads, since
		// loadPage sends AppLocale.getLang().
		AppLocale.setLang(prefs.getString("APP_LANG", SwissTrafficApplication.DEFAULT_LANGUAGE));
		AppLocale.setLocale(this);
		ScreenWake.init(this);
		ScreenWake.setAlwayOn(prefs.getBoolean("AUTOLIGHT", true));
		VoiceAlarm.initInstance(this);
		// Both must be ready before the first page: loadPage builds its URL from MAIN_URL, and
		// page images use the ImagesCache singleton.
		WebAppLoader.init(WEBAPP_URL);
		ImagesCache.init(getCacheDir());

		mContainer = new FrameLayout(this);
		mProgress = new ProgressBar(this);
		// The spinner is the container's first child; pages are later inserted at index 0, below
		// it, so it stays on top until notifyWebPageReady hides it.
		mContainer.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		setContentView(mContainer);
		// the post-update notice and the location service post notifications: ask for them at start
		mPermissionManager = new PermissionManager(this);
		mPermissionManager.checkPushNotificationPermission();

		mLogin = prefs.getString("login", "");
		// The account request sends the versionCode twice and the installation UID, e.g.
		// "cmd=0&v=384&s=384:" followed by the UID.
		if (mLogin.length() == 0) {
			// No account on this device yet: the server hands one out.
			new MogoRoadSecureHttpLoader(this, REQ_ACCOUNT, MogoRoadDataFetcher.mSecureBaseUrl,
					"cmd=0&v=" + appUtils.getVersionCode() + "&s=" + appUtils.getVersionCode() + ":" + appUtils.getUID(), this);
		} else {
			login();
		}
	}

	@Override
	public void postProcess(int postType, Exception exception, String result, byte[] bytes) {
		// Other post types are ignored here.
		if (postType != REQ_ACCOUNT) {
			return;
		}
		// Without an account no login is possible, so an error, null or empty reply ends the
		// activity once the alert is confirmed.
		if (exception != null || result == null || result.length() == 0) {
			showAlertAndExit(getString(R.string.ERROR));
			return;
		}
		mLogin = result;
		// apply writes in the background; mLogin already holds the value, so login can go on at
		// once.
		PreferencesUtil.getPreferences(this).edit().putString("login", mLogin).apply();
		login();
	}

	@Override
	public void notifyLoadingStatus(int status) {
	}

	/**
	 * Logs in with mLogin, waits for the reply off the UI thread, then shows the home page.
	 */
	private void login() {
		// The fetcher is created once per process, while getInstance returns null, with this
		// activity as its callback; later starts reuse it.
		MogoRoadDataFetcher.initLogin(this, mLogin);
		if (MogoRoadDataFetcher.getInstance() == null) {
			MogoRoadDataFetcher.initInstance(this, this, PreferencesUtil.getPreferences(this));
		}
		final MogoRoadDataFetcher fetcher = MogoRoadDataFetcher.getInstance();
		fetcher.doLogin();
		new Thread() {
			public void run() {
				// Checks every 100 ms, with no other time limit, until the fetcher is logged in or
				// reports its maximum error count.
				while (!fetcher.isLogged() && !fetcher.maxErrorReached()) {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!fetcher.isLogged()) {
					// the fetcher has already shown its error and exits
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// EXPIRED is set before the home page loads, so the settings screen sees
						// it.
						EXPIRED = fetcher.isExpired();
						showView(HOME_PAGE, true);
						if (fetcher.mustShowFlashNews()) {
							fetcher.clearFlashNews();
							showDepechePage();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Shows the page called name: "down" on top of the current page (Back returns to it), "flat" in
	 * its place.
	 */
	public void showView(final String name, final boolean flat) {
		mProgress.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				final String data = loadPage(name);
				if (data == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The load ran off the UI thread, so the activity may be finishing by now;
						// no page is added then.
						if (isFinishing()) {
							return;
						}
						WebAppClient page = new WebAppClient(MogoRoadMain.this, name, data);
						// Example: with pages [home, A], a flat load of B gives [home, B] and
						// destroys A; a down load gives [home, A, B] with A hidden, and Back
						// brings A back.
						if (flat && !mPages.isEmpty()) {
							WebAppClient old = mPages.remove(mPages.size() - 1);
							mContainer.removeView(old);
							old.destroy();
						} else if (!mPages.isEmpty()) {
							mPages.get(mPages.size() - 1).setVisibility(View.GONE);
						}
						mPages.add(page);
						mContainer.addView(page, 0);
						page.showWebPage(true);
					}
				});
			}
		}.start();
	}

	/**
	 * Loads a page's data; null, after a message, when it cannot be had.
	 */
	private String loadPage(String name) {
		try {
			return WebAppLoader.loadPage(name, mLogin, AppLocale.getLang());
		} catch (Exception e) {
			// Failures include the IOException WebAppLoader throws when the reply has no
			// "</html>".
			if (LOG) Log.e(TAG, "MogoRoadMain.loadPage: " + name, e);
			// showMessage posts to the main handler, so it can be called from the loader thread.
			showMessage(getString(R.string.ERROR));
			return null;
		}
	}

	/**
	 * Called by a page's script, on the JavaBridge thread.
	 */
	public void reloadWebView(WebAppClient client, String pageName) {
		String data = loadPage(pageName);
		if (data != null) {
			client.reloadPage(this, pageName, data);
		}
	}

	public void notifyWebPageReady(String pageName) {
		// Only the visible page hides the spinner; readiness of a page beneath it has no effect.
		if (!mPages.isEmpty() && mPages.get(mPages.size() - 1).getPageName().equals(pageName)) {
			mProgress.setVisibility(View.GONE);
		}
	}

	public int getCurrentOrientationDeg() {
		// getRotation gives 0 to 3, so this yields 0, 90, 180 or 270 degrees; e.g. 1 gives 90.
		return getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hidden pages get the new angle too, so they are current when Back reveals them.
		for (WebAppClient page : mPages) {
			page.setOrientationChanged(String.valueOf(getCurrentOrientationDeg()));
		}
	}

	@Override
	public void onBackPressed() {
		// With one page left, the default Back finishes the activity.
		if (mPages.size() > 1) {
			WebAppClient old = mPages.remove(mPages.size() - 1);
			mContainer.removeView(old);
			old.destroy();
			WebAppClient page = mPages.get(mPages.size() - 1);
			page.setVisibility(View.VISIBLE);
			page.showWebPage(true);
		} else {
			super.onBackPressed();
		}
	}

	public void exitAndOpenUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		finish();
	}

	public void restartApp() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// NEW_TASK with CLEAR_TASK removes this task's activities, so the app starts over and
		// reads the changed language.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		finish();
		startActivity(intent);
	}

	public void switchPage(int page) {
		if (page == PAGE_MAP) {
			// the maps' onDestroy cleans VoiceAlarm's players: set them up again for each map
			VoiceAlarm.initInstance(this);
			// "ads" is true while AdDao reports no payment.
			startActivity(new Intent(this, MogoRoadMapActivity.class).putExtra("ads", !new AdDao(this).hasPaid()));
		}
	}

	public void viewItinerary() {
		startActivity(new Intent(this, GeoSearchActivity.class).putExtra("ads", !new AdDao(this).hasPaid()));
	}

	public void viewMoreApps() {
		startActivityForResult(new Intent(this, OthersApps.class), REQ_MOREAPPS);
	}

	public void showDepechePage() {
		startActivity(new Intent(this, ListNewsActivity.class));
	}

	public void showPrefsPage() {
		startActivityForResult(new Intent(this, PreferencesActivity.class), REQ_PREFS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; REQ_MOREAPPS expects a "url" extra, which is opened
		// before this activity finishes.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQ_MOREAPPS && data != null) {
			exitAndOpenUrl(data.getStringExtra("url"));
		} else if (requestCode == REQ_PREFS) {
			// the language changed
			restartApp();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mPermissionManager.handlePermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		// The helper is told of the pause before super.onPause runs.
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		for (WebAppClient page : mPages) {
			page.destroy();
		}
		mPages.clear();
		// Pages are destroyed in every case, but the fetcher's data and lock are released only
		// when the activity is finishing.
		if (isFinishing()) {
			MogoRoadDataFetcher.clean();
			MogoRoadDataFetcher.releaseLock();
		}
		super.onDestroy();
	}
}
