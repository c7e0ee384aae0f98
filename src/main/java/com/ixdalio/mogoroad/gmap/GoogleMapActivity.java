/*
 * Draws a traffic map: markers for traffic infos from a shared data fetcher, point-of-interest
 * markers, one draggable marker for reporting a new event, and an optional itinerary line, with
 * the camera following the car while the user leaves the screen alone. onCreate restores zoom and
 * start position and requests the map asynchronously, and onMapReady applies them or a location
 * that arrived earlier. onStart launches two loops that run while mRun is true: one rebuilds
 * markers from a copy of the fetcher's data and auto-centers every second until dataChanged asks
 * for a new copy, the other pushes speed text to the screen. STCore and the fetcher call back
 * through setCurSpeed, setNewLocation, setMyLocationOnScreen and dataChanged.
 */
package com.ixdalio.mogoroad.gmap;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdalio.android.ad.common.BannerAdView;
import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.AdUtil;
import com.ixdalio.mogoroad.AnnounceMainActivity;
import com.ixdalio.mogoroad.AppLocale;
import com.ixdalio.mogoroad.BackgroundServiceHelper;
import com.ixdalio.mogoroad.CarLocationSource;
import com.ixdalio.mogoroad.MapInfo;
import com.ixdalio.mogoroad.MapInfoContainer;
import com.ixdalio.mogoroad.MapUtil;
import com.ixdalio.mogoroad.MogoRoadDataFetcher;
import com.ixdalio.mogoroad.PermissionManager;
import com.ixdalio.mogoroad.PoiDetailsActivity;
import com.ixdalio.mogoroad.R;
import com.ixdalio.mogoroad.STCore;
import com.ixdalio.mogoroad.ScreenWake;
import com.ixdalio.mogoroad.SpeedWarningLogic;
import com.ixdalio.mogoroad.SwissTrafficApplication;
import com.ixdalio.mogoroad.Util;
import com.ixdalio.mogoroad.VoiceAlarm;
import com.ixdalio.mogoroad.customgui.SpeedView;
import com.ixdalio.mogoroad.geocoding.RoadProvider;
import com.ixdalio.mogoroad.model.Poi;
import com.ixdalio.mogoroad.model.User;
import com.ixdalio.mogoroad.repository.PoiRepository;
import com.ixdalio.mogoroad.repository.UserRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class manage the Google Maps view
 * PERMISSION  ACCESS_LOCATION
 */
public class GoogleMapActivity extends FragmentActivity implements STCore.ISTCore, MogoRoadDataFetcher.IDataFetcherCallBack,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {

    /**
     * Fallback map center, used when no valid start position is found and when the user zooms out
     * below MIN_ZOOM_LEVEL.
     */
    public static final float DEFAULT_LATITUDE = 47.02895f; // Switzerland
    public static final float DEFAULT_LONGITUDE = 8.322144f;
    /**
     * Zoom used before any zoom level has been saved to preferences.
     */
    private static final float DEFAULT_ZOOMLEVEL = 9;

    /**
     * Preference keys for the saved zoom. The road key is only read in setup, where a larger road
     * zoom replaces the general one; every save of the general zoom also removes the road key.
     */
    private static final String PREFERENCE_ZOOMLEVEL = "zoomlevel";
    private static final String PREFERENCE_ZOOMLEVEL_ROAD = "zoomlevelRoad";
    /**
     * Zoom range the app keeps the camera in, enforced both by onCameraChange and by zoomMap; for
     * example a pinch to 20 is animated back to 19.
     */
    private static final float MAX_ZOOM_LEVEL = 19;
    private static final float MIN_ZOOM_LEVEL = 7;

    /**
     * Given in dp and multiplied by the screen density in addPolyLines, so at density 3 the line
     * is 30 px wide.
     */
    private static final float PATH_STROKE_WIDTH = 10;
    public static final int REQUEST_EVENT_INFO = 1;

    /**
     * Locations with a worse accuracy (in meters) are not shown on screen
     */
    private static final float MIN_ACCURACY_FOR_LOCATION = 10000;

    /**
     * Set to true the first time setup shows the POI information dialog, so the dialog appears
     * only once.
     */
    private static final String PREFERENCE_POI_DIALOG_SHOWN = "poi_dialog_shown";

    /**
     * Map App SetUp ---------------------------------------------------------------------------
     */
    private boolean isLocationSet = false;
    /**
     * Created in onMapReady only when fine or coarse location permission is granted, so it stays
     * null otherwise; onPause and onResume pause and resume it.
     */
    private CarLocationSource carLocationSource;
    /**
     * Null until onMapReady runs and again after onDestroy, which is why most map code checks it
     * first.
     */
    private GoogleMap mGmap;
    private UiSettings mUiSettings;
    /**
     * Current zoom, loaded from preferences, clamped and saved by onCameraChange, and used by
     * setMyLocationOnScreen when it centers the camera.
     */
    private float mZoomLevel = DEFAULT_ZOOMLEVEL;

    /**
     * Private copy of the fetcher's info vector, replaced on each refresh so that marker building
     * iterates a copy instead of the shared vector; Vector.clone copies the list, not the
     * elements.
     */
    private Vector<MapInfoContainer> mVInfos;

    private ImageView mIviewRoadType; // road type icon

    /**
     * Static, so the icons are decoded once per process and shared by later instances; the marker
     * loop indexes it with MapInfo.getType(), so types must be 0 to 6.
     */
    private static Bitmap[] mBitmapIcons;

    /**
     * When true the camera turns to the car's bearing; when false the zoom buttons reset to north
     * and auto-centering keeps the current bearing. Saved under "autobearing".
     */
    private boolean mAutoBearing = true;

    /**
     * Static; written by setCurSpeed and polled by the speed display thread, which redraws only
     * when the text differs from the last value it posted.
     */
    private static String mcurSpeed = "0"; // speed display

    /**
     * Selects the GPS or no-GPS color of the speed text in the speed display thread.
     */
    private static boolean mGPSMode; // ----- Speed Display - ----
    /**
     * Latest location from setNewLocation; read by the auto-center loop on a background thread and
     * by the bearing and zoom handlers.
     */
    private Location mCurLoc; // fix location
    private SpeedView mSpeedView;

    /**
     * Its polygons are removed from the map and the list emptied on every data refresh and in
     * onDestroy.
     */
    private ArrayList<Polygon> mListPolygons;

    /**
     * Loop flag shared by both threads started in onStart; onDestroy clears it, as does any
     * exception while copying the fetcher data, which ends both loops.
     */
    private boolean mRun;
    private Thread mThread;
    /**
     * Created in setup during onCreate, so it is bound to the UI thread and background threads
     * post view and map work through it.
     */
    private Handler mHandler;

    /**
     * Set in onPause and cleared in onResume. While it is true the auto-center loop does nothing,
     * and an onStart that finds it true returns without starting new threads.
     */
    private boolean mPause; // pause means that User Poped Up a dialog or Sys Dialog
    /**
     * False until onStart has started its threads; until then dispatchTouchEvent drops every
     * touch.
     */
    private boolean mInitOk;

    /**
     * Set by dataChanged; the refresh thread leaves its one-second polling loop and reloads the
     * markers.
     */
    private static boolean mMustRefreshData; // need to re-download data for current
    /**
     * Whether the action bar was last asked to show; auto-centering hides it and the next touch
     * shows it again.
     */
    private boolean mShowActionBar = true;
    private STCore mSTCore;
    /**
     * Time of the last touch in ms. Auto-centering waits until AUTOCENTER_TOUCH_VALIDITY has
     * passed since then; skipTouchedScreen moves it far enough into the past to end the wait.
     */
    private long mLastTimeTouch;

    /**
     * True when the last parsed speed is above 4; auto-centering only runs while it is true.
     */
    private boolean mOnRoad;
    /**
     * Maps each traffic info marker, and the new event marker, to its MapInfo so onMarkerClick can
     * tell what was tapped.
     */
    private HashMap<Marker, MapInfo> mMarkersMap;

    /**
     * Itinerary line; once it is set, the last-itinerary menu item draws nothing more.
     */
    private PolylineOptions mPathOptions;
    /**
     * When the loop last centered the camera; with AUTOCENTER_INTERVAL it allows at most one
     * camera animation every 4 s.
     */
    private long mAutoCenterTime;
    private static final long AUTOCENTER_INTERVAL = 4000;

    /**
     * skipTouchedScreen subtracts both delays: at now = 100000 it sets the touch time to 70000,
     * which is 30 s old and so past both the 20 s and the 10 s limits.
     */
    private static final long GMAP_TOUCH_DELAY = 20000;
    private static final long AUTOCENTER_TOUCH_VALIDITY = 10000;
    /**
     * One toast reused by both showMessage methods, so a new message replaces the text of the
     * current toast.
     */
    private Toast m_toast;

    /**
     * Request code for the announce screen opened from the new event marker; its result arrives in
     * onActivityResult.
     */
    private static final int REQUEST_ANNOUNCE = 0;
    /**
     * Draggable marker placed by a long press. While it exists, auto-centering stops so it stays
     * in view; newEventMarkerLatLng holds its position so a marker refresh can recreate it.
     */
    private Marker newEventMarker;
    private LatLng newEventMarkerLatLng;
    private SharedPreferences preferences;

