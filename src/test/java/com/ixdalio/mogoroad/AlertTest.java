package com.ixdalio.mogoroad;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.mogoroad.gmap.GoogleMapActivity;

import stubs.server.ReplacementServer;

/** Alerts, the info popup and the summary, on the overview map with the replacement server's events. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	private static final String LAUSANNE_WORKS = "Baustelle, Verkehr wechselseitig", ROLLE_QUEUE = "Stau 3 km zwischen Morges und Rolle",
			MARTIGNY_RADAR = "Radar, 100 km/h";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final DataSource mBeep = DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + R.raw.alert);
	/** Sounds played to their end, in order; a file's sound is named by the file's content. */
	private final List<DataSource> mPlayed = new ArrayList<>();
	private final List<ActivityController<InfoMapTxtActivity>> mPopups = new ArrayList<>();
	private ActivityController<MogoRoadMain> mMain;
	private ActivityController<MogoRoadMapActivity> mMap;

	@BeforeClass
	public static void startServer() throws Exception {
		ReplacementServer.start();
	}

	/** The app's process-wide state as at a start, before and after each test. */
	private static void freshProcess() {
		ReflectionHelpers.setStaticField(STCore.class, "mShowSummary", 0);
		ReflectionHelpers.setStaticField(SpeedWarningLogic.class, "mInstance", null);
		ReflectionHelpers.setStaticField(SpeedWarningLogic.class, "mPlayer", null);
		STCore.clearAll();
	}

	@Before
	public void freshStart() {
		freshProcess();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return new String(new FileInputStream(fd).readAllBytes(), ISO_8859_1);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> player.setOnCompletionListener(p -> mPlayed.add(shadow.getDataSource())));
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void closeAll() {
		// an alert still sounding ends with its test
		VoiceAlarm.getInstance().stopVoice();
		while (!mPopups.isEmpty()) {
			close(mPopups.get(0).get());
		}
		if (!mMap.get().isDestroyed()) {
			mMap.pause().stop().destroy();
		}
		mMain.pause().stop().destroy();
		freshProcess();
	}

	/** Opens the overview map as the home page's link does. */
	private void openMap() throws Exception {
		mMain = Robolectric.buildActivity(MogoRoadMain.class).setup();
		WebAppClient home = StartTest.waitForPage(mMain.get());
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "mogo:native:mroad");
		mMap = Robolectric.buildActivity(MogoRoadMapActivity.class, started(MogoRoadMapActivity.class.getName(), 0)).setup();
	}

	/** Opens the info popup the map started, over the map. */
	private InfoMapTxtActivity popup(Intent intent) {
		mMap.pause();
		ActivityController<InfoMapTxtActivity> popup = Robolectric.buildActivity(InfoMapTxtActivity.class, intent).setup();
		mPopups.add(popup);
		return popup.get();
	}

	/** Closes an info popup, back to the map. */
	private void close(InfoMapTxtActivity info) {
		for (ActivityController<InfoMapTxtActivity> popup : mPopups) {
			if (popup.get() == info) {
				popup.pause();
				mMap.resume();
				popup.stop().destroy();
				mPopups.remove(popup);
				return;
			}
		}
	}

	/**
	 * Sends GPS fixes at lat/lon (heading bearing, 90 km/h) for millis or until the map opens the
	 * info popup; returns its intent, or null.
	 */
	private Intent drive(double lat, double lon, float bearing, long millis) throws InterruptedException {
		LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setAccuracy(5);
			fix.setBearing(bearing);
			fix.setSpeed(25);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).simulateLocation(fix);
			Intent info = started(InfoMapTxtActivity.class.getName(), 200);
			if (info != null) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Lets the threads and the main looper (sounds included) run for at most millis, until an
	 * activity is started whose class name or action is what; returns its intent, or null.
	 */
	private Intent started(String what, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null;) {
				if (what.equals(next.getAction()) || next.getComponent() != null && what.equals(next.getComponent().getClassName())) {
					return next;
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The voice clip last downloaded, as MediaPlayer names it. */
	private DataSource clip() throws IOException {
		return DataSource.toDataSource(new String(Files.readAllBytes(new File(mApp.getCacheDir(), "audio.mp3").toPath()), ISO_8859_1));
	}

	private static String text(Intent intent) {
		return intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void enteringAnEventsRadiusOpensTheAlertThenBeepsAndPlaysTheDownloadedVoiceTwice() throws Exception {
		PreferencesUtil.getPreferences(mApp).edit().putBoolean("PREF_SUMMARY", false).commit();
		openMap();
		// 1.5 km from the works, whose radius is 1 km, then 300 m
		assertNull(drive(46.5545, 6.6320, 0, 2000));
		Intent alert = drive(46.5437, 6.6320, 180, 5000);
		assertTrue(alert.getBooleanExtra("ALERT", false));
		assertEquals("1002", alert.getStringExtra("eveid"));
		InfoMapTxtActivity info = popup(alert);
		assertTrue(((TextView) info.findViewById(R.id.info_map_txt)).getText().toString().contains(LAUSANNE_WORKS));

		for (int i = 0; i < 300 && !info.isFinishing(); i++) {
			started("", 0);
		}
		// the clip is the server's WAV, unzipped
		DataSource clip = clip();
		assertEquals("RIFF", new String(Files.readAllBytes(new File(mApp.getCacheDir(), "audio.mp3").toPath()), 0, 4, ISO_8859_1));
		assertEquals(List.of(mBeep, mBeep, clip, clip), mPlayed.stream().filter(s -> s.equals(mBeep) || s.equals(clip)).toList());
		// the alert closes once the voice has been played
		assertTrue(info.isFinishing());
	}

	/** Network fixes only for over a minute: GPS mode is off, and the fix sound plays again when GPS is back. */
	@Test
	public void theFixSoundPlaysAgainWhenGpsIsBackAfterAMinute() throws Exception {
		DataSource fixSound = DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + R.raw.gps);
		PreferencesUtil.getPreferences(mApp).edit().putBoolean("PREF_SUMMARY", false).commit();
		openMap();
		drive(46.5545, 6.6320, 0, 2000);
		for (int i = 0; i < 100 && !mPlayed.contains(fixSound); i++) {
			started("", 50);
		}
		assertEquals(1, mPlayed.stream().filter(fixSound::equals).count());
		// the last GPS fix, as the app's clocks see it, 64 s ago
		long gpsFix = System.currentTimeMillis() - 64000;
		ReflectionHelpers.setField(ReflectionHelpers.getField(mMap.get(), "mSTCore"), "m_gpsResponseValidTime", gpsFix);
		ReflectionHelpers.setField(SwissTrafficApplication.getInstance().getCarLocationProvider(), "mLastGpsTime", gpsFix);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(46.5600);
		network.setLongitude(6.6400);
		network.setAccuracy(500);
		network.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(network);
		TextView speed = mMap.get().findViewById(R.id.TextViewKMH);
		for (int i = 0; i < 40 && speed.getCurrentTextColor() != STCore.SPEED_COL_NOGPS; i++) {
			started("", 50);
		}
		assertEquals(STCore.SPEED_COL_NOGPS, speed.getCurrentTextColor());
		drive(46.5545, 6.6320, 0, 2000);
		for (int i = 0; i < 100 && mPlayed.stream().filter(fixSound::equals).count() < 2; i++) {
			started("", 50);
		}
		assertEquals(2, mPlayed.stream().filter(fixSound::equals).count());
	}

	@Test
	public void afterTheHandOverToTheGoogleMapAlertsStillBeep() throws Exception {
		openMap();
		for (int i = 0; i < 100 && !MogoRoadDataFetcher.getInstance().isDataLoaded(); i++) {
			started("", 50);
		}
		ZoomControls zoom = mMap.get().findViewById(R.id.map_ZoomControls);
		zoom.getChildAt(1).performClick();
		started("", 500);
		zoom.getChildAt(1).performClick();
		assertTrue(started(GoogleMapActivity.class.getName(), 1000) != null);
		// the overview map goes; the Google map's core alerts through the same VoiceAlarm
		mMap.pause().stop().destroy();
		VoiceAlarm.getInstance().playVoiceAlert(0, "1002", null);
		for (int i = 0; i < 100 && !mPlayed.contains(mBeep); i++) {
			started("", 50);
		}
		assertTrue(mPlayed.contains(mBeep));
	}

	@Test
	public void aTappedEventShowsItsPopupWhichSharesItsLinkReplaysTheVoiceAndCallsTheTrafficLine() throws Exception {
		openMap();
		MapInfoContainer works = null;
		for (int i = 0; i < 100 && works == null; i++) {
			started("", 50);
			for (MapInfoContainer spot : MogoRoadDataFetcher.getInstance().getInfosMap()) {
				works = spot.getFirst().getID() == 1002 ? spot : works;
			}
		}
		MapScrollView map = mMap.get().findViewById(R.id.mapScroll);
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, works.getXpos() + 12 - map.getScrollX(), works.getYpos() + 12 - map.getScrollY(), 0));
		Intent tapped = started(InfoMapTxtActivity.class.getName(), 3000);
		assertFalse(tapped.getBooleanExtra("ALERT", true));
		InfoMapTxtActivity info = popup(tapped);
		assertTrue(((TextView) info.findViewById(R.id.info_map_txt)).getText().toString().contains(LAUSANNE_WORKS));

		info.findViewById(R.id.bt_share).performClick();
		assertEquals("VD Lausanne " + LAUSANNE_WORKS + " " + MogoRoadMain.EVENT_URL + "?e=1002&l=" + AppLocale.getLang(), text(started(Intent.ACTION_CHOOSER, 0)));

		// the voice loads during a call, and plays at the replay after it
		TelephonyManager phone = mApp.getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		started("", 100);
		info.findViewById(R.id.bt_replay).performClick();
		for (int i = 0; i < 100 && !new File(mApp.getCacheDir(), "audio.mp3").exists(); i++) {
			started("", 50);
		}
		started("", 500);
		MediaPlayer voice = ReflectionHelpers.getStaticField(VoiceAlarm.class, "mPlayerVoice");
		// as on a device, a player used in a state it cannot play in plays nothing
		shadowOf(voice).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		started("", 100);
		info.findViewById(R.id.bt_replay).performClick();
		for (int i = 0; i < 100 && !mPlayed.contains(clip()); i++) {
			started("", 50);
		}
		assertTrue(mPlayed.contains(clip()));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(voice).getState());
		// the next alert lets that voice's player go
		VoiceAlarm.getInstance().playVoiceAlert(0, "1002", null);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());

		info.findViewById(R.id.bt_signal).performClick();
		assertEquals("tel:" + mApp.getString(R.string.INFO_ROUTE_NO), started(Intent.ACTION_CALL, 0).getDataString());
	}

	@Test
	public void theStartUpSummaryListsTheNearEventsNewestFirstAndSharesTheChosenOneAndTheMenuSaysWhenNoneIsNear() throws Exception {
		PreferencesUtil.getPreferences(mApp).edit().putInt("SUMMARY", 65).commit();
		openMap();
		// Lausanne: the works here, the queue at Rolle (16 km) and the radar at Martigny (60 km)
		Intent summary = drive(46.5412, 6.6322, 0, 5000);
		assertFalse(summary.getBooleanExtra("ALERT", true));
		String txt = summary.getStringExtra("txt");
		assertTrue(txt, txt.indexOf(ROLLE_QUEUE) >= 0 && txt.indexOf(ROLLE_QUEUE) < txt.indexOf(MARTIGNY_RADAR) && txt.indexOf(MARTIGNY_RADAR) < txt.indexOf(LAUSANNE_WORKS));

		InfoMapTxtActivity info = popup(summary);
		info.findViewById(R.id.bt_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		String shared = text(started(Intent.ACTION_CHOOSER, 0));
		assertTrue(shared, shared.contains(MARTIGNY_RADAR) && shared.endsWith("?e=1007&l=" + AppLocale.getLang()));
		close(info);

		// asked from the menu 8 km further, with nothing within 5 km
		PreferencesUtil.getPreferences(mApp).edit().putInt("SUMMARY", 5).commit();
		drive(46.6100, 6.6600, 0, 1000);
		shadowOf(mMap.get()).clickMenuItem(5);
		started("", 100);
		assertEquals(mApp.getString(R.string.NO_SUMMARY), ShadowToast.getTextOfLatestToast());
	}

	/** The first fix comes more than 20 s after the events: too late for the summary, not for alerts. */
	@Test
	public void aFirstFixAfterTheSummarysTimeStillAlerts() throws Exception {
		openMap();
		started("", 21000);
		Intent alert = drive(46.5437, 6.6320, 180, 5000);
		assertTrue(alert != null && alert.getBooleanExtra("ALERT", false));
	}

	@Test
	public void eventsOfTheSameDateAllShowInTheirPopup() throws Exception {
		openMap();
		MapInfoContainer both = new MapInfoContainer(0, 0, null);
		both.addMapInfo(new MapInfo(1002, (byte) 0, LAUSANNE_WORKS, false, 1000, 0));
		both.addMapInfo(new MapInfo(1001, (byte) 4, ROLLE_QUEUE, false, 1000, 0));
		((STCore) ReflectionHelpers.getField(mMap.get(), "mSTCore")).showInfoMap(both, false);
		Intent info = started(InfoMapTxtActivity.class.getName(), 1000);
		assertEquals(ROLLE_QUEUE + "\n\n" + LAUSANNE_WORKS + "\n\n", info.getStringExtra("txt"));
		assertEquals("1001,1002", info.getStringExtra("eveids"));
	}

	@Test
	public void alertsKeepToTheEventsDirectionAndRoadType() throws Exception {
		openMap();
		// on the motorway at Rolle, inside the queue's radius but on the other carriageway: the
		// summary opens first and alerts follow 10 s later
		Intent summary = drive(46.4892, 6.4306, 65, 5000);
		assertFalse(summary.getBooleanExtra("ALERT", true));
		close(popup(summary));
		assertNull(drive(46.4892, 6.4306, 65, 13000));
		// the queue's carriageway
		Intent alert = drive(46.4890, 6.4300, 245, 5000);
		assertEquals("1001", alert.getStringExtra("eveid"));
		close(popup(alert));
		// still on the motorway: the radar on Bern's road is not for it
		assertNull(drive(46.9570, 7.4685, 0, 3000));
	}
}
