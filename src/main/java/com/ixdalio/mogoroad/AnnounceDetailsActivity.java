/*
 * Collects the details of a road event report and posts it. Launch extras use the same keys as
 * saved state, and setupLayout then builds the views, showing or hiding parts by event type and
 * road type. Four background loads fetch the user, nearby cities, highway sections and report
 * causes, and their results are redrawn through the refresh methods. Each control writes the
 * user's choice straight into a field. onClickOnSubmit copies those fields into an Event and posts
 * it on a worker thread; on success the caller gets RESULT_OK with removeMarker and dataChanged
 * extras.
 */
package com.ixdalio.mogoroad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdalio.android.ad.common.BannerAdView;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.common.base.BaseActivity;
import com.ixdalio.mogoroad.customgui.CityLayout;
import com.ixdalio.mogoroad.customgui.ExpandableGridView;
import com.ixdalio.mogoroad.customgui.SpeedView;
import com.ixdalio.mogoroad.model.AnnounceCause;
import com.ixdalio.mogoroad.model.Event;
import com.ixdalio.mogoroad.model.Highway;
import com.ixdalio.mogoroad.model.HighwaySection;
import com.ixdalio.mogoroad.model.User;
import com.ixdalio.mogoroad.repository.AnnounceCauseRepository;
import com.ixdalio.mogoroad.repository.CityRepository;
import com.ixdalio.mogoroad.repository.EventRepository;
import com.ixdalio.mogoroad.repository.HighwaySectionRepository;
import com.ixdalio.mogoroad.repository.UserRepository;

import java.util.ArrayList;
import java.util.List;

public class AnnounceDetailsActivity extends BaseActivity {

    /**
     * Gates every log call in this class.
     */
    private static final boolean LOG = true;

    private BannerAdView adView;

    private User user;
    private List<String> cities;
    private List<AnnounceCause> announceCauses;
    private List<HighwaySection> sections;
    /**
     * Holds the sections of the selected highway in the same order as the section spinner's
     * labels, so a spinner position indexes it directly.
     */
    private List<HighwaySection> filteredSections;

    private SharedPreferences preferences;

    private Double latitude;
    private Double longitude;
    /**
     * Starts at 1, but onRestoreInstanceState overwrites it and gives 0 when the extras lack the
     * key.
     */
    private Integer eventType = 1;
    private String place;
    private String place2;
    private String from;
    private String to;
    private String direction;
    private Integer speed;
    private Integer roadType;
    private String canton;
    private String highway;
    private Integer highwaySectionId;
    private String highwaySectionLabel;
    private HighwaySection selectedSection;
    private Spinner sectionsSpinner;
    private Spinner highwaysSpinner;
    private AdapterView.OnItemSelectedListener highwaySelectedListener;
    /**
     * Compared by reference with the entries of highways, so it must be an object from that list;
     * refreshSections finds it from the highway identifier when only that is known.
     */
    private Highway selectedHighway;
    /**
     * Sets which way a highway's cities and section labels read, and is sent with the event.
     */
    private boolean reverse = false;
    private boolean persistent;
    /**
     * -1 means no cause is chosen; otherwise it holds a cause spinner position.
     */
    private int selectedCause = -1;
    private Float driverSpeed;
    private Float bearing;
    private CityLayout fromCityLayout;
    private CityLayout toCityLayout;
    private CityLayout directionCityLayout;
    private String login;
    /**
     * These flags stop each load method from starting a second fetch while its flag is set.
     */
    private boolean userLoading;
    private boolean announceCauseLoading;
    private boolean citiesLoading;
    private boolean sectionsLoading;
    /**
     * Built once from sections and kept, so spinner positions keep pointing at the same objects.
     */
    private List<Highway> highways;
    private boolean displayAds;

    /**
     * Both tables hold eight values, matching SpeedAdapter.getCount: roads offer 10 to 80 and
     * highways 50 to 120, in steps of 10.
     */
    private static final int[] roadSpeeds =  new int[]{10, 20, 30, 40, 50, 60, 70, 80};
    private static final int[] highwaySpeeds =  new int[]{50, 60, 70, 80, 90, 100, 110, 120};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferencesUtil.getPreferences(this);
        // Keeps the screen on unless the AUTOLIGHT preference is false; the preference defaults to
        // true.
        ScreenWake.setAlwayOn(preferences.getBoolean("AUTOLIGHT", true));