    /**
     * Countdown of the call dialog; cancelled and set to null when the dialog is cancelled or its
     * button pressed.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Orientation used for the last logo padding; onConfigurationChanged recomputes the padding
     * only when the orientation differs.
     */
    private int orientation;

    /**
     * Read from the "ads" extra, default true. When true the screen is held in portrait and
     * getShowPois always returns true.
     */
    private boolean displayAds;
    private boolean showPois;

    /**
     * Only created in setup when the static icons are still null, so a later instance keeps it
     * null and decodeResource then uses default options for the POI fallback icon.
     */
    private BitmapFactory.Options bitmapFactoryOptions;

    private PermissionManager permissionManager;

    /**
     * Set from the PoiRepository callback thread and drawn by putPoiMarkers.
     */
    private List<Poi> pois;
    /**
     * Created in onCreate before the POI thread starts and set to null in onDestroy; onMarkerClick
     * checks it for null.
     */
    private Map<Marker, Poi> poiMarkers;

    /**
     * Null until the background load in loadUser finishes, so the long-press and signal handlers
     * check it before use.
     */
    private User user;
    private boolean userLoading;
    /**
     * Kept so onDestroy can dismiss the first-run POI dialog when the activity is finishing.
     */
    private AlertDialog poiDialog;

    private BannerAdView adView = null;

    /**
     * While true, setMyLocationOnScreen stores the location for onMapReady instead of moving the
     * camera.
     */
    private boolean isMapStarting = false;

    /**
     * Start position computed in setup and applied in onMapReady, unless an accurate location
     * arrived before the map was ready.
     */
    private LatLng initialLatlng = null;

    /**
     * Set in onMapReady when fine or coarse location permission is granted.
     */
    private boolean hasLocalizationPermission = false;

    /**
     * Most recent accurate location received while the map was not ready; onMapReady centers on it
     * instead of initialLatlng.
     */
    private Location locationOnScreenToSetWhenMapReady = null;

    /**
     * Told about pause and resume of this activity in onPause and onResume.
     */
    private BackgroundServiceHelper backgroundServiceHelper = SwissTrafficApplication.getInstance().getBackgroundServiceHelper();

    /**
     * Static switch for the verbose logging guarded throughout the class.
     */
    public static boolean LOG;

