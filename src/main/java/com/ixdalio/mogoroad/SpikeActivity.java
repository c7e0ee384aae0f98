/*
 * Tries out single features by hand: onCreate runs only the POI path. That path shows the
 * poi_details layout, fetches POIs on a worker thread and posts the first one back to the UI
 * thread for display. The other private methods each exercise one piece on its own: geocoding
 * lookups, a location-permission check, launching the announce activities with fixed extras, or
 * logging past events. Each path that launches another activity calls finish(). The link field
 * carries the shown POI's link from populateUi to the Visit handler, and eventId carries the
 * chosen id from the worker thread to the toast or intent.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.geocoding.AddressProvider;
import com.ixdalio.mogoroad.model.Event;
import com.ixdalio.mogoroad.model.Poi;
import com.ixdalio.mogoroad.repository.EventRepository;
import com.ixdalio.mogoroad.repository.PoiRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SpikeActivity extends Activity {
    private static final int PERMISSIONS_REQUEST = 58223;
    /**
     * Written on the worker thread in startAnnounceDetails and read both there and in the toast
     * runnable posted to the UI thread.
     */
    private int eventId;
    /**
     * Set by populateUi and null until a POI has been shown; onClickOnVisit passes it to AppUtil
     * as it stands.
     */
    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("IDMOBILE", "SpikeActivity.onCreate");
        // Only the POI path runs; the other spike methods run only if this call is changed.
        spikePois();
    }

    /*********************** POIS ***************************/

    private void spikePois() {
        // Edge-to-edge is configured before inflation, and the insets call comes after
        // setContentView because R.id.root exists only once the layout is set.
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.poi_details);
        ViewUtil.applyWindowInsets(findViewById(R.id.root));

        // The repository call runs on a new thread so the UI thread is not blocked while POIs are
        // fetched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PoiRepository poiRepository = PoiRepository.getInstance(SpikeActivity.this);
                // A null result is logged as a fetch error, which is separate from an empty list.
                final List<Poi> pois = poiRepository.getPois("fr", null);
                if (pois == null) {
                    Log.d("IDMOBILE", "error fetching pois");
                } else {
                    Log.d("IDMOBILE", pois.size() + " pois");
                    for (Poi poi: pois) {
                        Log.d("IDMOBILE", "poi: " + poi);
                    }
                    // Views may only be touched on the UI thread, so the first POI is handed over
                    // with runOnUiThread; with an empty list the layout keeps its inflated
                    // defaults.
                    if (pois.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                populateUi(pois.get(0));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Each of the three text views whose value is null or empty is set to GONE, so it takes no
     * space instead of showing blank text.
     */
    private void populateUi(Poi poi) {
        link = poi.getLink();
        if (poi.getTitle() == null || poi.getTitle().isEmpty()) {
            findViewById(R.id.title).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.title)).setText(poi.getTitle());
        }
        if (poi.getType() == null || poi.getType().isEmpty()) {
            Log.d("IDMOBILE", "no type");
            findViewById(R.id.type).setVisibility(View.GONE);
        } else {
            Log.d("IDMOBILE", "type: " + poi.getType());
            ((TextView) findViewById(R.id.type)).setText(poi.getType());
        }
        if (poi.getText() == null || poi.getText().isEmpty()) {
            findViewById(R.id.text).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.text)).setText(poi.getText());
        }
    }

    /** The buttons of poi_details: open the POI's link, or close. */
    public void onClickOnVisit(View v) {
        // Opens the stored link with the intent AppUtil builds, then finishes so this screen
        // leaves the back stack.
        startActivity(AppUtil.getUrlIntent(link));
        finish();
    }

    public void onClickOnClose(View v) {
        finish();
    }

    /*********************** Address ***************************/

    private void spikeGeocoder() {
        // Runs three lookups on the calling thread: reverse geocoding from coordinates, forward
        // geocoding from a place name, and the same forward lookup done step by step by building
        // the URL, opening the stream and parsing it.
        Log.d("IDMOBILE", "address:" + AddressProvider.getAddress(46.9880679, 6.8908413, "fr"));
        Log.d("IDMOBILE", "address:" + AddressProvider.getAddress("Peseux CH", "fr"));
        String url = AddressProvider.getUrlGeocode("Peseux CH", "fr");
        try {
            // Only this step-by-step lookup can throw IOException here; it is logged and the
            // method returns normally.
            InputStream inputStream = NetworkUtil.getInputStreamForUrl(url);
            Log.d("IDMOBILE", "address:" + AddressProvider.getAddress(inputStream));
        } catch (IOException exception) {
            Log.e("IDMOBILE", "Error getting address from name with HTTP API", exception);
        }
    }

    /*********************** Location ***************************/

    private void startLocationRequest() {
        // Builds the whole screen in code: a full-size FrameLayout with one centred TextView that
        // reports whether the location permission is held.
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView infoTextView = new TextView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        infoTextView.setLayoutParams(layoutParams);
        // This text is replaced by the permission result before the view is ever shown.
        infoTextView.setText("Permission dialog not started");
        PermissionManager permissionManager = new PermissionManager(this);
        boolean hasPermission = permissionManager.checkLocationPermission();
        infoTextView.setText("Has permission: " + hasPermission);
        Log.d("IDMOBILE", "SpikeActivity.hasPermission:" + hasPermission);
        rootLayout.addView(infoTextView);
        // Same edge-to-edge order as spikePois, applied to the root built in code instead of a
        // layout id.
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(rootLayout);
        ViewUtil.applyWindowInsets(rootLayout);
    }


    /*********************** AnnounceDetailsActivity ***************************/

    private void startAnnounceDetails() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the second assignment takes effect; the id is kept in the field so the
                // posted toast runnable can read it.
                SpikeActivity.this.eventId = 1385928;

                SpikeActivity.this.eventId = 1386020;

                EventRepository eventRepository = EventRepository.getInstance(SpikeActivity.this);
                // The lookup runs on this worker thread; a null event is reported with a toast,
                // which has to be shown on the UI thread.
                Event event = eventRepository.getEventById(eventId);
                if (event == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SpikeActivity.this, "Event " + eventId + " not found", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Log.d("IDMOBILE", "SpikeActivity.startAnnounceDetails: event=" + event);
                    // The event's fields are passed as separate extras under fixed keys, not as
                    // the Event object, along with displayAds set to true.
                    Intent intent = new Intent(SpikeActivity.this, AnnounceDetailsActivity.class);
                    intent.putExtra("eventId", eventId);
                    intent.putExtra("latitude", event.getLatitude());
                    intent.putExtra("longitude", event.getLongitude());
                    intent.putExtra("eventType", event.getType());
                    intent.putExtra("roadType", event.getRoadType());
                    intent.putExtra("place", event.getPlace());
                    intent.putExtra("place2", event.getPlace2());
                    intent.putExtra("from", event.getFrom());
                    intent.putExtra("to", event.getTo());
                    intent.putExtra("direction", event.getDirection());
                    intent.putExtra("canton", event.getCanton());
                    intent.putExtra("highway", event.getHighway());
                    intent.putExtra("displayAds", true);
                    startActivity(intent);
                    finish();
                }
            }
        }).start();
    }


    /*********************** AnnounceSummaryActivity ***************************/

    private void startSummaryActivity() {
        // Opens the summary screen with a fixed event id and announce text, then finishes.
        Intent intent = new Intent(this, AnnounceSummaryActivity.class);
        intent.putExtra("eventId", 702735);
        intent.putExtra("announce", "Foobar");
        startActivity(intent);
        finish();
    }


    /*********************** AnnounceMainActivity ***************************/

    private void startAnnounceFlow() {
        // Opens the announce flow at fixed coordinates, then finishes.
        Intent intent = new Intent(this, AnnounceMainActivity.class);
        intent.putExtra("latitude", 46.971256766390866);
        intent.putExtra("longitude", 6.873765103518963);
        startActivity(intent);
        finish();
    }


    /***************************** AnnounceEventsActivity ******************************/
    private void startEventsActivity() {
        // Passes eventType 2, roadType 1 and displayAds false as given, with fixed coordinates.
        Intent intent = new Intent(this, AnnounceEventsActivity.class);
        intent.putExtra("latitude", 46.476825);
        intent.putExtra("longitude", 6.861588);
        intent.putExtra("eventType", 2);
        intent.putExtra("roadType", 1);
        intent.putExtra("displayAds", false);
        startActivity(intent);
        finish();
    }

    /******************************* EventRepository *********************************/

    private void getEvents() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventRepository eventRepository = EventRepository.getInstance(SpikeActivity.this);
                // Fetches past events near fixed coordinates, with a third argument of 1, on a
                // worker thread; each result is only logged.
                List<Event> events = eventRepository.getPastEvents(46.476825, 6.861588, 1);
                for (Event event : events) {
                    Log.d("IDMOBILE", "getEvents: event=" + event);
                }
            }
        }).start();
    }

}