        // Launch extras use the saved-state keys, so they are read through onRestoreInstanceState.
        // When Android recreates the screen, it calls that method again after onStart with the
        // saved bundle.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                onRestoreInstanceState(extras);
            }
        }

        // Must run before the refresh calls, which look up its views and use the city layouts it
        // assigns.
        setupLayout();

        // These first refreshes show placeholders, because cities, sections and causes stay null
        // until their loads finish.
        refreshCities();
        refreshPlace();
        refreshCauses();
        refreshPersistent();

        // Each load runs on its own thread and redraws its part through runOnUiThread when it is
        // done.
        loadUser();
        loadCities();
        loadSections();
        loadAnnounceCauses();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner may be missing from the layout, hence the null checks here and in onPause.
        if (adView != null) {
            if (LOG) Log.i("IDMOBILE", "AnnounceDetailsActivity.onResume: resuming adView");
            adView.resume();
        }
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
    }

    @Override
    public void onPause() {
        // Tells the application's background service helper that the screen is leaving the
        // foreground, before the banner is paused and super is called.
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
        if (adView != null) {
            if (LOG) Log.i("IDMOBILE", this + ".onPause: pausing adView");
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys must match onRestoreInstanceState and the launch extras. putDouble, putInt and
        // putFloat take primitives, so the boxed fields are unboxed here and must hold values.
        // Speed, the chosen cause and the Highway object are not stored; the highway is found
        // again from its identifier.
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
        outState.putInt("eventType", eventType);
        outState.putInt("roadType", roadType);
        outState.putString("place", place);
        outState.putString("place2", place2);
        outState.putString("canton", canton);
        outState.putString("from", from);
        outState.putString("to", to);
        outState.putString("highway", highway);
        outState.putInt("highwaySectionId", highwaySectionId);
        outState.putString("highwaySectionLabel", highwaySectionLabel);
        outState.putString("direction", direction);
        outState.putBoolean("reverse", reverse);
        outState.putBoolean("persistent", persistent);
        outState.putFloat("driverSpeed", driverSpeed);
        outState.putFloat("bearing", bearing);
        outState.putBoolean("displayAds", displayAds);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An absent key reads back as 0, 0.0, false or null. Extras without roadType therefore
        // give 0, which setupLayout treats as a road.
        latitude = savedInstanceState.getDouble("latitude");
        longitude = savedInstanceState.getDouble("longitude");
        eventType = savedInstanceState.getInt("eventType");
        roadType = savedInstanceState.getInt("roadType");
        place = savedInstanceState.getString("place");
        place2 = savedInstanceState.getString("place2");
        canton = savedInstanceState.getString("canton");
        from = savedInstanceState.getString("from");
        to = savedInstanceState.getString("to");
        highway = savedInstanceState.getString("highway");
        highwaySectionId = savedInstanceState.getInt("highwaySectionId");
        highwaySectionLabel = savedInstanceState.getString("highwaySectionLabel");
        direction = savedInstanceState.getString("direction");
        reverse = savedInstanceState.getBoolean("reverse");
        persistent = savedInstanceState.getBoolean("persistent");
        driverSpeed = savedInstanceState.getFloat("driverSpeed");
        bearing = savedInstanceState.getFloat("bearing");
        displayAds = savedInstanceState.getBoolean("displayAds");
    }

    private void setupLayout() {
        // Each part starts visible; the event type switch below hides the parts that do not apply.
        boolean showSpeed = true;
        boolean showPersistent = true;
        boolean showCause = true;

        if (LOG) Log.i("IDMOBILE", this + ".setupLayout: displayAds=" + displayAds);
        // With ads the screen is locked to portrait; without ads the device chooses the
        // orientation.
        if (displayAds) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());

        setContentView(R.layout.activity_announce_details);
        ViewUtil.applyWindowInsets(findViewById(R.id.root));

        ExpandableGridView gridView = findViewById(R.id.speeds);
        gridView.setExpanded(true);
        // The adapter reads roadType, so roadType must already be restored here.
        gridView.setAdapter(new SpeedAdapter());

        adView = findViewById(R.id.banner);
        if (adView != null) {
            if (displayAds) {
                adView.setVisibility(View.VISIBLE);
                AdUtil.setupBanner(this, adView, 2);
            } else {
                adView.setVisibility(View.GONE);
            }
        }

        highwaysSpinner = findViewById(R.id.highways_spinner);
        // Maps spinner position p to highways.get(p - 1). Example: with highways [A, B], choosing
        // position 2 selects B, sets highway to B's identifier and rebuilds the spinners.
        highwaySelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onItemSelected: position=" + position + " selectedHighway=" + selectedHighway);
                // position 0 is the "Select one" placeholder; each rebuild of the spinner selects
                // the chosen highway again
                if (position == 0 || highways.get(position - 1) == selectedHighway) {
                    return;
                }
                if (selectedHighway != null) {
                    // switching to another highway resets the direction
                    if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onItemSelected: setting reverse to false cause there is a previous selectedHighway");
                    reverse = false;
                }
                selectedHighway = highways.get(position - 1);

                highway = selectedHighway.getIdentifier();
                if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onItemSelected: selectedHighway=" + selectedHighway);
                // The rebuild selects this highway again and calls back into this listener, which
                // then takes the early return above, so the calls do not loop.
                refreshSections();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedHighway = null;
            }
        };
        highwaysSpinner.setOnItemSelectedListener(highwaySelectedListener);

        sectionsSpinner = findViewById(R.id.sections_spinner);
        sectionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions match filteredSections because refreshSections builds that list and
                // the spinner labels in one loop.
                selectedSection = filteredSections.get(position);
                highwaySectionId = selectedSection.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedSection = null;
            }
        });

        // The codes come in pairs that share a label and visible parts but differ in icon: 1 and
        // 4, 0 and 3, 2 and 5; 6 stands alone. Any other code leaves icon id 0, a null label and
        // every part shown.
        if (eventType != null) {
            String typeText = null;
            int iconResId = 0;
            switch (eventType) {
                case 1:
                    iconResId = R.drawable.gmap_symb_trafic;
                    typeText = "Traffic";
                    showSpeed = false;
                    break;

                case 4:
                    iconResId = R.drawable.gmap_symb_trafic_a;
                    typeText = "Traffic";
                    showSpeed = false;
                    break;

                case 0:
                    iconResId = R.drawable.gmap_symb_travaux;
                    typeText = "Works";
                    showSpeed = false;
                    showPersistent = false;
                    break;

                case 3:
                    iconResId = R.drawable.gmap_symb_travaux_a;
                    typeText = "Works";
                    showSpeed = false;
                    showPersistent = false;
                    break;

                case 2:
                    iconResId = R.drawable.gmap_symb_speedlimit;
                    typeText = "Rappel limitation";
                    showCause = false;
                    break;

                case 5:
                    iconResId = R.drawable.gmap_symb_speedlimit_a;
                    typeText = "Rappel limitation";
                    showCause = false;
                    break;

                case 6:
                    iconResId = R.drawable.gmap_symb_col;
                    typeText = "Pass closed";
                    showSpeed = false;
                    showPersistent = false;
                    break;

                default:
                    break;
            }
            ((ImageView) findViewById(R.id.type_icon)).setImageResource(iconResId);
            ((TextView) findViewById(R.id.type_label)).setText(typeText);
        }

        if (LOG) Log.d("IDMOBILE", "refreshEventType: roadType:" + roadType);
        // Only roadType 2 shows the highway and section pickers, labelled with the highway
        // identifier. Every other value shows the road layout, labelled with the canton, or with
        // the plain road text when canton is null.
        if (roadType != null) {
            String roadLabel = getString(R.string.road);
            int roadIconResId;
            if (roadType == 2) {
                roadIconResId = R.drawable.highway;
                roadLabel = highway;
                findViewById(R.id.highway_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.sections_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.road_layout).setVisibility(View.GONE);

            } else {
                roadIconResId = R.drawable.road;
                if (canton != null) {
                    roadLabel = canton;
                }
                findViewById(R.id.highway_layout).setVisibility(View.GONE);
                findViewById(R.id.sections_layout).setVisibility(View.GONE);
                findViewById(R.id.road_layout).setVisibility(View.VISIBLE);
            }
            ((ImageView) findViewById(R.id.road_icon)).setImageResource(roadIconResId);
            ((TextView) findViewById(R.id.road_label)).setText(roadLabel);
        }

        if (LOG) Log.d("IDMOBILE", "refreshEventType: showSpeed:" + showSpeed + " speed:" + speed);
        // Traffic, works and pass closed hide the speed grid. The speed limit codes hide the cause
        // picker. Works and pass closed hide the persistent checkbox.
        findViewById(R.id.speed_layout).setVisibility(showSpeed ? View.VISIBLE : View.GONE);
        findViewById(R.id.cause_layout).setVisibility(showCause ? View.VISIBLE : View.GONE);
        findViewById(R.id.persistent_layout).setVisibility(showPersistent ? View.VISIBLE : View.GONE);


        // Each city picker writes its choice straight into its field, and nothing checks these
        // values before submit.
        fromCityLayout = findViewById(R.id.from_city_layout);
        fromCityLayout.setOnCitySelectedListener(new CityLayout.OnCitySelectedListener() {
            @Override
            public void onCitySelected(String city) {
                from = city;
            }
        });
        toCityLayout = findViewById(R.id.to_city_layout);
        toCityLayout.setOnCitySelectedListener(new CityLayout.OnCitySelectedListener() {
            @Override
            public void onCitySelected(String city) {
                to = city;
            }
        });
        // Tapping the icon of the destination picker reverses the route, just as the reverse
        // button does.
        toCityLayout.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOnReverse(v);
            }
        });
        directionCityLayout = findViewById(R.id.direction_city_layout);
        directionCityLayout.setOnCitySelectedListener(new CityLayout.OnCitySelectedListener() {
            @Override
            public void onCitySelected(String city) {
                direction = city;
            }
        });
        ((CheckBox) findViewById(R.id.persistent_checkbox)).setOnCheckedChangeListener((button, checked) -> persistent = checked);
    }

    /**
     * Shows only Loading until sections arrive. Each highway label joins the name with its cities
     * in the current direction, so calling this after a direction change relabels the entries.
     */
    private void refreshSections() {
        List<String> names = new ArrayList<String>();
        if (sections == null) {
            if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.refreshSections: sections is null");
            names.add("Loading");
        } else {
            if (highways == null) {
                highways = Util.extractHighways(sections);
            }
            names.add("Select one");
            for (int i = 0; i < highways.size(); i++) {
                names.add(highways.get(i).getName() + " " + highways.get(i).getCities(reverse));
            }
            // Matches the passed or saved highway identifier to a Highway object and takes the
            // first match; a selectedHighway that is already set is kept.
            if (selectedHighway == null && highway != null) {
                for (int i = 0; selectedHighway == null && i < highways.size(); i++) {
                    if (highways.get(i).getIdentifier().equals(highway)) {
                        selectedHighway = highways.get(i);
                    }
                }
            }
            if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.refreshSections: selectedHighway:" + selectedHighway + " highwaySectionId:" + highwaySectionId + " highwaySectionLabel:" + highwaySectionLabel);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        highwaysSpinner.setAdapter(adapter);

        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.refreshSections: selectedHighway:" + selectedHighway);
        // Example: a selectedHighway at index 1 selects position 2. If it is not in the list,
        // indexOf gives -1 and the placeholder at 0 is selected.
        if (selectedHighway != null) {
            int index = highways.indexOf(selectedHighway);
            if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.refreshSections: index:" + index);
            // +1 skips the placeholder entry
            highwaysSpinner.setSelection(index + 1, true);
        }

        // Keeps the sections whose highway equals the selected identifier, in the order of
        // sections, and labels them in the current direction. With no highway chosen, the section
        // picker is hidden.
        if (sections != null && selectedHighway != null) {
            findViewById(R.id.sections_layout).setVisibility(View.VISIBLE);
            List<String> sectionLabels = new ArrayList<String>();
            if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.refreshSections: " + sections.size() + " sections");
            // A new list replaces the old one, so the section listener reads the list that backs
            // the adapter just set.
            filteredSections = new ArrayList<>();
            for (int i = 0; i < sections.size(); i++) {
                if (sections.get(i).getHighway().equals(selectedHighway.getIdentifier())) {
                    filteredSections.add(sections.get(i));
                    sectionLabels.add(sections.get(i).getLabel(reverse));
                }
            }

            ArrayAdapter<String> sectionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sectionLabels);
            sectionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sectionsSpinner.setAdapter(sectionsAdapter);

        } else {
            findViewById(R.id.sections_layout).setVisibility(View.GONE);
        }

    }

    private void refreshPlace() {
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.refreshPlace: place:" + place + " place:" + place2 + " canton:" + canton);
        ((TextView) findViewById(R.id.location_name)).setText(place);
        ((TextView) findViewById(R.id.location_canton)).setText(canton);
        // The details line shows only for a non-empty place2.
        if (place2 != null && !place2.isEmpty()) {
            ((TextView) findViewById(R.id.location_details)).setText(place2);
            findViewById(R.id.location_details).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.location_details).setVisibility(View.GONE);
        }
    }

    /**
     * A direction change only alters labels, so rebuilding the spinners is enough.
     */
    private void refreshWay() {
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.refreshWay: reverse:" + reverse);
        refreshSections();

    }

    /**
     * Only pushes the field into the checkbox; the checkbox's own listener writes later changes
     * back.
     */
    private void refreshPersistent() {
        ((CheckBox) findViewById(R.id.persistent_checkbox)).setChecked(persistent);
    }

    /**
     * Sets the listener and labels again on each call. Before the causes load, the single Loading
     * entry can set selectedCause to 0, but onClickOnSubmit ignores it because announceCauses is
     * still null.
     */
    private void refreshCauses() {
        Spinner spinner = findViewById(R.id.cause_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the positions index announceCauses once it is loaded
                selectedCause = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedCause = -1;
            }
        });
        List<String> labels = new ArrayList<String>();
        if (announceCauses == null) {
            labels.add("Loading");
        } else {
            for (int i = 0; i < announceCauses.size(); i++) {
                // Labels use the English text of each cause, which is also the text sent as the
                // cause.
                labels.add(announceCauses.get(i).getEn());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Pushes the list and the current choice into each city picker. It runs before cities load,
     * after they load and after a road reverse.
     */
    private void refreshCities() {
        toCityLayout.setCities(cities);
        toCityLayout.setCity(to);
        fromCityLayout.setCities(cities);
        fromCityLayout.setCity(from);
        directionCityLayout.setCities(cities);
        directionCityLayout.setCity(direction);
    }

    /**
     * roadType 1 swaps the route ends; any other value toggles the highway direction. Example on a
     * road: from X to Y with direction Z becomes from Y to X with no direction.
     */
    public void onClickOnReverse(View v) {
        if (roadType == 1) {
            // for road, we simply exchange from & to
            if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnReverse: from:" + from + " to:" + to);
            String tmp = to;
            to = from;
            from = tmp;
            // The old direction no longer fits the swapped route, so it is cleared.
            direction = null;

            if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnReverse: reversed, from:" + from + " to:" + to);
            refreshCities();

        } else {
            // for highway, we update reverse boolean
            reverse = !reverse;
            refreshWay();
        }
    }

    public void onClickOnSubmit(View v) {

        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: place:" + place);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: place2:" + place2);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: from:" + from);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: to:" + to);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: direction:" + direction);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: eventType:" + eventType);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: roadType:" + roadType);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: speed:" + speed);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: latitude:" + latitude);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: longitude:" + longitude);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: canton:" + canton);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: highway:" + highway + " selectedHighway:" + selectedHighway);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: highwaySectionId:" + highwaySectionId + " highwaySectionLabel:" + highwaySectionLabel);
        if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: reverse:" + reverse);

        // The event takes the fields as they stand; no choice has to be made before sending.
        Event event = new Event();
        event.setPlace(place);
        event.setPlace2(place2);
        event.setFrom(from);
        event.setTo(to);
        event.setDirection(direction);
        event.setType(eventType);
        event.setSpeed(speed);
        event.setLatitude(latitude);
        event.setLongitude(longitude);
        event.setCanton(canton);
        event.setHighway(highway);
        event.setSectionId(highwaySectionId);
        event.setReverse(reverse);
        event.setPersistent(persistent);
        // A cause is added only when the causes have loaded and a position is chosen;
        // selectedCause indexes the loaded list.
        if (announceCauses != null && selectedCause >= 0) {
            event.setCauseId(announceCauses.get(selectedCause).getId());
            event.setCause(announceCauses.get(selectedCause).getEn());
        }
        // The post runs off the UI thread. As on the summary screen, a success sets the result
        // when its message is dismissed, and a failure closes the screen after its alert.
        new Thread(() -> {
            // A null result counts as success. The login is the value loadUser read from
            // preferences, and it may be null.
            String error = EventRepository.getInstance(AnnounceDetailsActivity.this).postEvent(event, login);
            if (LOG) Log.d("IDMOBILE", "AnnounceDetailsActivity.onClickOnSubmit: error:" + error);
            if (error == null) {
                showMessage("Success", getString(R.string.event_post_success), (dialog, which) -> {
                    // The caller gets RESULT_OK with removeMarker and dataChanged both set to
                    // true.
                    setResult(RESULT_OK, new Intent().putExtra("removeMarker", true).putExtra("dataChanged", true));
                    finish();
                });
            } else {
                showAlertAndExit(getString(R.string.event_post_fail));
            }
        }).start();
    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED.
     */
    public void onClickOnCancel(View v) {
        finish();
    }

    /**
     * Reads the login on the UI thread, then fetches the user on a worker thread; the flag is
     * cleared when the fetch returns.
     */
    private void loadUser() {
        if (!userLoading) {
            userLoading = true;
            login = preferences.getString("login", null);
            new Thread(() -> {
                user = UserRepository.getInstance().getUser(login);
                userLoading = false;
            }).start();
        }
    }

    /**
     * Fetches cities near the stored latitude and longitude off the UI thread, then refreshes the
     * pickers on it. The flag is set here and never cleared, so only the first call fetches.
     */
    private void loadCities() {
        if (!citiesLoading) {
            citiesLoading = true;
            new Thread(() -> {
                CityRepository cityRepository = new CityRepository();
                cities = cityRepository.getCities(latitude, longitude);
                runOnUiThread(() -> {
                    refreshCities();
                });
            }).start();
        }
    }

    /**
     * Fetches sections in the app's current language. The flag is cleared on the UI thread only
     * after the spinners are rebuilt.
     */
    private void loadSections() {
        if (!sectionsLoading) {
            sectionsLoading = true;
            new Thread(() -> {
                String lang = AppLocale.getLang();
                HighwaySectionRepository repository = HighwaySectionRepository.getInstance();
                sections = repository.getHighwaySections(AnnounceDetailsActivity.this, lang);
                runOnUiThread(() -> {
                    refreshSections();
                    sectionsLoading = false;
                });
            }).start();
        }
    }

    /**
     * The flag is cleared on the worker thread before the UI refresh is queued.
     */
    private void loadAnnounceCauses() {
        if (!announceCauseLoading) {
            announceCauseLoading = true;
            new Thread(() -> {
                AnnounceCauseRepository repository = new AnnounceCauseRepository();
                announceCauses = repository.getAnnounceCauses(0);
                announceCauseLoading = false;
                runOnUiThread(() -> {
                    refreshCauses();
                });
            }).start();
        }
    }

    /**
     * Shows eight speed cells for the current road type. Tapping a cell stores its value in speed
     * and redraws the grid, so the chosen cell is fully opaque and the others stay at half
     * opacity.
     */
    public class SpeedAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpeedView v = new SpeedView(AnnounceDetailsActivity.this);

            // Example: position 3 gives 40 when roadType is 1, and 80 otherwise.
            final int s = roadType == 1 ? roadSpeeds[position] : highwaySpeeds[position];
            v.setSpeed(s);
            // speed is unboxed for the comparison, so a stored 40 matches the cell for 40.
            if (speed == null || speed != s) {
                v.setAlpha(0.5f);
            }
            v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            speed = s;
                            // Redraws every cell, so the old choice dims and the new one turns
                            // fully opaque.
                            notifyDataSetChanged();
                        }
                    });
            return v;
        }

        @Override
        public final Object getItem(int position) {
            // Items are their positions; getView reads the speed value from the tables.
            return position;
        }

        @Override
        public final int getCount() {
            // Fixed at eight, the length of both speed tables.
            return 8;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }


    }
}
