/*
 * Shows a route and road-info markers on a map screen. Callers hand data in through the static
 * setters setRoad and setMapInfos, which store it and raise refresh flags. Once the map is ready,
 * or whenever the screen resumes, refreshIfNeeded clears the map, draws the route as a polyline,
 * then posts the adding of one marker per info item. Tapping a marker finds the item with exactly
 * the same coordinates and shows its text in a panel. The data, flags and icon cache are static,
 * so they outlive any one instance; onDestroy resets the data and flags but keeps the icons.
 */
package com.ixdalio.mogoroad.geocoding;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdalio.android.ad.common.BannerAdView;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.AdUtil;
import com.ixdalio.mogoroad.MapInfo;
import com.ixdalio.mogoroad.R;
import com.ixdalio.mogoroad.SwissTrafficApplication;
import com.ixdalio.mogoroad.gmap.TransparentPanel;

import java.util.Vector;

public class GeoSearchMapActivity extends FragmentActivity implements OnMapReadyCallback {
    private final static boolean LOG = false;

    /**
     * Zoom used when refreshRoad moves the camera to the route's last point.
     */
    public final static int defZoomLevel = 11;

    private final static int REQUEST_LOCATION = 0;

    /**
     * Static so the setters can fill it before the screen exists; the position of an item here is
     * the index that updateText receives.
     */
    private static Vector<MapInfo> mMapInfos = null;

    /**
     * Set by setMapInfos and cleared by refreshIfNeeded; either this flag or mRefreshRoad being
     * set redraws both the route and the markers.
     */
    private static boolean mRefreshInfoMap = false;

    private static boolean mRefreshRoad = false;

    private Handler mHandler;

    private static Road mRoad = null;

    private com.google.android.gms.maps.GoogleMap mGmap;

    private TextView mTextView;

    private BannerAdView adView;
    /**
     * In density-independent units; refreshRoad scales it, so density 2.0 gives a 10 px line.
     */
    private static final float PATH_STROKE_WIDTH = 5f;

