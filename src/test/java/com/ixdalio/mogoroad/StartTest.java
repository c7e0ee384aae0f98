/*
 * Drives the app through Robolectric against ReplacementServer, which is started once before this
 * class's tests. The splash screen must hand over to MogoRoadMain, which logs in, stores the
 * account and loads a home page into a WebAppClient. That page's link handler must open inner
 * pages and native screens. waitForPage is the shared poll that these tests and WidgetTest use to
 * wait for the home page, and newStart clears static singletons between starts.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.mogoroad.repository.EventRepository;
import com.ixdalio.mogoroad.repository.PoiRepository;
import com.ixdalio.mogoroad.repository.StaticMapRepository;
import com.ixdalio.mogoroad.repository.UserRepository;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ReplacementServer.start();
	}

	/**
	 * A new start of the app for the next test: Robolectric keeps the statics of earlier tests
	 * (fetcher, AppUtils, the repositories' caches), but not their preferences, files or account.
	 */
	static void newStart() {
		MogoRoadDataFetcher.clean();
		// Each listed class must declare a static field named instance, or ReflectionHelpers
		// fails. Setting it to null leaves no cached singleton for the next start.
		for (Class<?> c : new Class<?>[] {AppUtils.class, UserRepository.class, PoiRepository.class, EventRepository.class, StaticMapRepository.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
	}

	/** Waits, running the main looper, until the main screen shows a page; returns it. */
	static WebAppClient waitForPage(Activity main) throws InterruptedException {
		// The activity's content view holds one layout, and only its direct children are searched,
		// so a WebAppClient nested deeper is never found.
		ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// Up to 400 rounds with 50 ms sleeps, about 20 seconds, give the login and page load on
		// other threads time to finish. Idling the main looper each round runs what they post
		// back. The method returns null on timeout, which callers assert against.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int c = 0; c < root.getChildCount(); c++) {
				// A page counts as shown only once loadDataWithBaseURL has been called on it, not
				// as soon as the view exists.
				if (root.getChildAt(c) instanceof WebAppClient
						&& shadowOf((WebAppClient) root.getChildAt(c)).getLastLoadDataWithBaseURL() != null) {
					return (WebAppClient) root.getChildAt(c);
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void splashHandsOverToMainWhichLogsInAndShowsTheHomePage() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets the splash run its posted hand-over. The recorded intent is then reused to
		// build the main activity, so it starts exactly as the splash asked.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MogoRoadMain.class.getName(), next.getComponent().getClassName());

		MogoRoadMain main = Robolectric.buildActivity(MogoRoadMain.class, next).setup().get();
		WebAppClient home = waitForPage(main);
		assertNotNull(home);
		String html = shadowOf(home).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("mogo:native:mroad"));
		assertTrue(html.contains("sid="));
		// The stored account identifier is checked by length only: it must be 30 characters.
		assertEquals(30, PreferencesUtil.getPreferences(main).getString("login", "").length());
		// the account's validity lies in the past
		assertTrue(MogoRoadMain.EXPIRED);
	}

	@Test
	public void linksOpenPagesAndNativeScreensAndBackReturnsHome() throws Exception {
		MogoRoadMain main = Robolectric.buildActivity(MogoRoadMain.class).setup().get();
		WebAppClient home = waitForPage(main);
		// Links are fed to this client directly, as the WebView would on a tap.
		WebViewClient links = shadowOf(home).getWebViewClient();

		links.shouldOverrideUrlLoading(home, "mogo:down:info");
		// Opening an inner page hides the home view once that page is ready, so the loop polls its
		// visibility within the same 20-second bound. Back then shows home again at once, with no
		// idling.
		for (int i = 0; i < 400 && home.getVisibility() == View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(View.GONE, home.getVisibility());
		main.onBackPressed();
		assertEquals(View.VISIBLE, home.getVisibility());

		links.shouldOverrideUrlLoading(home, "mogo:native:settings");
		// getNextStartedActivity removes the intent it returns, so each check sees only the screen
		// started by the link just before it.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		links.shouldOverrideUrlLoading(home, "mogo:native:depech");
		assertEquals(ListNewsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		links.shouldOverrideUrlLoading(home, "mogo:native:moreapps");
		assertEquals(OthersApps.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
