/*
 * Exercises the home-screen widget through Robolectric. FavSelectActivity, started as the
 * configuration screen for widget 7, lists the itinerary favourites, stores the picked route under
 * the widget id and returns RESULT_OK. After that, STWidgetProvider's layout is in place with a
 * wired reload button. configure does the whole set-up for one favourite and leaves the finished
 * configuration activity in mConfig. rows then reaches the widget's list through STWidgetService
 * and drives its factory, so it must follow configure.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.mogoroad.geocoding.GeoSearchActivity;
import com.ixdalio.mogoroad.widget.FavSelectActivity;
import com.ixdalio.mogoroad.widget.STWidgetProvider;
import com.ixdalio.mogoroad.widget.STWidgetService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ReplacementServer;

/** The home-screen widget: configured on a favourite route, it lists the events along it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * The app-widget id bound and configured in every test. It is also the preference key the
	 * picked route is stored under.
	 */
	private static final int WIDGET = 7;

	@BeforeClass
	public static void startServer() throws Exception {
		ReplacementServer.start();
	}

	/**
	 * JUnit makes a new instance per test, so these are fetched again for each test's application.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferencesUtil.getPreferences(mApp);
	private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
	/**
	 * Set by configure to the configuration activity once it has finished.
	 */
	private Activity mConfig;

	/**
	 * The app has run once (its account is in "login") and the itinerary screen holds a favourite;
	 * the launcher binds a new widget (the system sends no update to a widget with a configuration
	 * activity) and starts its configuration, where the favourite is picked.
	 */
	private void configure(String favourite) throws Exception {
		// Main must show a page first, so the account is stored before the widget needs it.
		MogoRoadMain main = Robolectric.buildActivity(MogoRoadMain.class).setup().get();
		StartTest.waitForPage(main);
		mPrefs.edit().putString(GeoSearchActivity.PREF_NAME, favourite).commit();
		mWidgets.bindAppWidgetId(WIDGET, new ComponentName(mApp, STWidgetProvider.class));

		mConfig = Robolectric.buildActivity(FavSelectActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(mApp, FavSelectActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView favs = mConfig.findViewById(R.id.geosearch_favs);
		// The stored favourite must be the list's only row, which is then clicked as a user would.
		assertEquals(1, favs.getAdapter().getCount());
		favs.performItemClick(favs.getAdapter().getView(0, null, favs), 0, 0);
		// The pick finishes the activity asynchronously. Up to 200 rounds of 50 ms wait for it,
		// and one more idle runs what finishing posted, so the widget update is applied before the
		// caller looks.
		for (int i = 0; i < 200 && !mConfig.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** STWidgetService bound with the widget's list intent, and its factory driven as the host does. */
	private RemoteViewsService.RemoteViewsFactory rows() {
		// The list view comes from the widget's applied layout.
		ListView list = mWidgets.getViewFor(WIDGET).findViewById(R.id.stlist_view);
		// The service intent is read from the framework's private mRemoteAdapter field, so a
		// platform that renames that field breaks this helper.
		Intent intent = ((RemoteViewsAdapter) ReflectionHelpers.getField(list, "mRemoteAdapter")).getRemoteViewsServiceIntent();
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(STWidgetService.class).onGetViewFactory(intent);
		rows.onCreate();
		// onCreate and then onDataSetChanged is the order a host calls before reading counts and
		// rows.
		rows.onDataSetChanged();
		return rows;
	}

	@Test
	public void withoutFavouritesTheListSaysSo() {
		// No favourite is stored in this test, so the list holds a single message row rather than
		// no rows.
		Activity config = Robolectric.buildActivity(FavSelectActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(mApp, FavSelectActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)).setup().get();
		ListView favs = config.findViewById(R.id.geosearch_favs);
		assertEquals(1, favs.getAdapter().getCount());
		TextView mess = favs.getAdapter().getView(0, null, favs).findViewById(R.id.rowMess);
		assertEquals(mApp.getString(R.string.ITI_TAB_FAVORITES_EMPTY), mess.getText().toString());
	}

	@Test
	public void pickingAFavouriteStoresItsRouteToItsDestinationAndUpdatesTheWidget() throws Exception {
		configure("Lausanne$Zürich$Bern$0$|");
		ListView favs = mConfig.findViewById(R.id.geosearch_favs);
		// The row shows the destination and the via point taken from the favourite: Bern via
		// Zürich.
		assertEquals("Bern via Zürich", ((TextView) favs.getAdapter().getView(0, null, favs).findViewById(R.id.rowAdrArr)).getText().toString());

		assertEquals(Activity.RESULT_OK, shadowOf(mConfig).getResultCode());
		assertEquals(WIDGET, shadowOf(mConfig).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The stored value splits on # into a label, a point count n and a $-joined list of 2n
		// numbers in pairs. For example, n = 3 gives six values. The last pair must be the
		// destination's.
		String[] route = mPrefs.getString(String.valueOf(WIDGET), "").split("#");
		assertEquals("Lausanne-Bern via Zürich", route[0]);
		String[] points = route[2].split("\\$");
		assertEquals(Integer.parseInt(route[1]) * 2, points.length);
		assertEquals("46.948$7.4474", points[points.length - 2] + "$" + points[points.length - 1]);
		// the first update: the widget has its layout, reload button wired
		assertTrue(mWidgets.getViewFor(WIDGET).findViewById(R.id.reload).hasOnClickListeners());
	}

	@Test
	public void theWidgetShowsTheExpiredAccountInsteadOfEvents() throws Exception {
		configure("Lausanne$$Genève$0$|");
		RemoteViewsService.RemoteViewsFactory rows = rows();
		// With the account's validity in the past, the factory returns one message row in place of
		// events.
		assertEquals(1, rows.getCount());
		// apply inflates the row's RemoteViews so that its text can be read.
		TextView row = rows.getViewAt(0).apply(mApp, null).findViewById(R.id.rowName);
		assertEquals(mApp.getString(R.string.WIDGET_EXPIRED), row.getText().toString());
	}

	@Test
	public void reloadAsksTheProviderToRefreshTheList() throws Exception {
		configure("Lausanne$$Genève$0$|");
		RemoteViewsService.RemoteViewsFactory rows = rows();

		// Clicking runs the pending intent set on reload. The last broadcast sent must then target
		// the provider with RELOAD_ACTION and the widget id.
		mWidgets.getViewFor(WIDGET).findViewById(R.id.reload).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent reload = shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1);
		assertEquals(STWidgetProvider.class.getName(), reload.getComponent().getClassName());
		assertEquals(STWidgetProvider.RELOAD_ACTION, reload.getAction());
		assertEquals(WIDGET, reload.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// the host answers notifyAppWidgetViewDataChanged by refreshing the same factory
		rows.onDataSetChanged();
		// Refreshing the same factory must still give a single row.
		assertEquals(1, rows.getCount());
	}
}
