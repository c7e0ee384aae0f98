/*
 * Drives the overview map screen. openMap logs in through the main screen, follows the home page's
 * map link, builds MogoRoadMapActivity from the started intent and waits for the shared event
 * list. Positions are simulated through the LocationManager and given half a second of looper time
 * each. Tests then check scrolling, road type, speed colour and limit, warning sounds, menu
 * actions, brightness and the filter. Playback is observed through every MediaPlayer the app
 * creates, which a creation listener, set before each test, collects in PLAYERS.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.mogoroad.gmap.GoogleMapActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/** Every player the app made in this class's tests (the speed warning keeps one for the process). */
	private static final List<MediaPlayer> PLAYERS = new ArrayList<>();

	/**
	 * Set by openMap; close uses it without a check, so every test opens the map first.
	 */
	private ActivityController<MogoRoadMain> mMain;
	/**
	 * Null until openMap builds the map screen.
	 */
	private ActivityController<MogoRoadMapActivity> mMap;

	@BeforeClass
	public static void startServer() throws Exception {
		ReplacementServer.start();
	}

	/** The platform's player knows no sound by itself: each of the app's sounds lasts 10 s. */
	@Before
	public void sounds() {
		// Every source is given a 10000 ms length and a preparation delay of 0, so the app's
		// sounds can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Players are only ever added, so the list keeps those of earlier tests too, and playing()
		// looks at all of them.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
	}

	@After
	public void close() {
		if (mMap != null) {
			// Pause, stop and destroy, in lifecycle order.
			mMap.pause().stop().destroy();
		}
		// The main screen is finished before its lifecycle is ended.
		mMain.get().finish();
		mMain.pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds, at most 20 s. */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the looper clock 100 ms, so delayed messages run, and sleeps 100 ms so
		// that background threads can progress.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Returns the final check instead of throwing, so callers wrap it in assertTrue.
		return condition.getAsBoolean();
	}

	private static boolean playing(int sound) {
		// A sound counts as playing when any recorded player was made from that resource and is
		// playing now.
		return PLAYERS.stream().anyMatch(p -> shadowOf(p).getSourceResId() == sound && p.isPlaying());
	}

	/** Opens the overview map from the home page's link, as the app does, and waits for its events. */
	private MogoRoadMapActivity openMap() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mMain = Robolectric.buildActivity(MogoRoadMain.class).setup();
		WebAppClient home = StartTest.waitForPage(mMain.get());
		// The home page's map link; the started intent is then checked to be for
		// MogoRoadMapActivity.
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "mogo:native:mroad");
		Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
		assertEquals(MogoRoadMapActivity.class.getName(), intent.getComponent().getClassName());
		mMap = Robolectric.buildActivity(MogoRoadMapActivity.class, intent).setup();
		// Fails the test if the fetcher singleton holds no events once the wait is over.
		assertTrue(waitFor(() -> MogoRoadDataFetcher.getInstance().getInfosMap().size() > 0));
		return mMap.get();
	}

	/** A location fix from provider at lat/lon, heading bearing; kmh < 0: without speed. */
	private static void fix(String provider, double lat, double lon, float bearing, float kmh) throws InterruptedException {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// GPS positions get 5 m accuracy and all others 500 m.
		l.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 5 : 500);
		l.setBearing(bearing);
		// A negative kmh leaves the speed unset; otherwise it is stored in m/s, so 100 km/h
		// becomes about 27.8.
		if (kmh >= 0) {
			l.setSpeed(kmh / 3.6f);
		}
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		// the app reads the fixes every 250 ms
		for (int i = 0; i < 5; i++) {
			// Five rounds of 100 ms cover two of the 250 ms reading periods.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** Waits for the map to start a screen of that class, skipping the others it starts. */
	private static Intent started(MogoRoadMapActivity map, Class<?> screen) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Drains started intents in order until one matches the class. Non-matching intents
			// are dropped for good, and any queued after the match stay queued.
			for (Intent i; found[0] == null && (i = shadowOf(map).getNextStartedActivity()) != null;) {
				// An intent without a component, such as an implicit one, is skipped.
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Returns the container that holds the event with that id, not the event itself; null means
	 * that the event is not on the map.
	 */
	private static MapInfoContainer event(long id) {
		for (MapInfoContainer c : MogoRoadDataFetcher.getInstance().getInfosMap()) {
			for (MapInfo info : c.getList()) {
				if (info.getID() == id) {
					return c;
				}
			}
		}
		return null;
	}

	@Test
	public void eventsShowAtTheirPlacesATapListsThemAndASecondZoomInOpensTheGoogleMapAtTheViewedSpot() throws Exception {
		MogoRoadMapActivity map = openMap();
		MapScrollView scroll = map.findViewById(R.id.mapScroll);
		// the server's seven events, the newest (1003, Wallisellen) ringed
		assertEquals(7, MogoRoadDataFetcher.getInstance().getInfosMap().size());
		MapInfoContainer newest = event(1003);
		assertTrue(newest.isMostRecent());
		// Child 2 of the scroll view is expected to be the ring around the newest event.
		View ring = scroll.getChildAt(2);
		assertTrue(waitFor(() -> ring.getVisibility() == View.VISIBLE));
		// Margin = x + 8 - 10; an event at x = 300 would give 298.
		assertEquals(newest.getXpos() + 8 - 10, ((FrameLayout.LayoutParams) ring.getLayoutParams()).leftMargin);

		// my position in Lausanne: the map centres on it
		int scrollX = scroll.getScrollX();
		fix(LocationManager.GPS_PROVIDER, 46.5197, 6.6323, 0, -1);
		assertTrue(waitFor(() -> scroll.getScrollX() != scrollX));
		// Drains the intents started so far, so that started() later sees only those caused by the
		// tap.
		while (shadowOf(map).getNextStartedActivity() != null) {
		}

		// tap the queue near Rolle
		MapInfoContainer queue = event(1001);
		// View coordinates of the event: its map position plus 8, minus the scroll offset on each
		// axis.
		int x = queue.getXpos() + 8 - scroll.getScrollX(), y = queue.getYpos() + 8 - scroll.getScrollY();
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Intent info = started(map, InfoMapTxtActivity.class);
		assertEquals("1001", info.getStringExtra("eveid"));
		assertTrue(info.getStringExtra("txt").contains("Stau 3 km"));

		// the second zoom-in opens the Google map at the viewed spot
		ZoomControls zoom = map.findViewById(R.id.map_ZoomControls);
		// Child 1 of the ZoomControls is zoom-in; the second press comes after one second of
		// looper time.
		zoom.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		zoom.getChildAt(1).performClick();
		Intent google = started(map, GoogleMapActivity.class);
		assertTrue(google.getBooleanExtra("ads", false));
		// geoinit is "lat|lon"; both must lie within 0.01 degree of the Lausanne position given
		// earlier.
		String[] at = google.getStringExtra("geoinit").split("\\|");
		assertEquals(46.5197, Double.parseDouble(at[0]), 0.01);
		assertEquals(6.6323, Double.parseDouble(at[1]), 0.01);
		// Handing over to the Google map finishes the overview map.
		assertTrue(map.isFinishing());
	}

	@Test
	public void speedRoadTypeAndLimitSignFollowTheFixesAndTheSpeedPoints() throws Exception {
		MogoRoadMapActivity map = openMap();
		ImageView roadType = map.findViewById(R.id.IMVRoadType);
		TextView kmh = map.findViewById(R.id.TextViewKMH);
		// on the A1 near Morges: no speed point, the reverse geocoding tells the motorway
		for (int i = 0; i < 30 && (roadType.getDrawable() == null || shadowOf(roadType.getDrawable()).getCreatedFromResId() != R.drawable.highway); i++) {
			fix(LocationManager.GPS_PROVIDER, 46.5200, 6.5150, 245, 100);
		}
		assertEquals(R.drawable.highway, shadowOf(roadType.getDrawable()).getCreatedFromResId());
		assertEquals("100", kmh.getText().toString());
		assertEquals(STCore.SPEED_COL_GPS, kmh.getCurrentTextColor());

		// on the road marker in Lausanne (50 km/h), a little too fast
		fix(LocationManager.GPS_PROVIDER, 46.5160, 6.6250, 90, 53);
		fix(LocationManager.GPS_PROVIDER, 46.5160, 6.6251, 90, 54);
		assertTrue(waitFor(() -> kmh.getText().toString().equals("54") && kmh.getCurrentTextColor() == STCore.SPEED_COL_WARNING));
		assertEquals(R.drawable.road, shadowOf(roadType.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, map.findViewById(R.id.speedview).getVisibility());
		assertEquals(50, SpeedWarningLogic.getInstance().getCurSpeedLimit());

		// back near Morges, 8 km from that marker: its limit no longer holds
		fix(LocationManager.GPS_PROVIDER, 46.5200, 6.5150, 245, 100);
		assertTrue(waitFor(() -> SpeedWarningLogic.getInstance().getCurSpeedLimit() == 0));
	}

	@Test
	public void zoomingOutAfterAPanKeepsTheViewedSpot() throws Exception {
		MogoRoadMapActivity map = openMap();
		MapScrollView scroll = map.findViewById(R.id.mapScroll);
		ZoomControls zoom = map.findViewById(R.id.map_ZoomControls);
		zoom.getChildAt(1).performClick();
		// Zooms in once, then drags 90 px left and 60 px up; zooming out must keep the centre
		// within 0.01 degree.
		int x = map.getScreenWidth() / 2, y = map.getScreenHeight() / 2;
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 90, y - 60, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 90, y - 60, 0));
		// getCenterViewGeoPos returns the view centre as "lat|lon".
		String[] zoomed = scroll.getCenterViewGeoPos().split("\\|");
		zoom.getChildAt(0).performClick();
		String[] unzoomed = scroll.getCenterViewGeoPos().split("\\|");
		assertEquals(Double.parseDouble(zoomed[0]), Double.parseDouble(unzoomed[0]), 0.01);
		assertEquals(Double.parseDouble(zoomed[1]), Double.parseDouble(unzoomed[1]), 0.01);
	}

	@Test
	public void warningSoundPlaysWhenApproachingAWarningPointTooFast() throws Exception {
		MogoRoadMapActivity map = openMap();
		// the 30 km/h warning point in Lausanne, approached from the south-west (heading 45)
		fix(LocationManager.GPS_PROVIDER, 46.52205, 6.63862, 45, 25);
		fix(LocationManager.GPS_PROVIDER, 46.52224, 6.63890, 45, 25);
		assertTrue(waitFor(() -> SpeedWarningLogic.getInstance().getCurSpeedLimit() == 30));
		assertFalse(playing(R.raw.rf2));
		// At 45 km/h, 15 over the limit, the rf2 warning must start.
		fix(LocationManager.GPS_PROVIDER, 46.52250, 6.63927, 45, 45);
		assertTrue(waitFor(() -> playing(R.raw.rf2)));
	}

	@Test
	public void filterHidesTheRoadWorks() throws Exception {
		MogoRoadMapActivity map = openMap();
		map.findViewById(R.id.map_filter_info).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// One click unchecks the road-works box before the dialog is confirmed.
		dialog.findViewById(R.id.checkBoxTravaux).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored filter is expected to be exactly this eleven-character value.
		assertEquals("10111011111", PreferencesUtil.getPreferences(map).getString("FILTERMAP", ""));
		// Confirming the filter also leaves the speed alarm setting true.
		assertTrue(PreferencesUtil.getPreferences(map).getBoolean("SPEED_ALARM", false));
		// the road works in Lausanne go, the motorway works near Stans stay
		assertNull(event(1002));
		assertNotNull(event(1005));
	}

	@Test
	public void gpsSoundMenuSoundOffAndOnSummaryAndBrightness() throws Exception {
		MogoRoadMapActivity map = openMap();
		// a network position first, then GPS: the GPS sound plays
		fix(LocationManager.NETWORK_PROVIDER, 46.5197, 6.6323, 0, -1);
		fix(LocationManager.GPS_PROVIDER, 46.5197, 6.6323, 0, -1);
		assertTrue(waitFor(() -> playing(R.raw.gps)));

		// Menu item 4 mutes the voice alarm and item 3 unmutes it; each shows its own toast.
		shadowOf(map).clickMenuItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(VoiceAlarm.getInstance().isMute());
		assertEquals(map.getString(R.string.SOUND_OFF), ShadowToast.getTextOfLatestToast());
		shadowOf(map).clickMenuItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(VoiceAlarm.getInstance().isMute());
		assertEquals(map.getString(R.string.SOUND_ON), ShadowToast.getTextOfLatestToast());

		// the summary lists the road works 2.4 km away
		while (shadowOf(map).getNextStartedActivity() != null) {
		}
		// Item 5 is expected to start InfoMapTxtActivity for road works 1002 with ALERT false.
		shadowOf(map).clickMenuItem(5);
		Intent summary = started(map, InfoMapTxtActivity.class);
		assertEquals("1002", summary.getStringExtra("eveid"));
		assertFalse(summary.getBooleanExtra("ALERT", true));

		shadowOf(map).clickMenuItem(6);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(45);
		assertEquals(0.45f, map.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals("45%", ((TextView) dialog.findViewById(R.id.pct)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.45f, PreferencesUtil.getPreferences(map).getFloat("BRIGHTNESS", -1f), 0.001f);
	}
}
