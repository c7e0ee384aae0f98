/*
 * Drives the Google map screen under Robolectric against the replacement server. Each test starts
 * the app afresh with location permissions granted, logs in through the main screen, and opens the
 * map activity with the extras the overview map's second zoom-in uses. It then obtains the
 * GoogleMap through the fragment's async callback. Markers, toasts and polylines arrive in the
 * background, so the tests pump the main looper until they appear, then locate markers by exact
 * coordinates and drive their listeners, the menu, the filter dialog and the signal button
 * directly. The map controller is paused, stopped and destroyed after every test that opened it.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.mogoroad.gmap.GoogleMapActivity;
import com.ixdalio.mogoroad.repository.UserRepository;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

/**
 * The Google map screen, opened as the overview map's second zoom-in opens it. Native graphics: the
 * legacy mode cannot decode the image file the POI details screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleMapTest {

	/** The server's events (stubs/server/data/events.properties): position and the icon of their type. */
	private static final double[][] EVENTS = {{46.489, 6.43}, {46.541, 6.632}, {47.412, 8.58}, {46.956, 7.469}, {46.945, 8.42}, {46.5727, 8.415}, {46.15, 7.18}};
	/**
	 * Parallel to EVENTS: entry i is the drawable expected for the marker at EVENTS[i]. The icon
	 * test indexes both arrays with the same i, so the two must keep the same order and length.
	 */
	private static final int[] EVENT_ICONS = {R.drawable.gmap_symb_trafic_a, R.drawable.gmap_symb_travaux, R.drawable.gmap_symb_trafic_a,
			R.drawable.gmap_symb_speedlimit, R.drawable.gmap_symb_travaux_a, R.drawable.gmap_symb_col, R.drawable.gmap_symb_speedlimit_a};

	/**
	 * Assigned only in openMap, so it stays null in a test that fails before opening the map.
	 */
	private ActivityController<GoogleMapActivity> mController;
	/**
	 * The activity the last openMap built; tests read its views, started intents and preferences.
	 */
	private GoogleMapActivity mActivity;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before the first test of the class, not once per test; every test shares this
		// server.
		ReplacementServer.start();
	}

	/** Each test is a new start of the app. */
	@Before
	public void newStart() {
		// Resets the app to a first start before any activity is built in this test.
		StartTest.newStart();
		// Granted before openMap builds the map activity, so the permissions are already held when
		// the screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void closeMap() {
		// Without this check, a test that failed before openMap would also throw a
		// NullPointerException here.
		if (mController != null) {
			// Takes the activity through pause, stop and destroy in the order the lifecycle
			// requires.
			mController.pause().stop().destroy();
		}
	}

	/**
	 * Logs in through the main screen, then opens the Google map with the intent of the overview
	 * map's second zoom-in; returns the map once it is ready.
	 */
	private GoogleMap openMap(boolean ads) throws Exception {
		// The main screen is built and its page awaited first: this is the login, and later the
		// map screen's user is read back from the stored login.
		MogoRoadMain main = Robolectric.buildActivity(MogoRoadMain.class).setup().get();
		assertNotNull(StartTest.waitForPage(main));
		// geoinit is "lat|lon"; the first test checks that 46.8|7.5 becomes the camera target.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleMapActivity.class)
				.putExtra("ads", ads).putExtra("hash", "0").putExtra("geoinit", "46.8|7.5");
		// setup runs create, start, resume and the visible step, so the map fragment exists when
		// it is looked up below.
		mController = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup();
		mActivity = mController.get();
		// A one-element array lets the lambda hand the map out, because a captured local must be
		// effectively final.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> map[0] = m);
		// The async callback is expected to have run after this idle; if it has not, map[0] is
		// still null and null is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** Runs the main looper until the map holds count markers. */
	private static void waitForMarkers(GoogleMap map, int count) throws InterruptedException {
		// Polls up to 400 times with 50 ms sleeps, about 20 s. It stops only on an exact match, so
		// a count that overshoots keeps polling until the limit.
		for (int i = 0; i < 400 && map.getMarkers().size() != count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Turns a timeout into a clear count mismatch instead of a later null marker.
		assertEquals(count, map.getMarkers().size());
	}

	/** The marker at lat/lon, or null. */
	private static Marker markerAt(GoogleMap map, double lat, double lon) {
		for (Marker m : map.getMarkers()) {
			// Uses exact == on doubles, so callers must pass the very values the markers hold; any
			// difference, however small, gives null.
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lon) {
				return m;
			}
		}
		// Tests that call assertNull on this result use the null to prove that a marker was
		// removed.
		return null;
	}

	@Test
	public void theServersEventsAreMarkersWithTheirTypeIcons() throws Exception {
		GoogleMap map = openMap(true);
		// The camera target comes from the geoinit extra "46.8|7.5" that openMap passes.
		assertEquals(46.8, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(7.5, map.getCameraPosition().target.longitude, 1e-9);
		// 7 events and 3 POIs
		waitForMarkers(map, 10);
		for (int i = 0; i < EVENTS.length; i++) {
			Marker event = markerAt(map, EVENTS[i][0], EVENTS[i][1]);
			// getCreatedFromResId tells which drawable the icon bitmap was decoded from. A missing
			// marker makes event null and fails here with an exception.
			assertEquals(EVENT_ICONS[i], shadowOf(event.getIcon().bitmap).getCreatedFromResId());
		}
	}

	@Test
	public void myPositionComesFromTheCarLocation() throws Exception {
		GoogleMap map = openMap(true);
		// The my-location layer must be on for the simulated position to come back from
		// getMyLocation.
		assertTrue(map.isMyLocationEnabled());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.52);
		fix.setLongitude(6.63);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The position is simulated on the activity's own LocationManager service, and the idle
		// lets the update be delivered to the map.
		shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(46.52, map.getMyLocation().getLatitude(), 1e-9);
		assertEquals(6.63, map.getMyLocation().getLongitude(), 1e-9);
	}

	@Test
	public void poisAreMarkersWithTheirIconsAndATapOpensTheirDetails() throws Exception {
		GoogleMap map = openMap(true);
		waitForMarkers(map, 10);
		Marker parking = markerAt(map, 46.949, 7.439);
		// POI icons are files under the app's files directory, not resources; the marker's icon
		// names a file that must already exist there.
		assertTrue(new File(mActivity.getFilesDir(), parking.getIcon().fileName).isFile());

		// Calls the listener the activity registered, as a tap would.
		map.getOnMarkerClickListener().onMarkerClick(parking);
		// The started intent is only recorded, not run, so the details screen is built from it by
		// hand below.
		Intent details = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), details.getComponent().getClassName());
		PoiDetailsActivity screen = Robolectric.buildActivity(PoiDetailsActivity.class, details).setup().get();
		assertEquals("Parking Bahnhof", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("Parking", ((TextView) screen.findViewById(R.id.type)).getText().toString());
		assertEquals("Parkhaus beim Bahnhof, 500 Plätze", ((TextView) screen.findViewById(R.id.text)).getText().toString());
		assertNotNull(((ImageView) screen.findViewById(R.id.image)).getDrawable());
		// The Visit handler is called with a null view and must start a view of the POI's web
		// address.
		screen.onClickOnVisit(null);
		assertEquals(Uri.parse("https://example.org/parking"), shadowOf(screen).getNextStartedActivity().getData());
	}

	@Test
	public void aLongPressPutsTheNewEventMarkerWhoseTapOpensTheReport() throws Exception {
		GoogleMap map = openMap(true);
		// the user's rights (get_user.php) allow reposts: the map says how to place the marker
		String help = mActivity.getString(R.string.newmarker_help_message);
		// Up to 200 rounds of 50 ms. The help toast is the sign that the user's rights have
		// loaded, so the long press is only tried after it appears.
		for (int i = 0; i < 200 && !help.equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(help, ShadowToast.getTextOfLatestToast());

		// The new marker is appended to the list, so its index is the old count.
		int before = map.getMarkers().size();
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(46.6, 7.1));
		assertEquals(before + 1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(before);
		assertEquals(R.drawable.marker, marker.getIcon().resourceId);
		// Setting the position and firing onMarkerDragEnd stands in for a drag. The report must
		// then carry 46.61, 7.12, not the long-press point 46.6, 7.1.
		marker.setPosition(new LatLng(46.61, 7.12));
		map.getOnMarkerDragListener().onMarkerDragEnd(marker);

		// True means the tap is consumed; the report screen is started for a result.
		assertTrue(map.getOnMarkerClickListener().onMarkerClick(marker));
		ShadowActivity.IntentForResult report = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(AnnounceMainActivity.class.getName(), report.intent.getComponent().getClassName());
		assertEquals(46.61, report.intent.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(7.12, report.intent.getDoubleExtra("longitude", 0), 1e-9);
		// displayAds follows the ads extra given to openMap, true here.
		assertTrue(report.intent.getBooleanExtra("displayAds", false));
	}

	@Test
	public void aReaderCannotPutANewEventMarker() throws Exception {
		// the server's data make the accounts made on this device readers, who may only vote (defaults.properties)
		PreferencesUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("app_uid", "reader").commit();
		GoogleMap map = openMap(true);
		String login = PreferencesUtil.getPreferences(mActivity).getString("login", null);
		// Checks the precondition in the repository itself before the long press is tried.
		assertFalse(UserRepository.getInstance().getUser(login).isEventRepostAllowed());
		// the map's own load of the user gets that one, from the repository's cache
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Ten idle rounds of 50 ms let the map's own user load finish; after them, the long press
		// must add no marker.
		int before = map.getMarkers().size();
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(46.6, 7.1));
		assertEquals(before, map.getMarkers().size());
		// the signal button offers a call instead: dismissed with back, its countdown calls nobody
		ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
		mActivity.findViewById(R.id.gmap_signal_info).performClick();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		// Advances the looper clock six seconds without real waiting, so any delayed countdown
		// callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertSame(asked, shadowOf(mActivity).getLastRequestedPermission());
	}

	@Test
	public void theMenuShowsTheLastItineraryAndSwitchesToSatellite() throws Exception {
		// Lausanne - Bern - Zürich, as the itinerary screen stores its last route
		PreferencesUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("last_iti", "_}|zGo|mg@o~rA_d_D_`qAo{sE").commit();
		GoogleMap map = openMap(true);
		RoboMenu menu = new RoboMenu(mActivity);
		// Fills the RoboMenu as the system would before showing it; Menu.FIRST + 7 is the item
		// that draws the stored route.
		mActivity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(Menu.FIRST + 7).isEnabled());
		mActivity.onOptionsItemSelected(menu.findItem(Menu.FIRST + 7));
		// The route is drawn asynchronously; polling for up to 100 rounds of 50 ms stops at the
		// first polyline.
		for (int i = 0; i < 100 && map.getPolylines().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		PolylineOptions route = map.getPolylines().get(0);
		// Three points, one per town of the stored route; the checks read the middle point's
		// latitude and the last point's longitude.
		assertEquals(3, route.getPoints().size());
		assertEquals(46.95, route.getPoints().get(1).latitude, 1e-9);
		assertEquals(8.54, route.getPoints().get(2).longitude, 1e-9);

		// Menu.FIRST + 6 is expected to switch the map to the hybrid type.
		mActivity.onOptionsItemSelected(menu.findItem(Menu.FIRST + 6));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

		mActivity.findViewById(R.id.zoom_more).performClick();
		// A zoom-in button click is expected to leave the camera at zoom 10 exactly, since the
		// delta is 0.
		assertEquals(10, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void theFilterHidesUncheckedEventsAndThePois() throws Exception {
		// without ads the filter offers the POIs
		GoogleMap map = openMap(false);
		// Ten markers before filtering: seven events and three POIs, as in the first test.
		waitForMarkers(map, 10);

		mActivity.findViewById(R.id.map_filter_infoGmap).performClick();
		AlertDialog filter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) filter.findViewById(R.id.checkBoxcols)).setChecked(false);
		// Confirming applies the filter, and the map refreshes asynchronously, so the new count is
		// awaited.
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the pass closure goes, each POI stays once
		waitForMarkers(map, 9);
		// The pass event at 46.5727, 8.415 (EVENTS[5]) is the one removed: 10 - 1 = 9.
		assertNull(markerAt(map, 46.5727, 8.415));

		mActivity.findViewById(R.id.map_filter_infoGmap).performClick();
		filter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) filter.findViewById(R.id.checkPois)).setChecked(false);
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Unchecking the POIs removes all three of them, 9 - 3 = 6, and the parking at 46.949,
		// 7.439 is among them.
		waitForMarkers(map, 6);
		assertNull(markerAt(map, 46.949, 7.439));
	}
}
