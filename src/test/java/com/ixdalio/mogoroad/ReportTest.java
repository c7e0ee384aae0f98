package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.StringUtil;
import com.ixdalio.mogoroad.gmap.GoogleMapActivity;
import com.ixdalio.mogoroad.model.Event;
import com.ixdalio.mogoroad.repository.EventRepository;
import com.ixdalio.mogoroad.repository.UserRepository;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ReplacementServer;

/** Reports, speed limits, reposts, new events and votes, from the maps to the replacement server and back. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	private GoogleMap mMap;
	/** The screens opened, closed after the test: the maps' threads and the traffic info popup's busy flag end then. */
	private final List<ActivityController<?>> mScreens = new ArrayList<>();
	/** Where the test reported events: deleted again after it, so that the other tests see the data's events. */
	private final List<LatLng> mReported = new ArrayList<>();
	/** The intent the map started the announce screen with. */
	private Intent mAnnounce;

	@BeforeClass
	public static void startServer() throws Exception {
		ReplacementServer.start();
	}

	/** Each test is a new start of the app. */
	@Before
	public void newStart() {
		StartTest.newStart();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		// a new device may not install packages: the update the server offers leads to the settings
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
	}

	@After
	public void deleteReportsAndCloseScreens() throws InterruptedException {
		for (LatLng at : mReported) {
			CountDownLatch deleted = new CountDownLatch(1);
			new MogoRoadSecureHttpLoader(RuntimeEnvironment.getApplication(), 1, "https://pros.roadinfo.example/n/",
					"cmd=5&" + MogoRoadDataFetcher.commonUrl + "&t=4&lat=" + at.latitude + "&lon=" + at.longitude, new IHttpLoader() {
						@Override
						public void postProcess(int postType, Exception exception, String result, byte[] bytes) {
							deleted.countDown();
						}

						@Override
						public void notifyLoadingStatus(int status) {
						}
					});
			assertTrue(deleted.await(10, TimeUnit.SECONDS));
		}
		for (int i = mScreens.size() - 1; i >= 0; i--) {
			mScreens.get(i).pause().stop().destroy();
		}
	}

	/** Runs the main looper until done holds, at most 10 s. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		boolean holds = done.getAsBoolean();
		for (int i = 0; i < 200 && !holds; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			holds = done.getAsBoolean();
		}
		assertTrue(holds);
	}

	/**
	 * Starts the app as the start command does on the given device (null: a new one; the server's
	 * data give the accounts of devices "reader" and "creator" rights of their own), and waits for
	 * the home page.
	 */
	private MogoRoadMain start(String device) throws InterruptedException {
		if (device != null) {
			PreferencesUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("app_uid", device).commit();
		}
		MogoRoadMain main = open(MogoRoadMain.class, new Intent(RuntimeEnvironment.getApplication(), MogoRoadMain.class));
		assertNotNull(StartTest.waitForPage(main));
		return main;
	}

	/** Moves the car to lat/lon: a GPS fix at 36 km/h heading east. */
	private static void drive(Activity screen, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setBearing(90);
		fix.setSpeed(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** The traffic map as the overview map opens it, once it has the car's GPS fix at lat/lon. */
	private GoogleMapActivity openMap(Activity from, double lat, double lon) throws InterruptedException {
		Intent intent = new Intent(from, GoogleMapActivity.class).putExtra("ads", false).putExtra("hash", "0").putExtra("geoinit", lat + "|" + lon);
		GoogleMapActivity map = open(GoogleMapActivity.class, intent);
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> mMap = m);
		drive(map, lat, lon);
		until(() -> mMap != null && mMap.getMyLocation() != null);
		// the traffic service takes the fix within 250 ms
		Thread.sleep(500);
		return map;
	}

	/**
	 * Runs the map's next data refresh (the fetcher's timer does it each minute) and returns what
	 * the map then shows at lat/lon, or null.
	 */
	private MapInfo refreshedInfoAt(double lat, double lon) throws InterruptedException {
		MogoRoadDataFetcher fetcher = MogoRoadDataFetcher.getInstance();
		until(fetcher::isDataLoaded);
		fetcher.loadDataMap();
		until(fetcher::isDataLoaded);
		// the map's refresh thread looks for new data each second
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (MapInfoContainer container : fetcher.getInfosMap()) {
			for (MapInfo info : container.getList()) {
				if (Math.abs(info.getLatitude() - lat) < 1e-4 && Math.abs(info.getLongitude() - lon) < 1e-4 && markerAt(lat, lon) != null) {
					return info;
				}
			}
		}
		return null;
	}

	private Marker markerAt(double lat, double lon) {
		for (Marker marker : mMap.getMarkers()) {
			if (Math.abs(marker.getPosition().latitude - lat) < 1e-4 && Math.abs(marker.getPosition().longitude - lon) < 1e-4) {
				return marker;
			}
		}
		return null;
	}

	/** The report screen the map's signal button opens. */
	private NotifyInfoActivity openReportScreen(Activity map, int button) throws InterruptedException {
		map.findViewById(button).performClick();
		NotifyInfoActivity screen = next(map, NotifyInfoActivity.class);
		// the screen loads its user
		Thread.sleep(500);
		return screen;
	}

	private Marker newEventMarker() {
		for (Marker marker : mMap.getMarkers()) {
			if (marker.isDraggable()) {
				return marker;
			}
		}
		return null;
	}

	/** Long-presses the map at lat/lon (once it has its user), taps the new marker: the announce screen, once it has its user. */
	private AnnounceMainActivity announceAt(GoogleMapActivity map, double lat, double lon) throws InterruptedException {
		until(() -> {
			mMap.getOnMapLongClickListener().onMapLongClick(new LatLng(lat, lon));
			return newEventMarker() != null;
		});
		mMap.getOnMarkerClickListener().onMarkerClick(newEventMarker());
		mAnnounce = nextIntent(map);
		AnnounceMainActivity screen = open(AnnounceMainActivity.class, mAnnounce);
		Thread.sleep(500);
		return screen;
	}

	/** Gives the caller the result the screen finished with, for the request made with started, as Android does. */
	private static void returnResult(Activity screen, Activity caller, Intent started) {
		assertTrue(screen.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The next screen of this app started (system screens, as the update check's, are passed over). */
	private static Intent nextIntent(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
		return next[0];
	}

	private <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		Intent intent = nextIntent(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		mScreens.add(screen);
		return screen.get();
	}

	/** Runs a countdown's five seconds, then leaves a second for what it would send. */
	private static void countdownPasses() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void trafficReportedAtThePositionShowsOnTheMapAndADeletionRemovesIt() throws Exception {
		GoogleMapActivity map = openMap(start(null), 46.52, 6.63);
		// tapped before the screen has its user; the back key on the countdown sends nothing
		ReflectionHelpers.setStaticField(UserRepository.class, "instance", null);
		map.findViewById(R.id.gmap_signal_info).performClick();
		ActivityController<NotifyInfoActivity> created = Robolectric.buildActivity(NotifyInfoActivity.class, nextIntent(map)).create();
		NotifyInfoActivity screen = created.get();
		screen.findViewById(R.id.bt_notify_trafic).performClick();
		mScreens.add(created.start().postCreate(null).resume().visible());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		countdownPasses();
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.bt_notify_trafic).performClick();
		assertEquals("Sending in 5 seconds…", message(ShadowAlertDialog.getLatestAlertDialog()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		until(screen::isFinishing);
		assertEquals(MapInfo.TYPE_TRAFIC, refreshedInfoAt(46.52, 6.63).getType());

		screen = openReportScreen(map, R.id.gmap_signal_info);
		screen.findViewById(R.id.bt_notify_del).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		until(screen::isFinishing);
		assertNull(refreshedInfoAt(46.52, 6.63));
	}

	/** The overview map opens the report screen whatever the rights (the traffic map offers a call instead). */
	@Test
	public void reportWithoutThePostRightGetsTheRefusal() throws Exception {
		MogoRoadMain main = start("reader");
		MogoRoadMapActivity overview = open(MogoRoadMapActivity.class, new Intent(main, MogoRoadMapActivity.class).putExtra("ads", false));
		drive(overview, 46.95, 7.45);
		until(() -> "36".equals(((TextView) overview.findViewById(R.id.TextViewKMH)).getText().toString()));
		Thread.sleep(500);
		NotifyInfoActivity screen = openReportScreen(overview, R.id.map_signal_info);
		screen.findViewById(R.id.bt_notify_travaux).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		until(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(screen.getString(R.string.SND_GPSINFO_RIGHTS)));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void callFromTheReportScreenIsPlacedOnce() throws Exception {
		GoogleMapActivity map = openMap(start(null), 46.2, 6.14);
		NotifyInfoActivity screen = openReportScreen(map, R.id.gmap_signal_info);
		screen.onClickOnCall(null);
		assertEquals(29607, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(29607, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		int calls = 0;
		for (Intent started = shadowOf(screen).getNextStartedActivity(); started != null; started = shadowOf(screen).getNextStartedActivity()) {
			calls += Intent.ACTION_CALL.equals(started.getAction()) ? 1 : 0;
		}
		assertEquals(1, calls);
		// with no app to place the call, the user is told so
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		screen.onRequestPermissionsResult(29607, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(screen.getString(R.string.no_telephony), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speedLimitPickedOnTheMapIsStoredWithItsSpeed() throws Exception {
		GoogleMapActivity map = openMap(start(null), 46.948, 7.4474);
		map.findViewById(R.id.speedview).performClick();
		SendSpeedLimit screen = next(map, SendSpeedLimit.class);
		screen.findViewById(R.id.speed80).performClick();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		countdownPasses();
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.speed80).performClick();
		assertEquals("80 km/h", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		until(screen::isFinishing);
		mReported.add(new LatLng(46.948, 7.4474));
		MapInfo shown = refreshedInfoAt(46.948, 7.4474);
		assertEquals(MapInfo.TYPE_SPEEDRAP, shown.getType());
		assertTrue(shown.getText().endsWith("80 km/h"));
	}

	@Test
	public void quickReportWhenNothingSimilarExistsSendsTheKindPicked() throws Exception {
		GoogleMapActivity map = openMap(start(null), 46.80, 7.15);
		AnnounceMainActivity screen = announceAt(map, 46.93, 7.40);
		screen.findViewById(R.id.icon_works).performClick();
		screen.findViewById(R.id.road_layout).performClick();
		// dismissed with back, the countdown sends nothing
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.next_button).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.next_button).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Sending in 4 seconds…", message(ShadowAlertDialog.getLatestAlertDialog()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Sending in 2 seconds…", message(ShadowAlertDialog.getLatestAlertDialog()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		until(screen::isFinishing);
		mReported.add(new LatLng(46.93, 7.40));
		returnResult(screen, map, mAnnounce);
		assertNull(newEventMarker());
		assertEquals(MapInfo.TYPE_TRAVAUX, refreshedInfoAt(46.93, 7.40).getType());
	}

	@Test
	public void newEventMarkerRepostsASimilarPastEvent() throws Exception {
		GoogleMapActivity map = openMap(start(null), 46.80, 7.15);
		// the newest of the data's events, Wallisellen (A1 traffic): the other tests still find it the newest
		AnnounceMainActivity screen = announceAt(map, 47.4120, 8.5800);
		until(() -> "Zürich".equals(((TextView) screen.findViewById(R.id.location_name)).getText().toString()));
		screen.findViewById(R.id.icon_traffic).performClick();
		screen.findViewById(R.id.highway_layout).performClick();
		screen.findViewById(R.id.next_button).performClick();

		AnnounceEventsActivity events = next(screen, AnnounceEventsActivity.class);
		ListView list = events.findViewById(R.id.list);
		until(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		ImageView staticMap = list.getChildAt(0).findViewById(R.id.map);
		until(() -> staticMap.getDrawable() != null);
		staticMap.performClick();
		FullscreenImageActivity fullscreen = next(events, FullscreenImageActivity.class);
		ViewGroup image = (ViewGroup) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(320, ((ImageView) image.getChildAt(0)).getDrawable().getIntrinsicWidth());
		shadowOf(list).performItemClick(0);
		returnResult(events, screen, events.getIntent());

		// neither the back key on the countdown nor turning the device during it posts
		AnnounceSummaryActivity before = next(screen, AnnounceSummaryActivity.class);
		before.findViewById(R.id.next_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		before.findViewById(R.id.next_button).performClick();
		AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
		AnnounceSummaryActivity summary = (AnnounceSummaryActivity) mScreens.get(mScreens.size() - 1).recreate().get();
		countdownPasses();
		assertEquals(countdown, ShadowAlertDialog.getLatestAlertDialog());
		summary.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		until(() -> summary.getString(R.string.event_post_success).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(summary::isFinishing);
		// as Android does: the map gets the summary's result if the announce screen forwarded it, else the announce screen's
		boolean forwarded = (summary.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0;
		returnResult(forwarded ? summary : screen, map, mAnnounce);
		assertNull(newEventMarker());
		MapInfo shown = refreshedInfoAt(47.4120, 8.5800);
		assertTrue(System.currentTimeMillis() - shown.getDate() < 60000);
	}

	/** Nothing similar was reported there: the announce screen hands on what it looked up, and closes. */
	@Test
	public void creatorPostsANewEventWithTheSectionPicked() throws Exception {
		GoogleMapActivity map = openMap(start("creator"), 46.80, 7.15);
		AnnounceMainActivity screen = announceAt(map, 46.50, 6.45);
		until(() -> "Morges".equals(((TextView) screen.findViewById(R.id.location_name)).getText().toString()));
		screen.findViewById(R.id.icon_works).performClick();
		screen.findViewById(R.id.highway_layout).performClick();
		screen.findViewById(R.id.next_button).performClick();
		AnnounceDetailsActivity details = next(screen, AnnounceDetailsActivity.class);
		assertTrue(screen.isFinishing());
		Spinner highways = details.findViewById(R.id.highways_spinner);
		until(() -> highways.getCount() == 4);
		highways.setSelection(1);
		Spinner sections = details.findViewById(R.id.sections_spinner);
		until(() -> sections.getCount() == 6);
		// the direction flipped on a highway holds
		details.onClickOnReverse(null);
		shadowOf(Looper.getMainLooper()).idle();
		// Morges - Rolle
		sections.setSelection(2);
		Spinner causes = details.findViewById(R.id.cause_spinner);
		until(() -> causes.getCount() > 9);
		// accident
		causes.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		// an account the server does not know is refused
		String login = ReflectionHelpers.getField(details, "login");
		ReflectionHelpers.setField(details, "login", "nobody");
		details.onClickOnSubmit(null);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && details.getString(R.string.event_post_fail).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		ReflectionHelpers.setField(details, "login", login);
		details.onClickOnSubmit(null);
		mReported.add(new LatLng(46.50, 6.45));
		until(() -> details.getString(R.string.event_post_success).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(details::isFinishing);
		returnResult(details, map, mAnnounce);
		assertNull(newEventMarker());
		assertEquals(MapInfo.TYPE_A_TRAVAUX, refreshedInfoAt(46.50, 6.45).getType());
		// the repository's cache holds the events from before the post
		ReflectionHelpers.setStaticField(EventRepository.class, "instance", null);
		Event posted = EventRepository.getInstance(details).getPastEvents(46.50, 6.45, 3).get(0);
		assertEquals(46.50, posted.getLatitude(), 1e-6);
		assertEquals(12, (int) posted.getSectionId());
		assertTrue(posted.isReverse());
		assertEquals("Morges Grand-Rue VD", posted.getPlace() + " " + posted.getPlace2() + " " + posted.getCanton());
		// the cause picked is stored with the event
		String stored = StringUtil.getString(NetworkUtil.getInputStreamForUrl(MogoRoadMain.WEBAPP_URL + "get_event.php?event=" + posted.getId()));
		assertEquals(9, new JSONObject(stored).getInt("cause"));
	}

	@Test
	public void votesAndDeletionRequestsChangeTheEventOnTheServer() throws Exception {
		GoogleMapActivity map = openMap(start(null), 46.80, 7.15);
		assertNotNull(refreshedInfoAt(47.4120, 8.5800));
		mMap.getOnMarkerClickListener().onMarkerClick(markerAt(47.4120, 8.5800));
		InfoMapTxtActivity info = next(map, InfoMapTxtActivity.class);
		TextView ups = info.findViewById(R.id.upvote_count);
		TextView delete = info.findViewById(R.id.delete_label);
		until(() -> "+1".equals(ups.getText().toString()));
		ups.performClick();
		until(() -> "+2".equals(ups.getText().toString()));
		ReflectionHelpers.setStaticField(EventRepository.class, "instance", null);
		assertEquals(2, EventRepository.getInstance(info).getEventById(1003).getUpvoteCount());
		ups.performClick();
		until(() -> "+1".equals(ups.getText().toString()));
		delete.performClick();
		until(() -> info.getString(R.string.to_delete).equals(delete.getText().toString()));
		delete.performClick();
		until(() -> info.getString(R.string.delete).equals(delete.getText().toString()));
	}
}
