/*
 * Drives the settings, news list, other-apps page, language list, disclosure and development
 * screens under Robolectric, with the replacement server started once for the class. The tests
 * reach screens the way the user does: home builds the main screen, follow hands a "mogo:native:"
 * link to the home page's web view client, and the intent that starts is then built into the next
 * activity. Results go back to the caller through receiveResult with the child's result code and
 * intent, as Android does. Many steps idle the main looper first, because dialogs and fragments
 * only appear after posted work runs.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.PreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.server.ReplacementServer;

/** Settings, news, other apps, language list and disclosure, reached as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once, before any test, because several steps here read pages from it through
		// NetworkUtil.
		ReplacementServer.start();
	}

	private static MogoRoadMain home() {
		// setup runs create, start and resume, so the home page begins loading at once.
		return Robolectric.buildActivity(MogoRoadMain.class).setup().get();
	}

	/** Follows a link of the home page, once it shows. */
	private static void follow(MogoRoadMain main, String url) throws InterruptedException {
		// waitForPage returns only once the page is shown, and calling shouldOverrideUrlLoading
		// directly stands for the user's tap on the link.
		WebAppClient page = StartTest.waitForPage(main);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	private static PreferenceFragmentCompat settings(PreferencesActivity prefs) {
		// The preferences fragment is added by posted work, so without this idle the fragment list
		// can be empty and get(0) throws.
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragmentCompat) prefs.getSupportFragmentManager().getFragments().get(0);
	}

	@Test
	public void settingsChangeScreenLightAndLanguageAndMainRestartsInIt() throws Exception {
		MogoRoadMain main = home();
		follow(main, "mogo:native:settings");
		// The settings screen is started for a result, and its intent is kept so the result can be
		// fed back to main with the same request.
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, open.intent).setup().get();
		PreferenceFragmentCompat screen = settings(prefs);
		// the account is expired: the reduced screen, without the sounds
		assertNull(screen.findPreference("SOUNDS"));
		// The AUTOLIGHT click is checked below: once the screen is left, ScreenWake.alwayOnScreen
		// returns false.
		screen.findPreference("AUTOLIGHT").performClick();
		screen.findPreference("APP_LANG").performClick();
		// The idle shows the language dialog, so getLatestDialog returns it and not an older one.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // Français
		shadowOf(Looper.getMainLooper()).idle();
		// The back key finishes the settings screen with RESULT_OK, which is asserted next.
		prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ScreenWake.alwayOnScreen());
		assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());

		// With the result handed back, main finishes and starts the splash screen, and that is how
		// the app restarts in the new language.
		shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
		assertTrue(main.isFinishing());
		assertEquals(SplashscreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A fresh main screen picks up the stored language, "fr", from item 2 chosen above.
		Activity restarted = Robolectric.buildActivity(MogoRoadMain.class).create().get();
		assertEquals("fr", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void seekBarOpensOnTheStoredValueAndStoresMinPlusProgress() {
		// When not expired, the full screen is shown, and it has the SOUNDS entry that the first
		// test finds missing.
		MogoRoadMain.EXPIRED = false;
		SharedPreferences sp = PreferencesUtil.getPreferences(RuntimeEnvironment.getApplication());
		// The stored 50 must appear unchanged in the dialog's text.
		sp.edit().putInt("VOLUME_ALERT", 50).commit();
		PreferenceFragmentCompat screen = settings(Robolectric.buildActivity(PreferencesActivity.class).setup().get());
		screen.findPreference("SOUNDS").performClick();
		screen.findPreference("VOLUME_ALERT").performClick(); // "10|100|100"
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = dialog.findViewById(R.id.seekbar);
		assertEquals("50", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		bar.setProgress(20);
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Worked example: progress 20 plus the minimum 10 stores 30.
		assertEquals(30, sp.getInt("VOLUME_ALERT", 0));
	}

	@Test
	public void newsOfTheLoginReplyAreListedAndOneOpens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The fetcher is built without a screen, and its postProcess is given login replies
		// directly, with no server call.
		MogoRoadDataFetcher fetcher = MogoRoadDataFetcher.getNewInstance(app, null, PreferencesUtil.getPreferences(app));
		String text = "Voice announcements now name the road and tell the distance to the event.";
		// the first news has an empty text
		fetcher.postProcess(1, null, System.currentTimeMillis() + "$nm:56$11.06.2024$$", null);
		// Each reply is the current time followed by $-separated fields, including the date and
		// the text that the list shows.
		fetcher.postProcess(1, null, System.currentTimeMillis() + "$nm:57$12.06.2024$" + text + "$", null);
		fetcher.postProcess(1, null, System.currentTimeMillis() + "$nm:58$13.06.2024$Short$", null);

		MogoRoadMain main = home();
		follow(main, "mogo:native:depech");
		ListNewsActivity news = Robolectric.buildActivity(ListNewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = news.getListView();
		// The list holds all three news items, including the one with empty text.
		assertEquals(3, list.getAdapter().getCount());
		// The list runs in reverse order of arrival, so the first news fed in, dated 11.06.2024,
		// is at position 2.
		assertEquals("11.06.2024", ((TextView) ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(0)).getText().toString());
		ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
		assertEquals("12.06.2024", ((TextView) row.getChildAt(0)).getText().toString());
		// Text longer than 50 characters appears as its first 50 characters followed by "...".
		assertEquals(text.substring(0, 50) + "...", ((TextView) row.getChildAt(1)).getText().toString());
		shadowOf(list).performItemClick(1);
		Activity item = Robolectric.buildActivity(SimpleTextActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
		assertEquals("12.06.2024", ((TextView) item.findViewById(R.id.TitleViewText)).getText().toString());
		// The item screen shows the full text, not the preview, and the text is compared after
		// trimming.
		assertEquals(text, ((TextView) item.findViewById(R.id.TextViewText)).getText().toString().trim());
	}

	@Test
	public void otherAppsPageMailsAndItsExternalLinkIsOpenedByMain() throws Exception {
		MogoRoadMain main = home();
		follow(main, "mogo:native:moreapps");
		// Kept for later, because the result of an external link makes main open that link.
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		OthersApps others = Robolectric.buildActivity(OthersApps.class, open.intent).setup().get();
		WebView web = others.findViewById(R.id.webview);
		// The page is read again from the URL the web view loaded, to check that it carries the
		// mail link.
		String page = new String(NetworkUtil.getInputStreamForUrl(shadowOf(web).getLastLoadedUrl()).readAllBytes(), "UTF-8");
		assertTrue(page.contains("mogo:mail:info@roadinfo.example:Road info:Hello"));
		WebViewClient links = shadowOf(web).getWebViewClient();

		// A "mogo:down:" link opens the screen that lists all apps.
		links.shouldOverrideUrlLoading(web, "mogo:down:p0=android-moreapps");
		Activity all = Robolectric.buildActivity(ListApps.class, shadowOf(others).getNextStartedActivity()).setup().get();
		String allUrl = shadowOf((WebView) all.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(new String(NetworkUtil.getInputStreamForUrl(allUrl).readAllBytes(), "UTF-8").contains("mogo:extlink:"));

		links.shouldOverrideUrlLoading(web, "mogo:share:");
		// The share intent arrives inside the started intent's EXTRA_INTENT.
		Intent share = shadowOf(others).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(others.getString(R.string.share_app)));

		// a mail app takes text to send
		ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
		ShadowPackageManager pm = shadowOf(others.getPackageManager());
		// Without an activity that takes ACTION_SEND with text/plain, the resolveActivity check
		// below would find no mail app.
		pm.addActivityIfNotPresent(mailApp);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		pm.addIntentFilterForActivity(mailApp, send);
		links.shouldOverrideUrlLoading(web, "mogo:mail:info@roadinfo.example:Road info:Hello");
		Intent mail = shadowOf(others).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject comes from the mail link itself.
		assertEquals("Road info", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(mailApp, others.getPackageManager().resolveActivity(mail, 0).getComponentInfo().getComponentName());

		links.shouldOverrideUrlLoading(web, "mogo:extlink:https://www.roadinfo.example/apps/parking");
		// An external link finishes the screen with a result, and main, given that result, starts
		// ACTION_VIEW on the URL and finishes itself.
		assertTrue(others.isFinishing());
		shadowOf(main).receiveResult(open.intent, shadowOf(others).getResultCode(), shadowOf(others).getResultIntent());
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.roadinfo.example/apps/parking", view.getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void languageListAndDisclosureOpenByIntentAndReturnTheirResults() {
		Context app = RuntimeEnvironment.getApplication();
		Intent pick = new Intent(app, ListLang.class);
		Intent accept = new Intent(app, DisclosureActivity.class);
		// both are declared
		assertNotNull(app.getPackageManager().resolveActivity(pick, 0));
		assertNotNull(app.getPackageManager().resolveActivity(accept, 0));
		Activity lang = Robolectric.buildActivity(ListLang.class, pick).setup().get();
		// Item 3 of the list is returned as "it" in the lang extra.
		shadowOf(((ListLang) lang).getListView()).performItemClick(3);
		assertEquals(Activity.RESULT_OK, shadowOf(lang).getResultCode());
		assertEquals("it", shadowOf(lang).getResultIntent().getStringExtra("lang"));

		Activity disclosure = Robolectric.buildActivity(DisclosureActivity.class, accept).setup().get();
		// The result stays RESULT_CANCELED until OK is tapped.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(disclosure).getResultCode());
		disclosure.findViewById(R.id.button_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(disclosure).getResultCode());
		// Tapping OK also stores that the disclosure was viewed.
		assertTrue(PreferencesUtil.getPreferences(app).getBoolean("privacy_disclosure_viewed", false));
	}

	@Test
	public void developmentScreenShowsAPoiWhoseButtonsOpenItsLinkAndClose() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent open = new Intent(app, SpikeActivity.class);
		assertNotNull(app.getPackageManager().resolveActivity(open, 0));
		Activity spike = Robolectric.buildActivity(SpikeActivity.class, open).setup().get();
		TextView title = spike.findViewById(R.id.title);
		// The title is filled in later, so this polls up to 200 times 50 ms, about 10 s, idling
		// the main looper each round.
		for (int i = 0; i < 200 && title.length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("F\u00eate du lac", title.getText().toString());
		// The buttons are the root's second child: index 0 closes and index 1 visits.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) spike.findViewById(R.id.root)).getChildAt(1);
		buttons.getChildAt(1).performClick(); // visit
		// The visit button starts a view of the point of interest's link and finishes the screen.
		assertEquals("https://example.org/fete", shadowOf(spike).getNextStartedActivity().getDataString());
		assertTrue(spike.isFinishing());

		// A second instance is needed because the first has already finished.
		Activity again = Robolectric.buildActivity(SpikeActivity.class, open).setup().get();
		((ViewGroup) ((ViewGroup) again.findViewById(R.id.root)).getChildAt(1)).getChildAt(0).performClick(); // close
		assertTrue(again.isFinishing());
	}
}