    /**
     * Marker icons indexed by MapInfo type (0 to 6), decoded once per process and kept across
     * instances because onDestroy does not clear them.
     */
    private static BitmapDrawable[] mBitmapIcons = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.geo_search_mapview);
        ViewUtil.applyWindowInsets(findViewById(R.id.root));

        // Ads are shown unless the caller passes false for the ads extra.
        boolean ads = getIntent().getBooleanExtra("ads", true);
        adView = findViewById(R.id.adView);
        if (ads) {
            adView.setVisibility(View.VISIBLE);
            AdUtil.setupBanner(this, adView, 1);
        } else
            adView.setVisibility(View.GONE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.geosearch_mapview);
        // The map arrives later in onMapReady; until then mGmap is null and refreshIfNeeded does
        // nothing.
        mapFragment.getMapAsync(this);

        mTextView = findViewById(R.id.geosearch_MapViewText);
        mHandler = new Handler();

        if (mBitmapIcons == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            boolean largeScreen = false;
            // A screen counts as large if either dimension reaches 800 px, so 480x800 does;
            // otherwise icons are decoded with inSampleSize 2, which halves width and height.
            if (!(largeScreen = (getResources().getDisplayMetrics().heightPixels >= 800 ? true : false))) {
                largeScreen = (getResources().getDisplayMetrics().widthPixels >= 800 ? true : false);
            }
            if (!largeScreen) {
                opts.inSampleSize = 2;
            }

            // The order must match MapInfo type values, because refreshInfoMap indexes this array
            // directly by type.
            mBitmapIcons = new BitmapDrawable[7];
            mBitmapIcons[0] = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_travaux, opts));
            mBitmapIcons[1] = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_trafic, opts));
            mBitmapIcons[2] = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_speedlimit, opts));
            mBitmapIcons[3] = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_travaux_a, opts));
            mBitmapIcons[4] = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_trafic_a, opts));
            mBitmapIcons[5] = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_speedlimit_a, opts));
            mBitmapIcons[6] = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.gmap_symb_col, opts));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGmap = googleMap;
        setupMap();
        // Draws any data that was set before the map was ready.
        refreshIfNeeded();
        // Permission is requested only when neither coarse nor fine location is held; holding
        // either one turns on the my-location layer at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION);
        } else {
            enableLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                    getResources().getString(R.string.INFO_ROUTE_NO);
                    // Only the first result, coarse location, is checked for a grant.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        enableLocation();
                    }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void enableLocation() {
        mGmap.setMyLocationEnabled(true);
    }

    private void setupMap() {
        mGmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers carry no id, so the tapped one is matched to an info item by exact
                // coordinate equality; the first match wins, and no match leaves the panel
                // unchanged.
                double t_lat = marker.getPosition().latitude;
                double t_lon = marker.getPosition().longitude;

                int i;
                int id;

                i = 0;
                id = -1;
                while ((id == -1) && (i < mMapInfos.size())) {
                    if (t_lat == mMapInfos.elementAt(i).getLatitude()) {
                        if (t_lon == mMapInfos.elementAt(i).getLongitude()) {
                            id = i;
                        }
                    }
                    i++;
                }
                if (id != -1) {
                    updateText(id);
                }
                // Returning true consumes the click, so the map's default info window and camera
                // move do not happen.
                return true;
            }

        });

        UiSettings uiSettings = mGmap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // avoid a leak !
        mRoad = null;
        // Only references are dropped here; the static icon cache stays for the next instance.
        mMapInfos = null;
        mTextView = null;
        mHandler = null;
        mRefreshInfoMap = false;
        mRefreshRoad = false;
    }

    private void refreshInfoMap() {
        // The handler was created on the main thread, so marker creation runs in a later
        // main-thread message, after the polyline is drawn.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                BitmapDrawable bmpDrawable = mBitmapIcons[0];
                if (mMapInfos != null) {
                    for (int k = 0; k < mMapInfos.size(); k++) {
                        MapInfo curInfo = mMapInfos.elementAt(k);
                        // The item's type picks the icon and must lie in 0 to 6.
                        bmpDrawable = mBitmapIcons[curInfo.getType()];
                        LatLng cur = new LatLng(curInfo.getLatitude(), curInfo.getLongitude());
                        mGmap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(bmpDrawable)))
                                .anchor(0.5f, 0.5f)
                                .position(cur));
                    }
                }
            }
        });
    }

    private void refreshRoad() {
        PolylineOptions pathOptions = new PolylineOptions();
        pathOptions.geodesic(true);
        // The stroke width is converted to pixels and rounded.
        pathOptions.width(Math.round(getResources().getDisplayMetrics().density * PATH_STROKE_WIDTH));
        pathOptions.color(getResources().getColor(R.color.itinerary));
        // pos ends as the last route point, and the camera is then moved there.
        LatLng pos = mRoad.mRouteLatLngs.get(0);
        for (int i = 0; i < mRoad.mRouteLatLngs.size(); i++) {
            pos = mRoad.mRouteLatLngs.get(i);
            pathOptions.add(pos);
        }
        mGmap.addPolyline(pathOptions);
        mGmap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, defZoomLevel));
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshIfNeeded();
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
        super.onPause();
    }

    /**
     * Both flags are cleared before drawing, so a later setter call triggers one more full redraw,
     * while a resume with no new data leaves the map as it is. Because the whole map is cleared,
     * the route and the markers are always redrawn together.
     */
    private void refreshIfNeeded() {
        if (mGmap != null) {
            if (mRefreshRoad || mRefreshInfoMap) {
                mRefreshRoad = false;
                mRefreshInfoMap = false;
                mGmap.clear();
                refreshRoad();
                refreshInfoMap();
            }
        }
    }

    /**
     * Shows the panel, then posts the text change onto the text view's queue; an invalid index or
     * missing data is caught and only printed.
     */
    public void updateText(int index) {
        try {
            TransparentPanel t = findViewById(R.id.geosearch_transparent_panel);
            if (t != null) {
                t.setVisibility(View.VISIBLE);
            }
            final MapInfo mi = mMapInfos.elementAt(index);
            mTextView.post(new Runnable() {
                public void run() {
                    mTextView.setText(mi.getText());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that has a bitmap returns that bitmap directly, without a copy; any
        // other drawable is rendered into a new ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single
                                                                         // color
                                                                         // bitmap
                                                                         // will
                                                                         // be
                                                                         // created
                                                                         // of
                                                                         // 1x1
                                                                         // pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole bitmap before it is drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Stores the list and marks the markers for redraw; the map updates on the next onMapReady or
     * onResume.
     */
    public static void setMapInfos(Vector<MapInfo> mapInfos) {
        mMapInfos = mapInfos;
        mRefreshInfoMap = true;
    }

    /**
     * Stores the route and marks it for redraw; it is drawn from the first to the last of
     * mRouteLatLngs.
     */
    public static void setRoad(Road road) {
        mRoad = road;
        mRefreshRoad = true;
    }

}
