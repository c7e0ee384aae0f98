/*
 * Exercises the itinerary screen end to end against the replacement server. openItinerary grants
 * location, logs in through the main screen, simulates a position in Bern, follows the home page's
 * itinerary link and waits for the shared event list. search then fills the form and waits until
 * the traffic list's adapter is replaced. Tests then read the road steps, the traffic rows, the
 * route kept in preferences, the favourites and the map tab, and one test calls the route-event
 * detector directly. Results of background work are seen only after a waitUntil or a looper idle.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.mogoroad.geocoding.GeoSearchActivity;
import com.ixdalio.mogoroad.geocoding.GeoSearchMapActivity;
import com.ixdalio.mogoroad.geocoding.PathInfoDetection;
import com.ixdalio.mogoroad.geocoding.RoadProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

/**
 * The itinerary screen (GeoSearchActivity) against the replacement server's gazetteer, directions
 * and events. Robolectric's TabHost does not start the map tab's activity, so a test starts it with
 * the intent of that tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ItineraryTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once, before the first test; all tests of the class share it.
		ReplacementServer.start();
	}

	/** Runs the main looper until done holds, for at most 30 s. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 600 rounds with 50 ms sleeps, about 30 s. On timeout it returns silently, so callers
		// assert afterwards on the state they waited for.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * With a GPS fix in Bern, opens the itinerary screen from the home page's link and waits for the
	 * traffic data.
	 */
	private static ActivityController<GeoSearchActivity> openItinerary() throws Exception {
		// Granted before the main screen is built, so the screens start with location access.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MogoRoadMain main = Robolectric.buildActivity(MogoRoadMain.class).setup().get();
		WebAppClient home = StartTest.waitForPage(main);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.9466);
		fix.setLongitude(7.4440);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// The Bern position is simulated before the link is followed, so the itinerary screen
		// starts with a known location.
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
		// The mogo:native:itinerary link is handed to the page's WebViewClient as the page would
		// hand it; the started GeoSearchActivity intent is taken just below.
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "mogo:native:itinerary");
		ActivityController<GeoSearchActivity> geo = Robolectric.buildActivity(GeoSearchActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// The event list is loaded in the background and shared through the MogoRoadDataFetcher
		// singleton; the traffic checks need it to be non-empty.
		waitUntil(() -> !MogoRoadDataFetcher.getInstance().getInfosMap().isEmpty());
		return geo;
	}

	/** Fills the form, searches and waits until the traffic along the route is listed. */
	private static void search(GeoSearchActivity geo, String from, String via, String to, boolean avoidMotorways)
			throws InterruptedException {
		((EditText) geo.findViewById(R.id.EditTextFrom)).setText(from);
		((EditText) geo.findViewById(R.id.EditTextVia)).setText(via);
		((EditText) geo.findViewById(R.id.EditTextTo)).setText(to);
		((CheckBox) geo.findViewById(R.id.ToggleButtonHighways)).setChecked(avoidMotorways);
		// Clicks the same search button a user taps, wrapped so that the end of the search can be
		// detected.
		waitForSearch(geo, () -> geo.findViewById(R.id.ImageBtnSearch).performClick());
	}

	/**
	 * Detects the end of a search by identity: the traffic list gets a new adapter object, even
	 * when the rows are the same. The old adapter must be read before start runs, or a fast search
	 * would be missed.
	 */
	private static void waitForSearch(GeoSearchActivity geo, Runnable start) throws InterruptedException {
		ListView traffic = geo.findViewById(R.id.geosearch_traffic);
		Adapter before = traffic.getAdapter();
		start.run();
		waitUntil(() -> traffic.getAdapter() != before);
	}

	private static String row(ListView list, int position, String key) {
		// Rows are maps keyed by column name; String.valueOf turns a missing key into the text
		// "null" instead of throwing.
		return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(position)).get(key));
	}

	private static String at(LatLng point) {
		// Uses Double's toString, so 46.948 prints as "46.948"; the asserts compare against that
		// form.
		return point.latitude + "," + point.longitude;
	}

	@Test
	public void aRouteFromMyPositionViaATownAvoidingMotorwaysListsItsStepsAndIsKept() throws Exception {
		GeoSearchActivity geo = openItinerary().get();
		View myPosition = geo.findViewById(R.id.ImageBtnMyPos);
		// The my-position button is only clicked once it has become visible.
		waitUntil(() -> myPosition.getVisibility() == View.VISIBLE);
		EditText from = geo.findViewById(R.id.EditTextFrom);
		myPosition.performClick();
		// The From field is filled asynchronously; non-empty text marks the lookup as done.
		waitUntil(() -> from.length() > 0);
		assertEquals("Bundesgasse, Bern, Schweiz", from.getText().toString());

		search(geo, from.getText().toString(), "Luzern", "Zürich", true);
		ListView road = geo.findViewById(R.id.geosearch_road);
		// the totals, then three steps a leg
		assertEquals(7, road.getAdapter().getCount());
		// The regexes fix only the wording; hours, minutes and kilometres may vary.
		assertTrue(row(road, 0, "name").matches("Travel time \\dh \\d+ min"));
		assertTrue(row(road, 0, "description").matches("Distance \\d+\\.\\d km\\s*"));
		// The expected step name ends with a space, which is part of the text.
		assertEquals("Head east on Bundesgasse ", row(road, 1, "name"));
		assertTrue(row(road, 2, "name").startsWith("Continue on the main road towards Luzern"));
		assertEquals("Head north-east on Pilatusstrasse ", row(road, 4, "name"));
		// The route is kept under last_iti in encoded form. decodePoly gives the points checked
		// below: the first, the middle at index size / 2, and the last.
		List<LatLng> kept = RoadProvider.decodePoly(PreferencesUtil.getPreferences(geo).getString("last_iti", ""));
		assertEquals("46.948,7.4474", at(kept.get(0)));
		assertEquals("47.0502,8.3093", at(kept.get(kept.size() / 2)));
		assertEquals("47.3769,8.5417", at(kept.get(kept.size() - 1)));
	}

	@Test
	public void theTrafficTabListsTheEventsAlongTheRouteAndTheMapTabDrawsBoth() throws Exception {
		GeoSearchActivity geo = openItinerary().get();
		search(geo, "Bern", "", "Zürich", false);
		// the speed camera in Bern, not the accident past Zürich (5 km off the route)
		ListView traffic = geo.findViewById(R.id.geosearch_traffic);
		// One row: only the Bern speed camera lies near this route.
		assertEquals(1, traffic.getAdapter().getCount());
		assertTrue(row(traffic, 0, "name").endsWith("Radar, 50 km/h"));

		ActivityController<GeoSearchMapActivity> tab = Robolectric.buildActivity(GeoSearchMapActivity.class,
				shadowOf(shadowOf(geo.getTabHost()).getSpecByTag("tab2")).getContentAsIntent()).setup();
		GeoSearchMapActivity map = tab.get();
		GoogleMap[] gmap = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.geosearch_mapview))
				.getMapAsync(m -> gmap[0] = m);
		// Lets the async map callback run so that gmap[0] is set.
		shadowOf(Looper.getMainLooper()).idle();
		List<LatLng> line = gmap[0].getPolylines().get(0).getPoints();
		assertEquals("46.948,7.4474", at(line.get(0)));
		assertEquals("47.3769,8.5417", at(line.get(line.size() - 1)));
		// One marker, the same single event that the traffic list shows.
		assertEquals(1, gmap[0].getMarkers().size());
		Marker camera = gmap[0].getMarkers().get(0);
		assertEquals("46.956,7.469", at(camera.getPosition()));
		// The tap must show the transparent panel with the event's text; the looper is idled
		// first.
		gmap[0].getOnMarkerClickListener().onMarkerClick(camera);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, map.findViewById(R.id.geosearch_transparent_panel).getVisibility());
		assertTrue(((TextView) map.findViewById(R.id.geosearch_MapViewText)).getText().toString().endsWith("Radar, 50 km/h"));

		// a route without events: its map tab shows none
		tab.pause();
		// The search runs while the tab is paused. After the resume and an idle, the map must hold
		// no markers for the new, event-free route.
		search(geo, "Lugano", "", "Chur", false);
		// With no events on the route, the first traffic row carries the NO_SUMMARY text.
		assertEquals(geo.getString(R.string.NO_SUMMARY), row(traffic, 0, "name"));
		tab.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, gmap[0].getMarkers().size());
	}

	@Test
	public void aFavouriteIsSavedPickedAndDeletedAfterConfirmation() throws Exception {
		ActivityController<GeoSearchActivity> controller = openItinerary();
		GeoSearchActivity geo = controller.get();
		search(geo, "Bern", "", "Lausanne", true);
		// Menu.FIRST + 1 saves the current search as a favourite.
		shadowOf(geo).clickMenuItem(Menu.FIRST + 1);
		shadowOf(Looper.getMainLooper()).idle();
		// the new one before the default one
		ListView favs = geo.findViewById(R.id.geosearch_favs);
		// Two rows: the new Bern to Lausanne entry and a default one from Zürich.
		assertEquals(2, favs.getAdapter().getCount());
		assertEquals("Bern", row(favs, 0, "startAdr"));
		assertEquals("Lausanne", row(favs, 0, "endAdr"));
		assertEquals("Zürich", row(favs, 1, "startAdr"));

		// Clicking position 1 fills the form and runs its search, so the click is wrapped in
		// waitForSearch.
		waitForSearch(geo, () -> favs.performItemClick(null, 1, 1));
		assertEquals("Zürich", ((EditText) geo.findViewById(R.id.EditTextFrom)).getText().toString());
		assertEquals("Bern", ((EditText) geo.findViewById(R.id.EditTextTo)).getText().toString());
		// The default favourite's avoid-motorways flag is off.
		assertFalse(((CheckBox) geo.findViewById(R.id.ToggleButtonHighways)).isChecked());
		// Four rows, the totals plus three steps for one leg, against 1 + 3 × 2 = 7 for the
		// two-leg route of the first test.
		assertEquals(4, ((ListView) geo.findViewById(R.id.geosearch_road)).getAdapter().getCount());
		// Picking a favourite moves the screen to tab index 2.
		assertEquals(2, geo.getTabHost().getCurrentTab());

		favs.getOnItemLongClickListener().onItemLongClick(favs, null, 1, 1);
		// The long press only asks for confirmation; the positive button deletes the favourite.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, favs.getAdapter().getCount());
		controller.pause().stop();
		// The preferences are read after pause and stop, and the stored string then holds only the
		// Bern to Lausanne entry.
		assertEquals("Bern$$Lausanne$1$|", PreferencesUtil.getPreferences(geo).getString(GeoSearchActivity.PREF_NAME, ""));
	}

	@Test
	public void helpShowsOnceAndAnUnknownAddressIsReported() throws Exception {
		GeoSearchActivity geo = openItinerary().get();
		// On the first opening, the tutorial text is the latest dialog's message.
		assertEquals(geo.getString(R.string.ITI_TUTO), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.reset();
		// A second screen built from the same intent must show no dialog once the help has been
		// seen.
		Robolectric.buildActivity(GeoSearchActivity.class, geo.getIntent()).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) geo.findViewById(R.id.EditTextFrom)).setText("Bern");
		((EditText) geo.findViewById(R.id.EditTextTo)).setText("Atlantis");
		geo.findViewById(R.id.ImageBtnSearch).performClick();
		// Waits for a toast and also for the loading dialog to be hidden, so the checks come after
		// the search has ended.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(geo.getString(R.string.ADDRESS_NOTFOUND), ShadowToast.getTextOfLatestToast());
		// the loading dialog is gone
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// no route through a place the directions service does not know: the failure is reported
		ShadowToast.reset();
		((EditText) geo.findViewById(R.id.EditTextVia)).setText("Atlantis");
		((EditText) geo.findViewById(R.id.EditTextTo)).setText("Zürich");
		geo.findViewById(R.id.ImageBtnSearch).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
		// Unlike the unknown end address above, this failure shows the generic ERROR text.
		assertEquals(geo.getString(R.string.ERROR), ShadowToast.getTextOfLatestToast());
	}

	/** Route points often share a latitude or a longitude: such a segment is walked too. */
	@Test
	public void theEventsBesideASegmentRunningDueSouthAreFound() throws Exception {
		GeoSearchActivity geo = openItinerary().get();
		List<Vector<MapInfo>> found = new ArrayList<>();
		// Calls the detector directly with two points on longitude 6.632, from 46.56 down to
		// 46.52, a segment running due south; the result comes back through setResult.
		PathInfoDetection.newInstanceFromGeoPoints(geo, new PathInfoDetection.IPathInfoDetectionResult() {
			public void setResult(Vector<MapInfo> mapInfos) {
				found.add(mapInfos);
			}

			// Progress reports are ignored; only the result is checked.
			public void setProgress(int max, int cur) {
			}
		}, new ArrayList<>(List.of(new LatLng(46.56, 6.632), new LatLng(46.52, 6.632))),
				MogoRoadDataFetcher.getInstance().getInfosMap());
		// The callback adds the result asynchronously; waiting for a non-empty list marks it done.
		waitUntil(() -> !found.isEmpty());
		// the road works in Lausanne (1 km around 46.5410, 6.6320)
		assertEquals(1, found.get(0).size());
		// The one event found is at latitude 46.541, between the segment's ends at 46.52 and
		// 46.56.
		assertEquals(46.541, found.get(0).get(0).getLatitude(), 1e-9);
	}
}
