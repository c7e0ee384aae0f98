/*
 * Collects the details of a road-event announcement for a coordinate received in the launch
 * extras: the event type, the road type and a geocoded place. It then sends the user on to the
 * next announcement screen. Launch extras and saved state are parsed by the same
 * onRestoreInstanceState, so both use one set of keys and the same road-type inference. Three
 * worker threads load the user, the address and nearby past events, each guarded by a loading
 * flag, and the address thread posts its view refresh back to the UI thread. Tapping Next queries
 * past events, then opens the past-events screen for a result, the details screen, the speed-limit
 * screen or a countdown dialog that sends a request.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.android.ad.common.BannerAdView;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.geocoding.Address;
import com.ixdalio.mogoroad.geocoding.AddressProvider;
import com.ixdalio.mogoroad.model.Event;
import com.ixdalio.mogoroad.model.User;
import com.ixdalio.mogoroad.repository.EventRepository;
import com.ixdalio.mogoroad.repository.UserRepository;
import com.ixdalio.mogoroad.widget.CountDownDialog;

import java.util.List;

public class AnnounceMainActivity extends Activity {

    /**
     * Compile-time switch for most of the debug logging here; a few Log calls are made whether or
     * not it is set.
     */
    private static final boolean LOG = true;

    /**
     * onActivityResult branches on these two codes; only REQUEST_PASTEVENT is passed to
     * startActivityForResult in this class.
     */
    private static final int REQUEST_PASTEVENT = 0;
    private static final int REQUEST_POSTEVENT = 1;

    private SharedPreferences preferences;

    private BannerAdView adView;
    private User user;

    // input
    private Double latitude;
    /**
     * Coordinates are boxed so that null means "not supplied"; refreshNextButton also treats a
     * value of 0 as missing.
     */
    private Double longitude;
    /**
     * Event codes come in pairs, a road variant and a highway variant: 0/3 works, 1/4 traffic, 2/5
     * speed, and 6 is the pass code used only with road type 1; null means not chosen yet.
     */
    private Integer eventType = null;
    /**
     * 1 is a road and 2 a highway; null means unknown, and onRestoreInstanceState may infer it
     * from the event type or the speed.
     */
    private Integer roadType;
    private String place;
    /**
     * Saved and restored, but the outgoing details intents put street, not this field, under the
     * "place2" key.
     */
    private String place2;
    private String from;
    private String to;
    private String street;
    private String canton;
    private Double driverSpeed;
    private Double driverBearing;
    /**
     * When true the screen is locked to portrait and the banner is shown; null is handled like
     * false.
     */
    private Boolean displayAds;
    /**
     * Forwarded as "time" only when positive in startNextActivity, and sent as "tfi" by
     * onNothingToRepost.
     */
    private Long time;

    // loaders
    private boolean userLoading;
    /**
     * These flags keep a second call from starting a duplicate thread while one is running; the
     * worker threads write them.
     */
    private boolean addressLoading;
    private boolean pastEventsLoading;

    // dialog
    private CountDownDialog countDownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras must be restored before setupLayout, because setupLayout reads displayAds; the
        // refresh calls need the content view it sets.
        super.onCreate(savedInstanceState);
        preferences = PreferencesUtil.getPreferences(this);
        // The screen stays on unless the AUTOLIGHT preference is explicitly false.
        ScreenWake.setAlwayOn(preferences.getBoolean("AUTOLIGHT", true));

        // retrieve extras
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            // Launch extras go through the same restore path as saved state, so a caller passing
            // eventType or driverSpeed without roadType gets a road type inferred here.
            onRestoreInstanceState(intent.getExtras());
        }

        setupLayout();

        // initialize the layout
        refreshEventType();
        refreshRoadType();
        refreshNextButton();
        loadUser();
        // A place passed in by the caller is shown directly and no geocoding is done; without one
        // the address is looked up from the coordinates.
        if (place == null) {
            loadAddress();
        } else {
            refreshPlace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            Log.i("ROADAPP", "AnnounceMainActivity.onResume: resuming adView");
            adView.resume();
        }
        // The background service helper is told about every resume and pause of this screen, which
        // keeps it in step with the visible activity.
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
    }

    @Override
    public void onPause() {
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
        if (adView != null) {
            Log.i("ROADAPP", "AnnounceMainActivity.onPause: pausing adView");
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (LOG)
            Log.i("ROADAPP", "AnnounceMainActivity.onDestroy: countDownDialog:" + countDownDialog);
        // The dialog goes with the activity, also when it is destroyed for a configuration change.
        if (countDownDialog != null) {
            if (LOG)
                Log.d("ROADAPP", "AnnounceMainActivity.onDestroy: cancelling countDownDialog");
            // Cancelling here keeps the dialog from outliving its window; finishAndRemoveMarker
            // clears the field in the normal path.
            countDownDialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A field is written only when non-null, so a missing key on restore leaves it null rather
        // than turning it into 0 or false.
        if (latitude != null) {
            outState.putDouble("latitude", latitude);
        }
        if (longitude != null) {
            outState.putDouble("longitude", longitude);
        }
        if (eventType != null) {
            outState.putInt("eventType", eventType);
        }
        if (roadType != null) {
            outState.putInt("roadType", roadType);
        }
        if (place != null) {
            outState.putString("place", place);
        }
        if (place2 != null) {
            outState.putString("place2", place2);
        }
        if (from != null) {
            outState.putString("from", from);
        }
        if (to != null) {
            outState.putString("to", to);
        }
        if (street != null) {
            outState.putString("street", street);
        }
        if (canton != null) {
            outState.putString("canton", canton);
        }
        if (driverSpeed != null) {
            outState.putDouble("driverSpeed", driverSpeed);
        }
        if (driverBearing != null) {
            outState.putDouble("driverBearing", driverBearing);
        }
        if (displayAds != null) {
            outState.putBoolean("displayAds", displayAds);
        }
        if (time != null) {
            outState.putLong("time", time);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // The key check matters because getDouble, getInt and getLong return 0 for an absent key,
        // which would look like a real coordinate or event type.
        if (inState.keySet().contains("latitude")) {
            latitude = inState.getDouble("latitude");
        }
        if (inState.keySet().contains("longitude")) {
            longitude = inState.getDouble("longitude");
        }
        if (inState.keySet().contains("eventType")) {
            eventType = inState.getInt("eventType");
        }
        if (inState.keySet().contains("roadType")) {
            roadType = inState.getInt("roadType");
        }
        if (inState.keySet().contains("place")) {
            place = inState.getString("place");
        }
        if (inState.keySet().contains("place2")) {
            place2 = inState.getString("place2");
        }
        if (inState.keySet().contains("from")) {
            from = inState.getString("from");
        }
        if (inState.keySet().contains("to")) {
            to = inState.getString("to");
        }
        if (inState.keySet().contains("street")) {
            street = inState.getString("street");
        }
        if (inState.keySet().contains("canton")) {
            canton = inState.getString("canton");
        }
        if (inState.keySet().contains("driverSpeed")) {
            driverSpeed = inState.getDouble("driverSpeed");
        }
        if (inState.keySet().contains("driverBearing")) {
            driverBearing = inState.getDouble("driverBearing");
        }
        if (inState.keySet().contains("displayAds")) {
            displayAds = inState.getBoolean("displayAds");
        }
        if (inState.keySet().contains("displayAds")) {
            displayAds = inState.getBoolean("displayAds");
        }
        if (inState.keySet().contains("time")) {
            time = inState.getLong("time");
        }

        if (LOG)
            Log.d("ROADAPP", "AnnounceMainActivity.onRestoreInstanceState: driverSpeed=" + driverSpeed
                            + " roadType=" + roadType + " eventType=" + eventType);
        // Inference only runs when no road type was given. For example, with no event type and
        // driverSpeed 100 the road type becomes 2; with speed 80 it stays null, and the Next
        // button stays disabled until a road or highway is tapped.
        if (roadType == null) {
            if (LOG)
                Log.i("ROADAPP", "AnnounceMainActivity.onRestoreInstanceState: unknown road");
            if (eventType != null) {
                // The event type takes precedence over speed; MapInfo derives the road type from
                // the event code.
                roadType = MapInfo.getRoadType(eventType);
            } else if (driverSpeed != null) {
                // fast driving: assume a highway
                if (driverSpeed > 90) {
                    roadType = 2;
                }
            }
        }
        if (LOG)
            Log.d("ROADAPP", "AnnounceMainActivity.onRestoreInstanceState: roadType=" + roadType);
    }

    private void setupLayout() {
        if (LOG)
            Log.i("ROADAPP", "AnnounceMainActivity.setupLayout: displayAds=" + displayAds);

        // Portrait is forced only while ads are shown; otherwise the system chooses the
        // orientation.
        if (displayAds != null && displayAds) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        // The insets can only be applied once the layout is inflated, since they need the root
        // view from it.
        setContentView(R.layout.activity_announce_main);
        ViewUtil.applyWindowInsets(findViewById(R.id.root));

        // The view reference is kept even when hidden, so onResume and onPause still resume and
        // pause it; the banner is only set up when ads are shown.
        adView = findViewById(R.id.banner);
        if (displayAds != null && displayAds) {
            adView.setVisibility(View.VISIBLE);
            AdUtil.setupBanner(this, adView, 2);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * For example, eventType 4, latitude 46.5, longitude 6.6 and roadType 2 enable the button,
     * while a latitude of exactly 0 or a null road type disables it.
     */
    private void refreshNextButton() {
        // road type 1 is a road, 2 a highway
        boolean enabled =
                eventType != null && latitude != null && latitude != 0 && longitude != null && longitude != 0
                        && roadType != null
                        && (roadType == 1 || roadType == 2);
        findViewById(R.id.next_button).setEnabled(enabled);
    }

    /**
     * Null place or canton clears those texts; the street line is hidden when the street is null
     * or empty instead of showing a blank row.
     */
    private void refreshPlace() {
        ((TextView) findViewById(R.id.location_name)).setText(place);
        TextView streetText = findViewById(R.id.location_street);
        if (street != null && !street.isEmpty()) {
            streetText.setVisibility(View.VISIBLE);
            streetText.setText(street);
        } else {
            streetText.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.location_canton)).setText(canton);
    }

    /**
     * Each event pair shares one label and one highlighted icon at full alpha. Code 6 hides the
     * highway option, and the other branches show it again, so switching away from the pass
     * restores it. Codes outside 0 to 6 leave the views as they were.
     */
    private void refreshEventType() {
        if (eventType == null) {
            ((TextView) findViewById(R.id.event_type)).setText(R.string.event_type);
            findViewById(R.id.icon_traffic).setAlpha(0.5f);
            findViewById(R.id.icon_works).setAlpha(0.5f);
            findViewById(R.id.icon_speed).setAlpha(0.5f);
            findViewById(R.id.icon_pass).setAlpha(0.5f);
            findViewById(R.id.road_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.highway_layout).setVisibility(View.VISIBLE);
        } else if (eventType == 0 || eventType == 3) {
            ((TextView) findViewById(R.id.event_type)).setText(R.string.TRAVAUX);
            findViewById(R.id.icon_traffic).setAlpha(0.5f);
            findViewById(R.id.icon_works).setAlpha(1.0f);
            findViewById(R.id.icon_speed).setAlpha(0.5f);
            findViewById(R.id.icon_pass).setAlpha(0.5f);
            findViewById(R.id.road_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.highway_layout).setVisibility(View.VISIBLE);
        } else if (eventType == 1 || eventType == 4) {
            ((TextView) findViewById(R.id.event_type)).setText(R.string.TRAFIC);
            findViewById(R.id.icon_traffic).setAlpha(1.0f);
            findViewById(R.id.icon_works).setAlpha(0.5f);
            findViewById(R.id.icon_speed).setAlpha(0.5f);
            findViewById(R.id.icon_pass).setAlpha(0.5f);
            findViewById(R.id.road_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.highway_layout).setVisibility(View.VISIBLE);
        } else if (eventType == 2 || eventType == 5) {
            ((TextView) findViewById(R.id.event_type)).setText(R.string.SPEED_RAP);
            findViewById(R.id.icon_traffic).setAlpha(0.5f);
            findViewById(R.id.icon_works).setAlpha(0.5f);
            findViewById(R.id.icon_speed).setAlpha(1.0f);
            findViewById(R.id.icon_pass).setAlpha(0.5f);
            findViewById(R.id.road_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.highway_layout).setVisibility(View.VISIBLE);
        } else if (eventType == 6) {
            ((TextView) findViewById(R.id.event_type)).setText(R.string.COLS_FERMES);
            findViewById(R.id.icon_traffic).setAlpha(0.5f);
            findViewById(R.id.icon_works).setAlpha(0.5f);
            findViewById(R.id.icon_speed).setAlpha(0.5f);
            findViewById(R.id.icon_pass).setAlpha(1.0f);
            findViewById(R.id.road_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.highway_layout).setVisibility(View.GONE);
        }
    }

    /**
     * The chosen road option is drawn at full alpha and the other dimmed; anything but 1 or 2 dims
     * both and shows the unknown label.
     */
    private void refreshRoadType() {
        if (LOG)
            Log.d("ROADAPP", "refreshRoadType: roadType:" + roadType + " eventType=" + eventType);
        if (roadType != null && roadType == 1) {
            ((TextView) findViewById(R.id.road_type)).setText(R.string.road);
            findViewById(R.id.road_layout).setAlpha(1.0f);
            findViewById(R.id.highway_layout).setAlpha(0.5f);
        } else if (roadType != null && roadType == 2) {
            ((TextView) findViewById(R.id.road_type)).setText(R.string.highway);
            findViewById(R.id.road_layout).setAlpha(0.5f);
            findViewById(R.id.highway_layout).setAlpha(1.0f);
        } else {
            ((TextView) findViewById(R.id.road_type)).setText(R.string.unknown_road_type);
            findViewById(R.id.road_layout).setAlpha(0.5f);
            findViewById(R.id.highway_layout).setAlpha(0.5f);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (LOG)
            Log.d("ROADAPP", "onActivityResult: requestCode:" + requestCode);
        if (requestCode == REQUEST_PASTEVENT) {
            // response to the AnnounceEventsActivity screen
            // user can ignore a past event or repost a past event
            if (LOG)
                Log.d("ROADAPP", "onActivityResult: REQUEST_PASTEVENT");

            if (resultCode == Activity.RESULT_OK) {
                // An OK result with no data, or without an eventId extra, gives id 0, which
                // startNextActivity treats as a new announcement rather than a repost.
                if (data == null) {
                    startNextActivity(0);
                } else {
                    int id = data.getIntExtra("eventId", 0);
                    if (LOG)
                        Log.d("ROADAPP", "onActivityResult: id=" + id);
                    startNextActivity(id);
                }
            } else {
                // user canceled the action
                if (LOG)
                    Log.d("ROADAPP", "onActivityResult: not RESULT_OK, finishing");
                finish();
            }
        } else if (requestCode == REQUEST_POSTEVENT) {
            // response to the AnnounceDetailsActivity screen
            if (LOG)
                Log.d("ROADAPP", "onActivityResult: REQUEST_POSTEVENT");
            // Both flags default to true when the extras lack them; they are relayed to this
            // screen's caller with RESULT_OK.
            boolean removeMarker = data.getBooleanExtra("removeMarker", true);
            boolean dataChanged = data.getBooleanExtra("dataChanged", true);
            if (LOG)
                Log.d("ROADAPP", "onActivityResult: removeMarker:" + removeMarker
                                + " dataChanged:" + dataChanged);
            Intent intent = new Intent();
            intent.putExtra("removeMarker", removeMarker);
            intent.putExtra("dataChanged", dataChanged);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on a worker thread because it reads an event from the repository. A positive id reposts
     * that stored event using its own coordinates, type and place, going to the details screen
     * when the user may create events and to the summary screen otherwise. Id 0 goes to the
     * details screen only for such users; otherwise no intent is built and this screen stays open.
     */
    private void startNextActivity(final int id) {
        new Thread(() -> {
            if (LOG)
                Log.d("ROADAPP", "startNextActivity: id=" + id + " user=" + user);
            Intent intent = null;
            if (id > 0) {
                // a past event was chosen
                if (user != null && user.isEventCreateAllowed()) {
                    intent = new Intent(AnnounceMainActivity.this, AnnounceDetailsActivity.class);
                } else {
                    intent = new Intent(AnnounceMainActivity.this, AnnounceSummaryActivity.class);
                }
                Event event = EventRepository.getInstance(AnnounceMainActivity.this).getEventById(id);
                intent.putExtra("eventId", id);
                intent.putExtra("latitude", event.getLatitude());
                intent.putExtra("longitude", event.getLongitude());
                intent.putExtra("eventType", event.getType());
                intent.putExtra("roadType", event.getRoadType());
                intent.putExtra("place", event.getPlace());
                intent.putExtra("place2", event.getPlace2());
                intent.putExtra("from", event.getFrom());
                intent.putExtra("to", event.getTo());
                intent.putExtra("canton", event.getCanton());
            } else {
                if (user != null && user.isEventCreateAllowed()) {
                    intent = new Intent(AnnounceMainActivity.this, AnnounceDetailsActivity.class);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("eventType", eventType);
                    intent.putExtra("roadType", roadType);
                    intent.putExtra("place", place);
                    // The street is sent under the "place2" key; the same mapping is used in
                    // startAnnounceDetailsActivity.
                    intent.putExtra("place2", street);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    intent.putExtra("canton", canton);
                }
            }
            if (intent != null) {
                intent.putExtra("driverSpeed", driverSpeed);
                intent.putExtra("driverBearing", driverBearing);
                intent.putExtra("displayAds", displayAds);
                // A time of 0 or less is left out of the extras.
                if (time != null && time > 0) {
                    intent.putExtra("time", time);
                }
                if (LOG)
                    Log.d("ROADAPP", "startNextActivity: extras=" + intent.getExtras());
                // This screen closes, so the next one's result goes to the screen that started it.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                finish();
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The call-phone request from onClickOnCall is one of the requests whose result arrives
        // here.
        PermissionManager permissionManager = new PermissionManager(this);
        permissionManager.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    public void onClickOnTraffic(View view) {
        if (LOG)
            Log.d("ROADAPP", "AnnounceMainActivity.onClickOnTraffic: roadType=" + roadType);
        // Null or road type 1 picks the road variant 1; type 2 or any other value picks the
        // highway variant 4.
        if (roadType == null) {
            eventType = 1;
        } else {
            switch (roadType) {
            case 1:
                eventType = 1;
                break;
            case 2:
                eventType = 4;
                break;

            default:
                eventType = 4;
                break;
            }
        }
        refreshEventType();
        refreshNextButton();
    }

    public void onClickOnWorks(View view) {
        if (LOG)
            Log.d("ROADAPP", "AnnounceMainActivity.onClickOnWorks: roadType=" + roadType);
        // Null or road type 1 gives 0; any other road type gives the highway works code 3.
        if (roadType == null) {
            eventType = 0;
        } else {
            switch (roadType) {
            case 1:
                eventType = 0;
                break;
            case 2:
                eventType = 3;
                break;

            default:
                eventType = 3;
                break;
            }
        }
        refreshEventType();
        refreshNextButton();
    }

    public void onClickOnSpeed(View view) {
        if (LOG)
            Log.d("ROADAPP", "AnnounceMainActivity.onClickOnSpeed: roadType=" + roadType);
        // Null or road type 1 gives 2; any other road type gives the highway speed code 5, which
        // onNothingToRepost also treats as a speed event.
        if (roadType == null) {
            eventType = 2;
        } else {
            switch (roadType) {
            case 1:
                eventType = 2;
                break;
            case 2:
                eventType = 5;
                break;

            default:
                eventType = 5;
                break;
            }
        }
        refreshEventType();
        refreshNextButton();
    }

    public void onClickOnPass(View view) {
        // The pass event is only offered on roads, so the road type is forced to 1 and redrawn
        // along with the event.
        eventType = 6;
        roadType = 1;
        refreshRoadType();
        refreshEventType();
        refreshNextButton();
    }

    public void onClickOnHighway(View view) {
        if (LOG)
            Log.d("ROADAPP", "AnnounceMainActivity.onClickOnHighway: eventType=" + eventType);
        roadType = 2;
        if (eventType != null) {
            // Only an event already chosen is converted to its variant for the new road type; with
            // no event chosen only the road type changes.
            eventType = Util.getNewEventType(eventType, roadType);
        }
        refreshRoadType();
        refreshNextButton();
    }

    public void onClickOnRoad(View view) {
        if (LOG)
            Log.d("ROADAPP", "AnnounceMainActivity.onClickOnRoad: eventType=" + eventType);
        roadType = 1;
        if (eventType != null) {
            eventType = Util.getNewEventType(eventType, roadType);
        }
        refreshRoadType();
        refreshNextButton();
    }

    public void onClickOnNext(View view) {
        if (LOG)
            Log.d("ROADAPP", "AnnounceMainActivity.onClickOnNext: latitude=" + latitude + " longitude="
                    + longitude + " eventType=" + eventType + " roadType=" + roadType + " displayAds="
                    + displayAds);
        // While a query is running, further taps are ignored, so one tap opens only one next
        // screen.
        if (!pastEventsLoading) {
            pastEventsLoading = true;

            new Thread(() -> {
                if (LOG)
                    Log.d("ROADAPP", "AnnounceEventsActivity.loadPastEvents: eventType="
                            + eventType + " latitude=" + latitude + " longitude=" + longitude);

                List<Event> list = EventRepository.getInstance(AnnounceMainActivity.this).getPastEvents(
                        latitude, longitude, eventType);

                pastEventsLoading = false;

                // A null list is handled like an empty one. With no past events, users who may
                // create events go to the details screen; others get onNothingToRepost on the UI
                // thread, because it builds a dialog or starts an activity.
                if (list == null || list.size() == 0) {
                    if (LOG)
                        Log.d("ROADAPP", "AnnounceMainActivity.loadPastEvents: no event, user="
                                + user);
                    if (user != null && user.isEventCreateAllowed()) {
                        startAnnounceDetailsActivity();
                    } else {
                        runOnUiThread(() -> onNothingToRepost());
                    }
                } else {
                    // Any past event near the point sends the user to choose between reposting and
                    // creating; the choice comes back as REQUEST_PASTEVENT.
                    startAnnounceEventsActivity();
                }
            }).start();
        }
    }

    private void onNothingToRepost() {
        // Speed events 2 and 5 are handed to SendSpeedLimit with the coordinates, an optional time
        // and sco 0, and this screen closes. Every other type shows the countdown dialog instead.
        if (eventType == 2 || eventType == 5) {
            Intent speedIntent = new Intent(getApplicationContext(), SendSpeedLimit.class);
            Bundle b = new Bundle();
            b.putDouble("lat", latitude);
            b.putDouble("lon", longitude);
            if (time != null) {
                b.putLong("tfi", time);
            }
            b.putInt("sco", 0);
            speedIntent.putExtras(b);
            startActivity(speedIntent);
            finish();
        } else {

            // The Runnable given to the dialog sends command 5 with position, bearing, speed and
            // time. Event types 0 and 3 are sent as the works type and every other code as
            // traffic.
            countDownDialog = new CountDownDialog(this, new Runnable() {
                @Override
                public void run() {
                    new MogoRoadSecureHttpLoader(AnnounceMainActivity.this,
                            1,
                            "https://pros.roadinfo.example/n/", "cmd="
                                    + 5 + "&"
                                    + MogoRoadDataFetcher.commonUrl + "&lat="
                                    + latitude + "&lon=" + longitude
                                    + "&dir=" + driverBearing + "&spe="
                                    + driverSpeed + "&t=" + (eventType == 0 || eventType == 3 ? NotifyInfoActivity.ANNOUNCE_TYPE_WORKS
                                            : NotifyInfoActivity.ANNOUNCE_TYPE_TRAFFIC) + "&tfi=" + time
                                    + "&sco=0",
                            new IHttpLoader() {

                                @Override
                                public void postProcess(int reqId, Exception exception, String data,
                                        byte[] response) {
                                    if (LOG)
                                        Log.d("ROADAPP", "AnnouceMainActivity.postProcess: reqId:"
                                                + reqId + " data:" + data);
                                    // Any exception from cancelling is swallowed, so
                                    // finishAndRemoveMarker runs whatever the request result or
                                    // error was.
                                    try {
                                        countDownDialog.cancel();
                                    } catch (Exception e) {
                                    }
                                    finishAndRemoveMarker();
                                }

                                @Override
                                public void notifyLoadingStatus(int status) {
                                    if (LOG)
                                        Log.d("ROADAPP",
                                                "AnnouceMainActivity.notifyLoadingStatus: status:" + status);
                                }
                            });
                }
            });
            countDownDialog.setMessage(getString(R.string.SEND_TIME_MESS));
            countDownDialog.show();
        }
    }

    private void finishAndRemoveMarker() {
        if (countDownDialog != null) {
            countDownDialog.cancel();
            countDownDialog = null;
        }
        // The removal is recorded both in the application's runtime data and in the result extra;
        // the result code is RESULT_CANCELED even though a request was sent.
        SwissTrafficApplication.getInstance().setRuntimeData("removeMarker", true);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("removeMarker", true);

        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    private void startAnnounceDetailsActivity() {
        Intent intent = new Intent(AnnounceMainActivity.this, AnnounceDetailsActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("eventType", eventType);
        intent.putExtra("roadType", roadType);
        intent.putExtra("place", place);
        intent.putExtra("place2", street);
        intent.putExtra("from", from);
        intent.putExtra("to", to);
        intent.putExtra("canton", canton);
        intent.putExtra("displayAds", displayAds);
        // creationAllowed is false while the user has not been loaded yet, because the check
        // requires a non-null user.
        intent.putExtra("creationAllowed", user != null && user.isEventCreateAllowed());
        // This screen closes, so the details screen's result goes to the screen that started it.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        finish();
    }

    private void startAnnounceEventsActivity() {
        Intent intent = new Intent(AnnounceMainActivity.this, AnnounceEventsActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("eventType", eventType);
        intent.putExtra("roadType", roadType);
        intent.putExtra("displayAds", displayAds);
        intent.putExtra("creationAllowed", user != null && user.isEventCreateAllowed());

        // Started for a result, and without result forwarding, because this screen stays open to
        // route the choice through onActivityResult.
        startActivityForResult(intent, REQUEST_PASTEVENT);
    }

    public void onClickOnCancel(View view) {
        // Cancelling asks the caller, through the result, to remove the marker.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("removeMarker", true);
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    public void onClickOnLocation(View view) {
        // Closes without setting a result, after telling the user how to place or move the marker.
        Toast.makeText(this, "Long click to place the marker, drag to move it",
                Toast.LENGTH_LONG).show();
        finish();
    }

    public void onClickOnCall(View view) {
        // The permission request code is passed along so a permission result can be routed back
        // through onRequestPermissionsResult.
        Util.callIR(this, PermissionManager.PERMISSION_REQUEST_CALL_PHONE);
    }

    private void loadUser() {
        if (!userLoading) {
            userLoading = true;

            // The login is read on the UI thread before the worker starts. user stays null until
            // the lookup finishes, and every reader checks it for null.
            final String login = preferences.getString("login", null);

            new Thread(() -> {
                user = UserRepository.getInstance().getUser(login);
                userLoading = false;
            }).start();
        }
    }

    private void loadAddress() {
        if (!addressLoading) {
            addressLoading = true;

            new Thread(() -> {
                // The lookup runs off the UI thread and uses the app language for the address
                // text.
                Address address = AddressProvider.getAddress(latitude, longitude,
                        AppLocale.getLang());
                if (LOG)
                    Log.d("ROADAPP", "AnnounceMainActivity.loadAddress: address=" + address);
                if (address == null) {
                    // With no address, the fields are cleared but no view refresh is posted, so
                    // the place views keep their current text.
                    place = null;
                    street = null;
                    canton = null;
                } else {
                    Log.e("ROADAPP", "AnnounceMainActivity.loadAddress: address=" + address);
                    place = address.locality;
                    street = address.street;
                    canton = address.canton;

                    // The views can only be touched on the UI thread, so the refresh is posted
                    // there and the flag is reset after it runs.
                    runOnUiThread(() -> {
                        refreshPlace();
                        addressLoading = false;
                    });
                }
            }).start();
        }
    }

}