    /**
     * create and init map screen
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and locale are applied before setContentView so the inflated layout uses them.
        setTheme(AppLocale.getTheme(this));
        AppLocale.setLocale(this);

        // A missing extra means ads are shown. With ads the screen is held in portrait; without
        // them the device decides.
        displayAds = getIntent().getBooleanExtra("ads", true);
        if(LOG) {
            Log.i("IDMOBILE", this + ".onCreate: displayAds=" + displayAds);
        }

        if(displayAds){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.gmapview);

        ViewUtil.applyWindowInsets(findViewById(R.id.mapgooglayout));

        // Must follow setContentView, because it looks up the ad view in the inflated layout.
        setupAds(displayAds);

        // Depends on displayAds having been read above, since with ads POIs are always shown.
        showPois = getShowPois();

        permissionManager = new PermissionManager(this);
        permissionManager.checkLocationPermission();

        // setup assigns preferences, the handler and the marker collections, so it must run before
        // loadUser, which reads preferences.
        setup();

        loadUser();
    }

    /**
     * Setup ad banner
     *
     * @param isAdDisplayed true if banner ad should be displayed
     */
    private void setupAds(boolean isAdDisplayed) {
        // The ad view is looked up even when ads are off; it stays non-null and is only hidden, so
        // onPause, onResume and onDestroy still call pause, resume and destroy on it.
        adView = findViewById(R.id.adView);
        if (isAdDisplayed) {
            adView.setVisibility(View.VISIBLE);
            AdUtil.setupBanner(this, adView, 1);

        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * setup information map
     */
    private void setup() {
        // Created once with empty text and reused by showMessage.
        m_toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        // Keeps the display on while this screen is visible, when ScreenWake asks for it.
        if (ScreenWake.alwayOnScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Lets the map appear over the lock screen and dismisses a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mMarkersMap = new HashMap <>();
        mListPolygons = new ArrayList <>();
        // Created on the UI thread during onCreate, so runnables posted here run on the UI thread.
        mHandler = new Handler();
        mRun = true;
        mSpeedView = findViewById(R.id.speedview);
        mIviewRoadType = this.findViewById(R.id.GMTIVRoadType);
        preferences = PreferencesUtil.getPreferences(getApplicationContext());
        // The flag is saved before the dialog is shown, so the dialog is not shown again even if
        // this screen closes right away.
        if(!preferences.getBoolean(PREFERENCE_POI_DIALOG_SHOWN, false)) {
            // first time, inform about the pois
            preferences.edit().putBoolean(PREFERENCE_POI_DIALOG_SHOWN, true).apply();
            poiDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icondial).setTitle(R.string.FILTER_POIS).setMessage(R.string.poi_dialog).setPositiveButton("OK", null).create();
            poiDialog.show();
        }
        // Merges the two saved zooms. Example: zoomlevel 9 and zoomlevelRoad 14 give 14, which is
        // saved as zoomlevel and the road key removed; a missing road key reads as 0 and changes
        // nothing.
        mZoomLevel = preferences.getFloat(PREFERENCE_ZOOMLEVEL, DEFAULT_ZOOMLEVEL);
        float zoomLevelRoad = preferences.getFloat(PREFERENCE_ZOOMLEVEL_ROAD, 0);
        if(LOG) {
            Log.d("IDMOBILE", this + ".onCreate: from preferences, mZoomLevel=" + mZoomLevel + " zoomLevelRoad=" + zoomLevelRoad);
        }
        if(zoomLevelRoad > mZoomLevel) {
            // road zoom level is higher > use it instead
            mZoomLevel = zoomLevelRoad;
            if(LOG) {
                Log.d("IDMOBILE", this + ".onCreate: saving zoom level " + mZoomLevel);
            }
            preferences.edit().remove(PREFERENCE_ZOOMLEVEL_ROAD).putFloat(PREFERENCE_ZOOMLEVEL, mZoomLevel).apply();
        }


        // Restores the auto-bearing choice saved by the toggle button, default on.
        mAutoBearing = preferences.getBoolean("autobearing", true);

        // RESIZE BITMAPS
        if (mBitmapIcons == null) {
            // Runs only while the static icons are still null, so the decoding is done once per
            // process.
            bitmapFactoryOptions = new BitmapFactory.Options();
            // Screens with either side at least 800 px use full-size icons; smaller screens decode
            // at half width and height, so a 64x64 image becomes 32x32.
            boolean largeScreen = getResources().getDisplayMetrics().heightPixels >= 800 | getResources().getDisplayMetrics().widthPixels >= 800;
            if (!largeScreen) {
                bitmapFactoryOptions.inSampleSize = 2;
            }
            // The order is what MapInfo.getType() indexes in the refresh loop, so it must match
            // the type values.
            mBitmapIcons = new Bitmap[7];
            mBitmapIcons[0] = BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_travaux, bitmapFactoryOptions);
            mBitmapIcons[1] = BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_trafic, bitmapFactoryOptions);
            mBitmapIcons[2] = BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_speedlimit, bitmapFactoryOptions);
            mBitmapIcons[3] = BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_travaux_a, bitmapFactoryOptions);
            mBitmapIcons[4] = BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_trafic_a, bitmapFactoryOptions);
            mBitmapIcons[5] = BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_speedlimit_a, bitmapFactoryOptions);
            mBitmapIcons[6] = BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_col, bitmapFactoryOptions);
        }

        // getMapAsync delivers the map later to onMapReady on the UI thread; until then mGmap is
        // null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(this);

        ImageView signalInfo = this.findViewById(R.id.gmap_signal_info);
        // Users who are not allowed to report events get the call countdown instead of the report
        // dialog; a null user goes to the report dialog. The touch time is reset so auto-centering
        // is not held back by the tap.
        signalInfo.setOnClickListener((v) -> {
            skipTouchedScreen();
            if(user != null && !user.isEventAllowed()) {
                showCallTimerDialog();
            } else {
                mSTCore.signalInfoMap();
            }
        });

        // Map Filter
        ImageView mapFilterImageView = this.findViewById(R.id.map_filter_infoGmap);
        // Opens the filter dialog; its callback redraws or removes the POI markers.
        mapFilterImageView.setOnClickListener((v) -> {
            showMapFilterDialog();
            skipTouchedScreen();
        });

        ImageView autob = findViewById(R.id.autobearing);
        // Flips auto-bearing, saves it with a synchronous commit (with apply as the fallback),
        // then animates the camera to the car with the new bearing while keeping zoom and tilt.
        // Does nothing before the map is ready.
        autob.setOnClickListener((v) -> {
            if (mGmap == null) {
                return;
            }
            try {
                mAutoBearing = !mAutoBearing;
                autob.setImageResource(mAutoBearing ? R.drawable.btnavon : R.drawable.btnavoff);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("autobearing", mAutoBearing);
                boolean success = editor.commit();
                if (!success) {
                    Log.e("IDMOBILE", "SwissTrafficApplication.onAuthorithyRecognized: Error saving autobearing");
                    Analytics.getInstance(GoogleMapActivity.this).onError("autobearing_commit");
                    editor.apply();
                }
                // change camera position
                CameraPosition curCameraPos = mGmap.getCameraPosition();
                CameraPosition.Builder cameraPosBuilder = CameraPosition.builder();
                if(LOG) {
                    Log.d("IDMOBILE", this + ".onClick: mCurLoc=" + mCurLoc);
                }
                LatLng target = curCameraPos.target;

                // Falls back to the provider's inaccurate location. If both are null the target
                // stays where it is and the bearing resets to north.
                Location newCameraLocation = this.mCurLoc;
                if(newCameraLocation == null) {
                    newCameraLocation = SwissTrafficApplication.getInstance().getCarLocationProvider().getCurrentInaccurateLocation();
                }
                if(LOG) {
                    Log.d("IDMOBILE", this + ".onClick: newCameraLocation=" + newCameraLocation);
                }
                if (newCameraLocation == null) {
                    cameraPosBuilder.bearing(0);
                } else {
                    target = new LatLng(newCameraLocation.getLatitude(), newCameraLocation.getLongitude());
                    cameraPosBuilder.bearing(mAutoBearing ? newCameraLocation.getBearing() : 0);
                }
                cameraPosBuilder.target(target);
                cameraPosBuilder.zoom(curCameraPos.zoom);
                cameraPosBuilder.tilt(curCameraPos.tilt);
                mGmap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosBuilder.build()));
            } catch(Exception e) {
                if(LOG) {
                    Log.e("IDMOBILE", this + ".onClick: Exception setting auto bearing", e);
                }
            }
            // Resets the touch time after the toggle so auto-centering can resume at once.
            skipTouchedScreen();
        });
        autob.setImageResource(mAutoBearing ? R.drawable.btnavon : R.drawable.btnavoff);

        try {
            // Initial copy of the infos; if the fetcher or its vector is unavailable the exception
            // clears mRun, so the threads started in onStart stop at their first check.
            mVInfos = (Vector<MapInfoContainer>) MogoRoadDataFetcher.getInstance().getInfosMap().clone();
        } catch (Exception e) {
            mRun = false;
        }

        // initial position, from the intent or from the last saved position
        String geoInitString = (String) getIntent().getCharSequenceExtra("geoinit");
        if(LOG) {
            Log.e("IDMOBILE", this+".onCreate: geoinit="+geoInitString);
        }
        double longitude;
        double latitude;
        if(geoInitString == null) {
            // Stored as floats by onStop under these keys.
            latitude = preferences.getFloat("lstlat", DEFAULT_LATITUDE);
            longitude = preferences.getFloat("lstlon", DEFAULT_LONGITUDE);
            if(LOG) {
                Log.e("IDMOBILE", this+".onCreate: from preferences, latitude="+latitude+" longitude="+longitude);
            }
        } else {
            // Each part is parsed in turn and a NumberFormatException keeps the default for
            // whatever did not parse; for example "46.5|x" gives latitude 46.5 and the default
            // longitude.
            String[] parts = geoInitString.split("\\|");
            // Center Switzerland for the parts that cannot be parsed
            latitude = DEFAULT_LATITUDE;
            longitude = DEFAULT_LONGITUDE;
            try {
                latitude = Double.parseDouble(parts[0]);
                longitude = Double.parseDouble(parts[1]);
                if(LOG) {
                    Log.e("IDMOBILE", this + ".onCreate: from map, latitude=" + latitude + " longitude=" + longitude);
                }
            } catch (NumberFormatException e) {
                Log.e("IDMOBILE", this + ".onCreate: NumberFormatException parsing " + geoInitString);
            }
        }
        // Any value outside latitude 45 to 48 or longitude 5 to 10.5 resets both to the default
        // center; for example 0/0 is replaced.
        if(latitude < 45 || latitude > 48 || longitude < 5 || longitude > 10.5) {
            if(LOG) {
                Log.d("IDMOBILE", this + ".onCreate: centering to Switzerland");
            }
            // Center Switzerland
            latitude = DEFAULT_LATITUDE;
            longitude = DEFAULT_LONGITUDE;
        }
        // should be applied once the map is ready

        initialLatlng = new LatLng(latitude, longitude);
        if(LOG) {
            Log.d("IDMOBILE", this + ".onCreate: initialLatlng=" + initialLatlng);
        }

        // Restores the saved screen brightness; a value of 0 or less leaves the system brightness.
        if (STCore.getBrightness() > 0) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = STCore.getBrightness();
            getWindow().setAttributes(lp);
        }

        // init Traffic Service ----------------------------
        mSTCore = new STCore(this, this);
        mSTCore.initCore();

        // initialize data fetcher
        if (MogoRoadDataFetcher.getInstance() != null) {
            // Registers this activity so the fetcher calls dataChanged when map data changes.
            MogoRoadDataFetcher.getInstance().setDataFetcherCallback(this, this);
        }

        // Check for update
        ((SwissTrafficApplication)getApplication()).checkForUpdates(this);

        // Show POIs
        if (poiMarkers == null) {
            // POIs are requested off the UI thread. The callback stores them and, if the map is
            // ready and POIs are shown, draws them on the UI thread; otherwise the refresh loop
            // draws them after its next marker rebuild.
            poiMarkers = new HashMap<>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        // Null when no location has arrived yet; the repository then gets no
                        // coordinates.
                        LatLng coordinates = null;
                        if (mCurLoc != null) {
                            coordinates = new LatLng(mCurLoc.getLatitude(), mCurLoc.getLongitude());
                        }
                        PoiRepository.getInstance(GoogleMapActivity.this).getPois(AppLocale.getLang(), coordinates, new PoiRepository.OnPoisSetCallback() {
                            @Override
                            public void onPoisSet(List<Poi> refreshedPois) {
                                pois = refreshedPois;
                                if (showPois && mGmap != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            putPoiMarkers();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }).start();
        } else if (showPois && mGmap != null) {
            putPoiMarkers();
        }
    }

    /**
     * Moves the touch time into the past so the next auto-center check treats the screen as
     * untouched; used after button taps that should not pause auto-centering.
     */
    public void skipTouchedScreen() {
        if(LOG) {
            Log.d("IDMOBILE", this + ".skipTouchedScreen");
        }
        mLastTimeTouch = System.currentTimeMillis() - GMAP_TOUCH_DELAY - AUTOCENTER_TOUCH_VALIDITY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(LOG) {
            Log.i("IDMOBILE", this + ".onConfigurationChanged: newConfig=" + newConfig);
        }
        super.onConfigurationChanged(newConfig);
        // Only recomputes the logo padding when the orientation changed and the map exists, since
        // the padding is applied to the map or its logo.
        if(newConfig.orientation != orientation && mGmap != null){
            setGoogleLogoPosition();
        }
    }

    /**
     * Measures the zoom-out button with unspecified specs, so it returns the height the button
     * asks for even before layout; used as bottom padding in portrait.
     */
    private int getZoomLessViewHeight() {
        View zoomLessView = this.findViewById(R.id.zoom_less);
        zoomLessView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int zoomLessHeight = zoomLessView.getMeasuredHeight();
        if(LOG) {
            Log.i("IDMOBILE", this + ".getZoomLessViewHeight: zoomLessHeight=" + zoomLessHeight);
        }
        return zoomLessHeight;
    }

    /**
     * Centers the map logo horizontally above the zoom buttons. Example in portrait, 1080x1920 at
     * density 3: size 1080, logo 228 px, left padding (1080 - 228) / 2 = 426 and bottom padding
     * the button height; in landscape 1920x1080, size 960, left padding 366 and bottom 0.
     */
    private void setGoogleLogoPosition(){
        // Get the visible screen size
        int newPaddingX;
        int newPaddingY;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        // Compute the new padding
        // Bottom padding must be set smaller because of other container on XML
        int paddingBottom = 0;
        paddingBottom = getZoomLessViewHeight();
        int size = 0;
        // Saved so onConfigurationChanged can tell whether the orientation changed.
        orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                if(displayWidth > displayHeight){
                    size = displayHeight;
                } else {
                    size = displayWidth;
                }
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                size = displayWidth / 2;
                if (displayWidth < displayHeight) {
                    size = displayHeight / 2;
                }
                paddingBottom = 0;
                break;
            }
            default: {
                paddingBottom = 0;
                break;
            }
        }
        // get size of the logo
        int logoSize = Math.round(76 * getResources().getDisplayMetrics().density);
        newPaddingX = (int) Math.round((size - logoSize) * 0.5);
        newPaddingY = 0;
        // Find the watermark
        ViewGroup container = findViewById(R.id.mapgooglayout);
        // If a view tagged "GoogleWatermark" exists only that view is padded; otherwise the map
        // itself is padded, which also shifts its controls and the point the camera centers on.
        View watermark = container.findViewWithTag("GoogleWatermark");
        if ( watermark == null ) {
            // Set google padding
            mGmap.setPadding(newPaddingX, newPaddingY, 0, paddingBottom);
        } else {
            // Set watermark padding
            watermark.setPadding(newPaddingX, newPaddingY, 0, paddingBottom);
        }

    }

    @Override
    public void onMapReady(GoogleMap googlemap) {
        if(LOG) {
            Log.d("IDMOBILE", this + ".onMapReady");
        }
        // Stores the map and wires all map listeners; the rest of the class checks mGmap to know
        // the map is ready.
        mGmap = googlemap;
        mGmap.setOnMarkerClickListener(this);
        mGmap.setOnMarkerDragListener(this);
        mGmap.setTrafficEnabled(true);
        mGmap.setBuildingsEnabled(true);

        // A tap anywhere on the map removes the pending new event marker and forgets its position.
        mGmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (newEventMarker != null) {
                    mMarkersMap.remove(newEventMarker);
                    newEventMarker.remove();
                    newEventMarker = null;
                }
                newEventMarkerLatLng = null;
            }
        });
        // A long press places the new event marker only for a loaded user allowed to report;
        // before the user is loaded it does nothing.
        mGmap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                if(LOG) {
                    Log.d("IDMOBILE", this + ".onMapLongClick: user=" +  user);
                }
                if(user != null && user.isEventRepostAllowed()) {
                    newEventMarkerLatLng = latLng;
                    putNewEventMarker();
                }
            }
        });

        // Clamps and saves the zoom. Example: a pinch to 20 saves 19 and animates to 19 on the
        // same target; 5.5 saves 7 and animates to the default center; 12 is just saved. The
        // change caused by the animation then equals mZoomLevel and is ignored.
        mGmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                float zoomLevel = cameraPosition.zoom;
                if(LOG) {
                    Log.d("IDMOBILE", this + ".onCameraChange: zoomLevel=" + zoomLevel + " MIN_ZOOM_LEVEL=" + MIN_ZOOM_LEVEL + " MAX_ZOOM_LEVEL=" + MAX_ZOOM_LEVEL);
                }
                // Panning or rotating at the same zoom is ignored; only zoom changes are handled.
                if(mZoomLevel != zoomLevel) {
                    double latitude = cameraPosition.target.latitude;
                    double longitude = cameraPosition.target.longitude;
                    if (zoomLevel > MAX_ZOOM_LEVEL) {
                        if(LOG) {
                            Log.d("IDMOBILE", this + ".onCameraChange: lowering mZoomLevel to MAX_ZOOM_LEVEL=" + MAX_ZOOM_LEVEL);
                        }
                        mZoomLevel = MAX_ZOOM_LEVEL;
                        if(LOG) {
                            Log.d("IDMOBILE", this + ".onCreate: saving zoom level " + mZoomLevel);
                        }
                        preferences.edit().remove(PREFERENCE_ZOOMLEVEL_ROAD).putFloat(PREFERENCE_ZOOMLEVEL, mZoomLevel).apply();
                        animateCamera(latitude, longitude, MAX_ZOOM_LEVEL);
                    } else if (zoomLevel < MIN_ZOOM_LEVEL) {
                        if(LOG) {
                            Log.d("IDMOBILE", this + ".onCameraChange: setting default location and increasing mZoomLevel to MIN_ZOOM_LEVEL=" + MAX_ZOOM_LEVEL);
                        }
                        mZoomLevel = MIN_ZOOM_LEVEL;
                        if(LOG) {
                            Log.d("IDMOBILE", this + ".onCreate: saving zoom level " + mZoomLevel);
                        }
                        preferences.edit().remove(PREFERENCE_ZOOMLEVEL_ROAD).putFloat(PREFERENCE_ZOOMLEVEL, mZoomLevel).apply();
                        animateCamera(DEFAULT_LATITUDE, DEFAULT_LONGITUDE, MIN_ZOOM_LEVEL);
                    } else {
                        mZoomLevel = zoomLevel;
                        if(LOG) {
                            Log.d("IDMOBILE", this + ".onCreate: saving zoom level " + mZoomLevel);
                        }
                        preferences.edit().remove(PREFERENCE_ZOOMLEVEL_ROAD).putFloat(PREFERENCE_ZOOMLEVEL, mZoomLevel).apply();
                    }
                }
            }
        });

        // Gestures stay enabled, while the built-in compass, zoom buttons, location button,
        // toolbar and indoor picker are turned off; the layout has its own zoom and bearing
        // buttons.
        mUiSettings = mGmap.getUiSettings();
        mUiSettings.setRotateGesturesEnabled(true);
        mUiSettings.setTiltGesturesEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        mUiSettings.setScrollGesturesEnabled(true);
        mUiSettings.setCompassEnabled(false);
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setMyLocationButtonEnabled(false);
        mUiSettings.setMapToolbarEnabled(false);
        mGmap.setIndoorEnabled(false);
        mUiSettings.setIndoorLevelPickerEnabled(false);
        Button btnZoomMore = this.findViewById(R.id.zoom_more);
        btnZoomMore.setSoundEffectsEnabled(true);
        Button btnZoomLess = this.findViewById(R.id.zoom_less);
        btnZoomLess.setSoundEffectsEnabled(true);

        // Needs the map, because without a tagged watermark the padding goes to the map itself.
        setGoogleLogoPosition();

        if(LOG) {
            Log.d("IDMOBILE", this + ".onMapReady: locationOnScreenToSetWhenMapReady=" + locationOnScreenToSetWhenMapReady);
        }

        // Centers on the saved or intent start position unless an accurate location arrived before
        // the map was ready.
        if(locationOnScreenToSetWhenMapReady == null) {
            if (LOG) {
                Log.d("IDMOBILE", this + ".onMapReady: moving to initial settings, initialLatlng=" + initialLatlng + " mZoomLevel=" + mZoomLevel);
            }
            mGmap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatlng, mZoomLevel));
        } else {
            if (LOG) {
                Log.d("IDMOBILE", this + ".onMapReady: moving to locationOnScreenToSetWhenMapReady");
            }
            setMyLocationOnScreen(locationOnScreenToSetWhenMapReady);
        }

        // Either fine or coarse permission enables the location dot, with positions fed by
        // CarLocationSource from the app's car location provider.
        boolean hasFineLocationPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean hasCoarseLocationPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if(LOG) {
            Log.d("IDMOBILE", this + ".onMapReady: fineLocationGranted=" + hasFineLocationPermission + " coarseLocationGranted=" + hasCoarseLocationPermission);
        }
        if(hasFineLocationPermission || hasCoarseLocationPermission) {
            hasLocalizationPermission = true;
            carLocationSource = new CarLocationSource(SwissTrafficApplication.getInstance().getCarLocationProvider());
            mGmap.setLocationSource(carLocationSource);
            mGmap.setMyLocationEnabled(true);
        }
    }

    /**
     * Zoom the map by the given delta.
     */
    private void zoomMap(int delta) {
        // Changes zoom by delta from the camera's current zoom, keeping target and tilt, and
        // clamps the result first to 7 to 19 and then to the map's own limits. Example: 18.6 + 1 =
        // 19.6 becomes 19. The bearing is the car's with auto-bearing on and a location known,
        // otherwise north.
        if(LOG) {
            Log.d("IDMOBILE", this + ".zoomMap: deltaZoomLevel=" + delta);
        }
        if (mGmap == null) {
            return;
        }
        CameraPosition curCameraPos = mGmap.getCameraPosition();
        CameraPosition.Builder cameraPosBuilder = CameraPosition.builder();
        if (mCurLoc == null) {
            cameraPosBuilder.bearing(0);
        } else {
            cameraPosBuilder.bearing(mAutoBearing ? mCurLoc.getBearing() : 0);
        }
        cameraPosBuilder.target(curCameraPos.target);
        cameraPosBuilder.tilt(curCameraPos.tilt);
        float zoomValue = mGmap.getCameraPosition().zoom + delta;
        if (zoomValue > MAX_ZOOM_LEVEL) {
            zoomValue = MAX_ZOOM_LEVEL;
        }
        if (zoomValue < MIN_ZOOM_LEVEL) {
            zoomValue = MIN_ZOOM_LEVEL;
        }
        if (zoomValue > mGmap.getMaxZoomLevel()) {
            zoomValue = mGmap.getMaxZoomLevel();
        }
        if (zoomValue < mGmap.getMinZoomLevel()) {
            zoomValue = mGmap.getMinZoomLevel();
        }
        if(LOG) {
            Log.d("IDMOBILE", this + ".zoomMap: zoomLevel=" + zoomValue);
        }
        cameraPosBuilder.zoom(zoomValue);
        mGmap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosBuilder.build()));
    }

    /**
     * event onClick ZoomIn button
     * @param v view
     */
    public void MapZoomIn(View v) {
        zoomMap(+1);
    }

    /**
     * event onClick ZoomOut button
     * @param v view
     */
    public void MapZoomOut(View v) {
        zoomMap(-1);
    }

    /**
     * Pause application
     */
    @Override
    public void onPause() {
        // Stops location updates and pauses the ad. The background threads keep running, but
        // setting mPause makes the auto-center loop do nothing until onResume.
        if(LOG) {
            Log.i("IDMOBILE", this + ".onPause");
        }
        if(carLocationSource != null) {
            // stop receiving location updates
            carLocationSource.pause();
        }
        if (adView != null) {
            if(LOG) {
                Log.i("IDMOBILE", this + ".onPause: pausing adView");
            }
            adView.pause();
        }
        backgroundServiceHelper.onActivityPaused(this);
        super.onPause();
        mPause = true;
    }

    /**
     * Stop application
     */
    @Override
    public void onStop() {
        // Saves the camera zoom and target for the next start; commit is synchronous and apply is
        // the fallback when it reports failure. Coordinates are stored as floats under the keys
        // setup reads.
        if(LOG) {
            Log.i("IDMOBILE", "onStop");
        }
        super.onStop();
        if (mGmap != null) {
            try {
                SharedPreferences.Editor ed = preferences.edit();
                ed.putFloat(PREFERENCE_ZOOMLEVEL, mGmap.getCameraPosition().zoom);
                ed.putFloat("lstlon", (float) mGmap.getCameraPosition().target.longitude);
                ed.putFloat("lstlat", (float) mGmap.getCameraPosition().target.latitude);
                boolean success = ed.commit();
                if (!success) {
                    Log.e("IDMOBILE", "GoogleMapActivity.onStop: Error saving data");
                    Analytics.getInstance(GoogleMapActivity.this).onError("data_commit");
                    ed.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * TOUCH EVENTS !!!!!!!!!!!!!!!!!!!!!!!!!
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Until onStart has finished, touches are dropped entirely and never reach the views or
        // the map.
        if (!mInitOk) {
            return false;
        }
        try {
            // The event is passed to the views and the map first; errors thrown during that
            // dispatch are ignored.
            super.dispatchTouchEvent(event);
        } catch (Exception e) {
            // event dispatch errors are ignored
        }

        if (event == null) {
            return false;
        }
        // Every touch holds auto-centering back for AUTOCENTER_TOUCH_VALIDITY.
        mLastTimeTouch = System.currentTimeMillis();
        // show tool bar
        if (!mShowActionBar) {
            mShowActionBar = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    if (mLastTimeTouch < System.currentTimeMillis() - GMAP_TOUCH_DELAY) {
                        return;
                    }
                    showActionBar(true);
                }

            }.start();
        }
        return false;
    }

    /**
     * Posts to the UI thread because callers include background threads; a theme without an action
     * bar returns null and nothing happens.
     */
    private void showActionBar(final boolean val) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActionBar b = getActionBar();
                    if(b == null) {
                        return;
                    }
                    if (val && !b.isShowing()) {
                        b.show();
                    } else if (!val && b.isShowing()) {
                        b.hide();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if(LOG) {
            Log.e("IDMOBILE", this + ".onStart: mPause=" + mPause);
        }
        // onPause always sets mPause, so an onStart after onStop finds it true and only clears it;
        // the threads started on the first onStart keep running and are not started twice.
        if (mPause) {
            if(LOG) {
                Log.e("IDMOBILE", this+".onStart: SET PAUSE FALSE");
            }
            mPause = false;
            if(LOG) {
                Log.e("IDMOBILE", this+".onStart: was in pause return");
            }
            return;
        }

        if (MogoRoadDataFetcher.getInstance() != null) {
            // Lets the fetcher set itself up before the refresh thread reads its data.
            MogoRoadDataFetcher.getInstance().init();
        }
        String hash = (String) getIntent().getCharSequenceExtra("hash");
        // Refresh thread: copies the fetcher data, rebuilds all markers on the UI thread, then
        // checks once a second whether to auto-center, until dataChanged asks for a new copy or
        // mRun turns false.
        mThread = new Thread() {
            public void run() {
                while (mRun) {
                    try {
                        Log.e("IDMOBILE", GoogleMapActivity.this+".onStart.run: get new DATA");
                        // The flag is cleared before the copy, so a dataChanged that arrives while
                        // the markers are rebuilt causes another pass.
                        mMustRefreshData = false;
                        mVInfos = (Vector<MapInfoContainer>) MogoRoadDataFetcher.getInstance().getInfosMap().clone();
                        final int len = mVInfos.size();
                        // When the copy is empty nothing is posted, so the markers already on the
                        // map stay.
                        if (len > 0) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    try {

                                        // Markers
                                        for (Marker m : mMarkersMap.keySet()) {
                                            m.remove();
                                        }
                                        mMarkersMap.clear();

                                        // Polygons
                                        for (Polygon p : mListPolygons) {
                                            p.remove();
                                        }
                                        mListPolygons.clear();

                                        for (int i = 0; i < len; i++) {

                                            // Each container holds several infos; each info's type
                                            // picks its icon from the static array.
                                            MapInfo[] infos = mVInfos.elementAt(i).getList();

                                            for (int j = 0; j < infos.length; j++) {
                                                MarkerOptions markerOpt = new MarkerOptions();
                                                markerOpt.position(new LatLng(infos[j].getLatitude(),infos[j].getLongitude()));
                                                markerOpt.icon(BitmapDescriptorFactory.fromBitmap(mBitmapIcons[infos[j].getType()]));
                                                // Anchored at the image center so the icon sits on
                                                // the event position.
                                                markerOpt.anchor(0.5f, 0.5f);
                                                Marker marker = mGmap.addMarker(markerOpt);
                                                mMarkersMap.put(marker, infos[j]);
                                            }
                                        }
                                        // restore new event marker, if any
                                        putNewEventMarker();
                                        if (showPois) {
                                            putPoiMarkers();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                }
                            });
                        }

                        // Polls once a second until a refresh is requested or the activity is
                        // destroyed.
                        while (mRun && !mMustRefreshData) {

                            boolean stillTouchScreen = System.currentTimeMillis() - mLastTimeTouch < AUTOCENTER_TOUCH_VALIDITY;
                            if (LOG) {
                                Log.d("IDMOBILE", this + ": mLastTimeTouch=" + mLastTimeTouch + " touchedScreen=" + stillTouchScreen + " mPause=" + mPause + " mOnRoad=" + mOnRoad + " isLocationSet=" + isLocationSet +" mCurLoc=" + mCurLoc);
                            }
                            // Auto-centering needs every condition: not paused, speed above 4, no
                            // touch for 10 s, a location accepted by setMyLocationOnScreen, and a
                            // current location.
                            if (!mPause && mOnRoad && !stillTouchScreen && isLocationSet && mCurLoc != null) {
                                // Hides the action bar once per showing, so a driving user sees
                                // the full map.
                                if (mShowActionBar) {
                                    mShowActionBar = false;
                                    showActionBar(false);
                                }
                                // move map according to the location... only if newEventMarker is not displayed
                                if (System.currentTimeMillis() - mAutoCenterTime > AUTOCENTER_INTERVAL
                                        && newEventMarker == null) {
                                    mAutoCenterTime = System.currentTimeMillis();
                                    if (LOG) {
                                        Log.d("IDMOBILE", this + ": centering map");
                                    }
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LatLng latLng = new LatLng(mCurLoc.getLatitude(), mCurLoc.getLongitude());
                                                CameraPosition curCameraPos = mGmap.getCameraPosition();
                                                CameraPosition.Builder cameraPosBuilder = CameraPosition.builder();
                                                // With auto-bearing off the camera keeps its current
                                                // bearing instead of turning north.
                                                cameraPosBuilder.bearing(mAutoBearing ? mCurLoc.getBearing() : curCameraPos.bearing); // use the previous one
                                                cameraPosBuilder.target(latLng);
                                                cameraPosBuilder.zoom(curCameraPos.zoom);
                                                cameraPosBuilder.tilt(curCameraPos.tilt);
                                                mGmap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosBuilder.build()));
                                            } catch (Exception e) {
                                                // method invoked after onStop()
                                            }
                                        }
                                    });
                                }
                            }
                            try {
                                // Sets the one-second rhythm of the auto-center checks and of the
                                // refresh response time.
                                sleep(1000);
                            } catch (Exception e) {
                            }
                        }

                    } catch (Exception e) {
                        mRun = false;
                        if(LOG) {
                            Log.e("IDMOBILE", "Thread error exit", e);
                        }
                    }
                }
                if(LOG) {
                    Log.e("IDMOBILE", "END THREAD");
                }
            }
        };
        mThread.start();

        // Speed display thread: checks every 100 ms and posts an update only when the speed text
        // or GPS mode differs from the last one posted. The text is shown in the warning color
        // when SpeedWarningLogic reports an exceeded limit, otherwise in the GPS or no-GPS color.
        new Thread() {
            public void run() {
                // Looked up on this thread but only changed inside runnables posted to the UI
                // thread.
                TextView tv = findViewById(R.id.GMTextViewKMH);
                String curspd = "";
                boolean curbgps = false;
                while (mRun) {
                    if (!curspd.equals(mcurSpeed) || curbgps != mGPSMode) {
                        final boolean bgps = mGPSMode;
                        final String kmh = mcurSpeed;
                        mHandler.post(new Runnable() {
                            public void run() {
                                SpeedWarningLogic sl = SpeedWarningLogic.getInstance();
                                if(sl != null && sl.isUpLimitedSpeed()) {
                                    tv.setTextColor(STCore.SPEED_COL_WARNING);
                                } else {
                                    tv.setTextColor(bgps ? STCore.SPEED_COL_GPS : STCore.SPEED_COL_NOGPS);
                                }
                                tv.setText(kmh);
                                tv.invalidate();
                            }
                        });
                        curspd = mcurSpeed;
                        curbgps = mGPSMode;
                    }
                    try {
                        sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        // From here on dispatchTouchEvent passes touches through.
        mInitOk = true;

        // An intent carrying a "summary" extra opens the summary once the screen has started.
        String summary_data = (String) getIntent().getCharSequenceExtra("summary");
        if (summary_data != null) {
            if(LOG) {
                Log.e("IDMOBILE", "call show summary");
            }
            mSTCore.showSummary();
        }
    }

    @Override
    public void onResume() {
        if (LOG) {
            Log.v("IDMOBILE", this + ".onResume");
        }
        // Restarts location updates and the ad; clearing mPause lets the auto-center loop work
        // again.
        super.onResume();

        backgroundServiceHelper.onActivityResumed(this);

        if(carLocationSource != null) {
            carLocationSource.resume();
        }
        if(mPause) {
            if(LOG) {
                Log.d("IDMOBILE", this + ".onResume: SET PAUSE FALSE");
            }
            mPause = false;
        }
        if (adView != null) {
            if(LOG) {
                Log.i("IDMOBILE", "onResume: resuming adView");
            }
            adView.resume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(LOG) {
            Log.d("IDMOBILE", "GoogleMapActivity.onActivityResult: requestCode:" + requestCode + " data:" + data);
        }

        ((SwissTrafficApplication)getApplication()).handleUpdateManagerOnActivityResult(requestCode, resultCode, data);

        boolean dataChanged=false;
        boolean removeMarker=false;
        Integer deletedEventId=null;
        // With a null intent the flags are read from runtime values kept by the application;
        // otherwise from the extras. From extras a missing deleted id reads as 0 and triggers
        // nothing.
        if(data == null) {
            removeMarker = SwissTrafficApplication.getInstance().getRuntimeBoolean("removeMarker", false);
            dataChanged = SwissTrafficApplication.getInstance().getRuntimeBoolean("dataChanged", false);
            deletedEventId = SwissTrafficApplication.getInstance().getRuntimeInt("deletedEvent");
            if(LOG) {
                Log.d("IDMOBILE", "GoogleMapActivity.onActivityResult: removeMarker:" + removeMarker + " dataChanged=" + dataChanged + " deletedEventId:" + deletedEventId);
            }
        } else {
            removeMarker = data.getBooleanExtra("removeMarker", false);
            dataChanged = data.getBooleanExtra("dataChanged", false);
            deletedEventId = data.getIntExtra("deletedEvent", 0);
            if(LOG) {
                Log.d("IDMOBILE", "GoogleMapActivity.onActivityResult: removeMarker:" + removeMarker + " dataChanged=" + dataChanged + " deletedEventId:" + deletedEventId);
            }
        }

        // The announce screen can ask for the pending new event marker to be removed, for example
        // after the event was sent.
        if (removeMarker) {
            if (newEventMarker != null) {
                mMarkersMap.remove(newEventMarker);
                newEventMarker.remove();
                newEventMarker = null;
            }
            newEventMarkerLatLng = null;
        }

        // A changed data set or a deleted event id above 0 asks the refresh thread to rebuild the
        // markers.
        if (dataChanged || (deletedEventId != null && deletedEventId > 0)) {
            dataChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The call permission result decides how the info number is reached: granted places the
        // call directly, refused or cancelled (empty results) opens the dialer with the number
        // filled in. Other request codes go to PermissionManager.
        switch (requestCode) {
            case PermissionManager.PERMISSION_REQUEST_CALL_PHONE: { // call permission request
                String number = getResources().getString(R.string.INFO_ROUTE_NO);

                // check permission result, may be called only after API 23
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                        startActivity(intent);
                        Analytics.getInstance(this).onEvent("call-calling");
                    } catch (ActivityNotFoundException exception) {
                        // telephony feature is not present
                        showMessage(R.string.no_telephony);
                        Analytics.getInstance(this).onEvent("call-unavailable");
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                        startActivity(intent);
                        Analytics.getInstance(this).onEvent("call-dialing");
                    } catch (ActivityNotFoundException exception) {
                        // telephony feature is not present
                        showMessage(R.string.no_telephony);
                        Analytics.getInstance(this).onEvent("call-unavailable");
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);

                permissionManager.handlePermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Stop application
     */
    @Override
    public void onDestroy() {
        // Releases ads, the update manager and sound state before the framework teardown, then
        // clears map state. Setting mRun false makes both background threads exit at their next
        // check, within about a second.
        if(adView != null) {
            if (LOG) {
                Log.i("IDMOBILE", this + ".onDestroy: destroying adView");
            }
            adView.destroy();
        }
        if (LOG) {
            Log.i("IDMOBILE", this + ".onDestroy: destroying UpdateManager");
        }
        ((SwissTrafficApplication)getApplication()).destroyUpdateManager();
        if (VoiceAlarm.getInstance() != null) {
            try {
                VoiceAlarm.getInstance().restoreMusicVolume();
            } catch (NullPointerException e) {
                Analytics.getInstance(this).onError("cannot-restore-volume");
            }
        }
        VoiceAlarm.clean();
        // The first-run POI dialog is dismissed only when the activity is really finishing.
        if(isFinishing() && poiDialog != null) {
            poiDialog.dismiss();
        }
        super.onDestroy();
        mMarkersMap.clear();
        mListPolygons.clear();
        mMarkersMap = null;
        if (poiMarkers != null) {
            poiMarkers.clear();
            poiMarkers = null;
        }
        if (mGmap != null) {
            mGmap.clear();
            mGmap = null;
        }
        mRun = false;
        if (mSTCore != null) {
            mSTCore.clean();

        }
        mSTCore = null;
        mThread = null;
        mGmap = null;
        mVInfos = null;
    }

    /**
     * Removes any current new event marker and, if a position is stored, adds a fresh one there,
     * anchored at the bottom center so the pin tip marks the point. It is put in mMarkersMap with
     * a MapInfo built from zeros and the current time.
     */
    private void putNewEventMarker() {
        if (newEventMarker != null) {
            mMarkersMap.remove(newEventMarker);
            newEventMarker.remove();
            newEventMarker = null;
        }
        if (newEventMarkerLatLng != null) {
            if(LOG) {
                Log.d("IDMOBILE", this + ".putNewEventMarker: adding marker for new event");
            }
            MarkerOptions markerOpt = new MarkerOptions();
            markerOpt.position(newEventMarkerLatLng);
            markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
            markerOpt.anchor(0.5f, 1.0f);
            markerOpt.draggable(true);
            newEventMarker = mGmap.addMarker(markerOpt);
            MapInfo mapInfo = new MapInfo(0, (byte) 0, null, false, System.currentTimeMillis(), 0);
            mMarkersMap.put(newEventMarker, mapInfo);
        }
    }

    /**
     * Replaces all POI markers from the current list. An icon file in the app's files directory is
     * used centered on the position; otherwise the default icon is drawn anchored at its bottom
     * center. Needs the map and poiMarkers to exist.
     */
    private void putPoiMarkers() {
        for (Marker m : poiMarkers.keySet()) {
            m.remove();
        }
        poiMarkers.clear();
        if (pois != null) {
            for (Poi poi : pois) {
                String iconFilename = poi.getIconFilename();
                File file = new File(getFilesDir(), iconFilename);
                MarkerOptions markerOpt = new MarkerOptions();
                markerOpt.position(new LatLng(poi.getLatitude(), poi.getLongitude()));
                BitmapDescriptor icon;
                if (file.exists()) {
                    // fromFile takes a file name from the app's internal storage, the same place
                    // the existence check looks.
                    icon = BitmapDescriptorFactory.fromFile(iconFilename);
                    markerOpt.anchor(0.5f, 0.5f);
                } else {
                    Log.e("IDMOBILE", this + ".putPoiMarkers: using default icon cause file not found, filename:" + iconFilename + " file:" + new File(iconFilename));
                    icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.poi_default, bitmapFactoryOptions));
                    markerOpt.anchor(0.5f, 1);
                }
                markerOpt.icon(icon);
                markerOpt.draggable(false);
                Marker m = mGmap.addMarker(markerOpt);
                poiMarkers.put(m, poi);
            }
        }
    }

    private void removePoiMarkers() {
        // clear() removes everything on the map, so info markers, the new event marker and the
        // itinerary go too; info markers return when the refresh thread next rebuilds them.
        mGmap.clear();
        poiMarkers.clear();
    }

    public void showPoiDialog() {
        // Shows the same POI explanation as the first-run dialog, without saving anything.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.FILTER_POIS)
                .setMessage(R.string.poi_dialog)
                .setPositiveButton("OK", null)
                .create();
        dialog.show();
    }

    public void showMapFilterDialog() {
        // STCore shows the filter dialog, with the POI option passed as !displayAds; the Runnable
        // re-reads the filter and draws or removes the POI markers.
        mSTCore.showMapFilterDialog(new AlertDialog.Builder(this), !displayAds, new Runnable() {
            @Override
            public void run() {
                showPois = getShowPois();
                if (showPois) {
                    putPoiMarkers();
                } else {
                    removePoiMarkers();
                }
            }
        });
    }

    private boolean getShowPois() {
        // POIs are shown with ads, when the saved filter string is too short to hold the POI
        // position, or when the character at FILTER_POIS is '1'. The default string is used when
        // no filter was saved.
        String filterMap = PreferencesUtil.getPreferences(this).getString("FILTERMAP", "11111011111");
        return displayAds || filterMap.length() <= MogoRoadDataFetcher.FILTER_POIS || filterMap.charAt(MogoRoadDataFetcher.FILTER_POIS)=='1';
    }

    /**
     * Posts a camera jump to the UI thread; does nothing before the map and handler exist, and
     * errors during the move are ignored.
     */
    private void moveCamera(final double latitude, final double longitude, final float zoomLevel) {
        if(LOG) {
            Log.d("IDMOBILE", this + ".moveCamera: " + latitude + "/" + longitude);
        }
        if(mGmap == null || mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(LOG) {
                    Log.d("IDMOBILE", GoogleMapActivity.this + ".moveCamera.run: " + latitude + "/" + longitude);
                }
                try {
                    LatLng latLng = new LatLng(latitude, longitude);
                    mGmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                } catch(Exception e) {
                }
            }
        });
    }

    /**
     * Like moveCamera but animated; used for the zoom clamping and for following accurate
     * locations.
     */
    private void animateCamera(final double latitude, final double longitude, final float zoomLevel) {

        if(mGmap == null || mHandler == null) {
            if (LOG) {
                Log.w("IDMOBILE", this + ".animateCamera: map or handler is null");
            }
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LatLng latLng = new LatLng(latitude, longitude);
                    mGmap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                } catch (Exception e) {
                    if (LOG) {
                        Log.e("IDMOBILE", GoogleMapActivity.this + ".animateCamera.run: Exception moving camera, e=" + e, e);
                    }
                }
            }
        });
    }

    /**
     * create option menu
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu opens; group 0 is removed first so items are not added twice.
        // Ids: FIRST+2 sound on, +3 sound off, +4 summary, +5 brightness, +6 satellite, +7 last
        // itinerary.
        menu.removeGroup(0);
        // Only one sound item is added, depending on the current mute state; without a VoiceAlarm
        // neither is added.
        if(VoiceAlarm.getInstance() == null) {
            Log.e("IDMOBILE", this+".onPrepareOptionsMenu: VoiceAlarm.getInstance() is null");
        } else if (VoiceAlarm.getInstance().isMute()) {
            menu.add(0, Menu.FIRST + 2, 0, getResources().getString(R.string.SOUND_SET_ON)).setIcon(R.drawable.btmute);
        } else {
            menu.add(0, Menu.FIRST + 3, 0, getResources().getString(R.string.SOUND_SET_OFF)).setIcon(R.drawable.btsound);
        }

        menu.add(0, Menu.FIRST + 4, 0, getResources().getString(R.string.SUMMARY)).setIcon(R.drawable.btresume);

        if (STCore.getBrightness() > 0) {
            // Shows the brightness as a percentage, e.g. 0.45 becomes 45%.
            menu.add(0, Menu.FIRST + 5, 0, getResources().getString(R.string.BRIGHTNESS) + " " + ( (int) (STCore.getBrightness() * 100)) + "%" ).setIcon(R.drawable.btlumi);
        } else {
            menu.add(0, Menu.FIRST + 5, 0, getResources().getString(R.string.BRIGHTNESS)).setIcon(R.drawable.btlumi);
        }
        // Map items need the map; the itinerary item is disabled when no itinerary string is
        // saved.
        if (mGmap != null) {
            menu.add(0, Menu.FIRST + 6, 0, getResources().getString(R.string.MAP_SAT)).setIcon(mGmap.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? R.drawable.btsatoff : R.drawable.btsaton);
            String liti = preferences.getString("last_iti", "");
            menu.add(0, Menu.FIRST + 7, 0, getResources().getString(R.string.GMAP_SHOW_LAST_ITI)).setEnabled(!liti.equals("")).setIcon(R.drawable.btitin);
        }

        return true;
    }

    /**
     * event when user clicks on option menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(LOG) {
            Log.d("IDMOBILE", this+".onOptionsItemSelected: item.getItemId()="+item.getItemId());
        }

        switch (item.getItemId()) {
        case Menu.FIRST + 2: {
            VoiceAlarm.setMute(false);
            // The confirmation is shown only if unmuting took effect.
            if (!VoiceAlarm.getInstance().isMute()) {
                showMessage(getResources().getString(R.string.SOUND_ON));
            }
            break;
        }
        case Menu.FIRST + 3: {
            VoiceAlarm.setMute(true);
            showMessage(getResources().getString(R.string.SOUND_OFF));
            break;
        }
        case Menu.FIRST + 4:
            mSTCore.showSummary();
            return true;
        case Menu.FIRST + 5: {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.BRIGHTNESS);
            LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View alertView = inflater.inflate(R.layout.layout_brightness, null); // Retrieve the layout inflater
            // Brightness 0 to 1 shown as 0 to 100 on the slider; 0 or less is shown as the
            // default-light text.
            int valueInt = (int) (STCore.getBrightness() * 100); // convert curent brightness to int 0 to 100 range
            final TextView showText = alertView.findViewById(R.id.pct);
            if (STCore.getBrightness() > 0) {
                showText.setText(valueInt + "%");
            } else {
                showText.setText(getString(R.string.defaut_light));
            }
            SeekBar skBrigth = alertView.findViewById(R.id.seekBar);
            skBrigth.setMax(100);
            skBrigth.setProgress(valueInt);
            skBrigth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {}
                public void onStartTrackingTouch(SeekBar seekBar) {}
                // Applied live while sliding: progress 60 sets 0.6, while 0 hands brightness back
                // to the system with -1. The value is only saved when OK is pressed.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    STCore.setBrightness(progress / 100f);
                    lp.screenBrightness = STCore.getBrightness(); // range 0.0 to 1.0
                    if (STCore.getBrightness() > 0) {
                        getWindow().setAttributes(lp);
                        showText.setText(progress + "%");
                    } else {
                        lp.screenBrightness = -1;  // set to the default system values
                        getWindow().setAttributes(lp);
                        showText.setText(getString(R.string.defaut_light));
                    }
                }
            });
            dlgAlert.setView(alertView);
            dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putFloat("BRIGHTNESS", STCore.getBrightness());
                    boolean success = ed.commit();
                    if (!success) {
                        Log.e("IDMOBILE", "GoogleMapActivity.onClick: Error saving brightness");
                        Analytics.getInstance(GoogleMapActivity.this).onError("brightness_commit");
                        ed.apply();
                    }
                }
            });
            dlgAlert.show();
            return true;
        }
        case Menu.FIRST + 7:
            // Drawn at most once per activity, because mPathOptions stays set afterwards.
            if (mGmap != null && mPathOptions == null) {
                // Last itinerary string saved in preferences; an empty string means none.
                String liti = preferences.getString("last_iti", "");
                if (!liti.equals("")) {
                    addPolyLines(liti);
                }
            }
            return true;
        case Menu.FIRST + 6: {
            // Toggles between hybrid and normal map type.
            if (mGmap != null) {
                mGmap.setMapType(mGmap.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);
            }
            return true;
        }
        default:
            return false;
        }
        return false;
    }

    /**
     * Builds the line on a background thread: the saved string is decoded into points, the width
     * is 10 dp in pixels and the color comes from resources; only adding it to the map is posted
     * to the UI thread.
     */
    private void addPolyLines(final String liti) {

        if(LOG) {
            Log.d("IDMOBILE", this + ".addPolyLines");
        }
        new Thread() {
            @Override
            public void run() {
                List<LatLng> path = RoadProvider.decodePoly(liti);
                mPathOptions = new PolylineOptions();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                mPathOptions.width(Math.round(PATH_STROKE_WIDTH * metrics.density));
                mPathOptions.color(getResources().getColor(R.color.itinerary));
                for (int z = 0; z < path.size(); z++) {
                    LatLng point = path.get(z);
                    mPathOptions = mPathOptions.add(point);
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        mGmap.addPolyline(mPathOptions);
                    }
                });
            }
        }.start();
    }

    /**
     * Resets the touch time so auto-centering is not held back, then lets STCore show the speed
     * dialog.
     */
    public void setSpeed(View v) {
        if(LOG) {
            Log.d("IDMOBILE", this + ".setSpeed");
        }
        skipTouchedScreen();
        mSTCore.showSendSpeed();
    }

    /**
     * Can be called from background threads because the toast is only touched inside the posted
     * runnable; before setup it does nothing.
     */
    public void showMessage(final String msg) {
        if (mHandler==null || m_toast==null) {
            return;
        }
        mHandler.post(new Runnable() {
            public void run() {
                m_toast.setText(msg);
                m_toast.show();
            }
        });
    }

    /**
     * Same as the string version, with a string resource id.
     */
    public void showMessage(final int mes) {
        if (mHandler==null || m_toast==null) {
            return;
        }
        mHandler.post(new Runnable() {
            public void run() {
                m_toast.setText(mes);
                m_toast.show();
            }
        });
    }

    /**
     * mcurSpeed is a string to fasten display queries
     * @param curSpeed current speed
     */
    @Override
    public void setCurSpeed(String curSpeed) {
        // Expects whole-number text: "5" counts as on the road, "4" does not; unparsable text
        // leaves mOnRoad unchanged but is still displayed.
        mcurSpeed = curSpeed;
        try {
            mOnRoad = Integer.parseInt(mcurSpeed)>4;
        } catch(Exception e) {
            Log.e("IDMOBILE", this+".setCurSpeed: unparsable int "+mcurSpeed);
        }
    }

    /**
     * called by Data Fetcher when data related to GMAP changed
     */
    @Override
    public void dataChanged() {
        // Only sets the flag; the refresh thread sees it within about a second and reloads the
        // markers.
        if(LOG) {
            Log.e("IDMOBILE", this+".dataChanged: setting mMustRefreshData to true");
        }
        mMustRefreshData = true;
    }

    /**
     * called when gps mode changes
     * for status icon
     */
    @Override
    public synchronized void setGPSmode(boolean val) {
        // Read by the speed display thread to pick the text color.
        mGPSMode = val;
    }

    /**
     * called when new curloc is available
     * @param loc new current location
     */
    @Override
    public synchronized void setNewLocation(Location loc) {
        // Stores the location for auto-centering and the bearing and zoom handlers, and updates
        // the road type icon and speed limit view.
        if(LOG) {
            Log.e("IDMOBILE", this + ".setNewLocation: loc=" + loc);
        }
        mCurLoc = loc;
        // Display speed road and speed limit road
        MapUtil.setSpeedRoadSign(loc, mIviewRoadType, mSpeedView);
    }

    /**
     * Center the map on the given location, or keep it until the map is ready
     * @param loc new current location
     */
    @Override
    public synchronized void setMyLocationOnScreen(Location loc) {
        // The provider icon is updated even for locations that are then rejected.
        refreshLocationProviderView(loc.getProvider());

        // Fixes without accuracy or with accuracy worse than 10000 m are ignored, e.g. 15000 m is
        // skipped.
        if(!loc.hasAccuracy() || loc.getAccuracy() > MIN_ACCURACY_FOR_LOCATION) {
            // too inaccurate
            if (LOG) {
                Log.d("IDMOBILE", this + ".setMyLocationOnScreen: skipping cause location accuracy not set or too low, accuracy=" + loc.getAccuracy());
            }
            return;
        }
        // With the map ready the location is marked as set, which lets the auto-center loop work,
        // and the camera follows at mZoomLevel unless the screen was touched in the last 10 s or a
        // new event marker is shown; otherwise the location is kept for onMapReady.
        if(mGmap != null && !isMapStarting) {
            boolean touchedScreen = System.currentTimeMillis() - mLastTimeTouch < AUTOCENTER_TOUCH_VALIDITY;
            isLocationSet = true;
            if (!touchedScreen) {
                if (System.currentTimeMillis() - mLastTimeTouch > AUTOCENTER_TOUCH_VALIDITY && newEventMarker == null) {
                    animateCamera(loc.getLatitude(), loc.getLongitude(), mZoomLevel);
                }
            }
        } else {
            if (LOG) {
                Log.d("IDMOBILE", this + ".setMyLocationOnScreen: skipping cause map not ready, setting locationOnScreenToSetWhenMapReady");
            }
            locationOnScreenToSetWhenMapReady = loc;
        }
    }

    @Override
    public void setShowToastMessage(String mess){
        showMessage(mess);
    }
    @Override
    public void showAlert(String mess1, String mess2){
        // Dialogs are shown by STCore's static helpers with this activity as context.
        STCore.showAlert(this, mess1, mess2);
    }
    @Override
    public void showAlertAndExit(String mess){
        STCore.showAlertAndExit(this,mess);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if(LOG) {
            Log.d("IDMOBILE", this + ".onMarkerClick: marker=" + marker + " newEventMarker=" + newEventMarker);
        }
        // Three kinds of marker. The new event marker opens the announce screen for a result and
        // returns true so the map's default behavior is skipped; a POI opens its details; an info
        // marker beeps and shows its info through STCore. Returning false lets the map apply its
        // default camera and info window behavior.
        if (marker.equals(newEventMarker)) {
            Intent announceIntent = new Intent(this, AnnounceMainActivity.class);
            announceIntent.putExtra("latitude", newEventMarkerLatLng.latitude);
            announceIntent.putExtra("longitude", newEventMarkerLatLng.longitude);
            announceIntent.putExtra("displayAds", displayAds);
            startActivityForResult(announceIntent, REQUEST_ANNOUNCE);
            return true;
        } else {
            Poi poi = poiMarkers != null ? poiMarkers.get(marker) : null;
            if (poi == null) {
                MapInfo mapInfo = mMarkersMap.get(marker);
                if (mapInfo != null) {
                    // A single info is wrapped in a container with zero values so STCore can show
                    // it.
                    MapInfoContainer infoContainer = new MapInfoContainer(0, 0, mapInfo);
                    // play beep
                    VoiceAlarm.getInstance().playSoundEffect();
                    mSTCore.showInfoMap(infoContainer, false);
                }
            } else {
                Intent intent = new Intent(this, PoiDetailsActivity.class);
                intent.putExtra("image", poi.getImage());
                intent.putExtra("type", poi.getType());
                intent.putExtra("title", poi.getTitle());
                intent.putExtra("text", poi.getText());
                intent.putExtra("link", poi.getLink());
                startActivity(intent);
            }
            return false;
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Keeps the dropped position so a marker refresh recreates the marker there and the
        // announce screen gets the new coordinates.
        if (marker.equals(newEventMarker)) {
            newEventMarkerLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        }
    }

    /**
     * Shows a 5 s countdown and then places the info call; the message template's "$" is replaced
     * by the remaining seconds. Cancel or back stops the timer, and the end of the countdown goes
     * through Util.callIR with the call request code, so onRequestPermissionsResult handles the
     * outcome.
     */
    private void showCallTimerDialog() {

        String message = getString(R.string.CALL_TIME_MESS);
        final String aMessage = message.replace("$", "5");

        mCountDownTimer = null;

        final AlertDialog dlg = new AlertDialog.Builder(GoogleMapActivity.this)
                .setIcon(R.drawable.icondial)
                .setTitle(R.string.CALL_INFO)
                .setMessage(aMessage)
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                        }
                        mCountDownTimer = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                        }
                        mCountDownTimer = null;
                    }
                })
                .create();
        dlg.show();

        // count down before calling
        mCountDownTimer = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(final long millisUntilFinished) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Built from the template each tick: 3400 ms left shows 3.
                            String mes = message.replace("$", "" + millisUntilFinished / 1000);
                            dlg.setMessage(mes);
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                try {
                    // cancel() also runs the cancel listener, which clears the timer field before
                    // the call starts.
                    dlg.cancel();
                } catch (Exception e) {

                }
                mCountDownTimer = null;
                Util.callIR(GoogleMapActivity.this, PermissionManager.PERMISSION_REQUEST_CALL_PHONE);
            }
        }.start();
    }

    /**
     * Network, GPS and passive providers each get an icon; a null or other provider hides the
     * view. The view update is posted to the UI thread because callers may not be on it.
     */
    private void refreshLocationProviderView(String provider) {
        final int finalResId;
        if(provider == null) {
            if(LOG) {
                Log.e("IDMOBILE", this + ".refreshLocationProviderView: provider is null");
            }
            finalResId = 0;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            finalResId = R.drawable.network;
        } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
            finalResId = R.drawable.satellite;
        } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            finalResId = R.drawable.passive;
        } else {
            if(LOG) {
                Log.e("IDMOBILE", this + ".refreshLocationProviderView: unknown provider, provider=" + provider);
            }
            finalResId = 0;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView locationProviderImage = findViewById(R.id.location_provider);
                if(finalResId == 0) {
                    locationProviderImage.setVisibility(View.GONE);
                } else {
                    locationProviderImage.setImageResource(finalResId);
                    locationProviderImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * userLoading keeps loads from running in parallel. The user is fetched on a background thread
     * for the last saved login; for users allowed to report, the long-press help is shown once and
     * remembered in preferences.
     */
    private void loadUser() {
        if (!userLoading) {
            userLoading = true;
            String lastLogin = preferences.getString("login", null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    user = UserRepository.getInstance().getUser(lastLogin);
                    userLoading = false;
                    boolean newMarkerHelpShown = preferences.getBoolean("newMarkerHelpShown", false);
                    if (user.isEventRepostAllowed() && !newMarkerHelpShown) {
                        // show the new marker help only once
                        preferences.edit().putBoolean("newMarkerHelpShown", true).apply();
                        GoogleMapActivity.this.runOnUiThread(() -> showMessage(R.string.newmarker_help_message));
                    }
                }
            }).start();
        }
    }

    @Override
    public String toString() {
        // Class simple name and hash in hex, e.g. "GoogleMapActivity@1a2b3c", which is how the log
        // lines identify this instance.
        return super.getClass().getSimpleName()+"@"+Integer.toHexString(super.hashCode());
    }
}
