/*
 * Shows past events near a given position and of a given event type, and lets the user pick one or
 * go on without one. Position, types and flags arrive as intent extras, which onCreate passes
 * through onRestoreInstanceState, the same path a saved state bundle takes. After the layout is
 * built, a worker thread asks the event repository for past events. With none, the activity ends
 * with RESULT_OK and no extra; otherwise the list is filled on the UI thread. A tapped row returns
 * RESULT_OK with that event's id, Next returns RESULT_OK alone, Cancel returns RESULT_CANCELED,
 * and each row loads its static map on its own thread.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.model.Event;
import com.ixdalio.mogoroad.repository.EventRepository;
import com.ixdalio.mogoroad.repository.StaticMapRepository;

import java.util.List;

/**
 * "Announce events" activity.
 * Displays to the user a list of similar past events.
 */
public class AnnounceEventsActivity extends Activity {

    /**
     * Compile-time switch for the debug logging; the Log.i call in setupLayout ignores it.
     */
    private static final boolean LOG = true;

    /**
     * Position used for the past-event query, set only from the intent extras or a saved bundle.
     */
    private Double latitude, longitude;
    /**
     * Optional; stays null unless the bundle holds the key, since it is saved and restored only
     * when present.
     */
    private Integer eventType;
    private Integer roadType;
    /**
     * Set on the UI thread once loading finds events; the adapter treats null as an empty list.
     */
    private List<Event> pastEvents;
    /**
     * displayAds locks the screen to portrait, and creationAllowed shows the Next button.
     */
    private boolean displayAds, creationAllowed;
    /**
     * Keeps loadPastEvents from starting a second query while one runs; cleared only after a
     * non-empty result reaches the UI thread.
     */
    private boolean pastEventsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the screen on if enabled in preferences
        SharedPreferences prefs = PreferencesUtil.getPreferences(this);
        // A missing preference counts as true, so the screen stays on by default.
        boolean autoLight = prefs.getBoolean("AUTOLIGHT", true);
        ScreenWake.setAlwayOn(autoLight);

        // by default return CANCELED
        setResult(RESULT_CANCELED);
        // retrieve info from intent
        Intent intent = getIntent();
        if (LOG)
            Log.d("IDMOBILE", "AnnounceEventsActivity.onSaveInstanceState: intent=" + intent);
        // Extras are read with the restore method, so the intent and a saved state share one set
        // of keys.
        if (intent != null && intent.getExtras() != null) {
            if (LOG)
                Log.d("IDMOBILE", "AnnounceEventsActivity.onSaveInstanceState: intent.getExtras()=" + intent.getExtras());
            onRestoreInstanceState(intent.getExtras());
        }

        // Must follow reading the extras, because orientation and the Next button depend on
        // displayAds and creationAllowed.
        setupLayout();

        // load past events in a background task
        loadPastEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports each resume to the application's background service helper; onPause reports the
        // matching pause.
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
    }

    @Override
    public void onPause() {
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (LOG)
            Log.d("IDMOBILE", "AnnounceEventsActivity.onSaveInstanceState: latitude=" + latitude + " longitude=" + longitude + " eventType=" + eventType + " roadType=" + roadType + " displayAds=" + displayAds);
        // Keys here match those read in onRestoreInstanceState.
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
        // Written only when set, so a restore can tell a missing event type from type 0 through
        // containsKey.
        if (eventType != null)
            outState.putInt("eventType", eventType);
        outState.putInt("roadType", roadType);
        outState.putBoolean("displayAds", displayAds);
        outState.putBoolean("creationAllowed", creationAllowed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // For missing keys, Bundle returns 0.0, 0 and false, so an incomplete bundle gives
        // position 0.0/0.0, road type 0 and both flags false, not null.
        this.latitude = savedInstanceState.getDouble("latitude");
        this.longitude = savedInstanceState.getDouble("longitude");
        if (savedInstanceState.containsKey("eventType"))
            this.eventType = savedInstanceState.getInt("eventType");
        this.roadType = savedInstanceState.getInt("roadType");
        this.displayAds = savedInstanceState.getBoolean("displayAds");
        this.creationAllowed = savedInstanceState.getBoolean("creationAllowed");
        if (LOG)
            Log.d("IDMOBILE", "AnnounceEventsActivity.onRestoreInstanceState: latitude=" + latitude + " longitude=" + longitude + " eventType=" + eventType + " roadType=" + roadType + " displayAds=" + displayAds);
    }

    private void setupLayout() {
        Log.i("IDMOBILE", "AnnounceEventsActivity.setupLayout: displayAds=" + displayAds);

        if (displayAds) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Edge-to-edge drawing is set on the window first; insets go on the root view only after
        // setContentView has created it.
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.activity_announce_events);
        ViewUtil.applyWindowInsets(findViewById(R.id.root));

        final ListView list = findViewById(R.id.list);
        // set empty view
        list.setEmptyView(findViewById(R.id.empty));
        // This first adapter reports no rows, because pastEvents is still null here.
        list.setAdapter(new EventAdapter());
        if (creationAllowed)
            findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.next_button).setVisibility(View.GONE);

    }

    private void refreshPastEvents() {
        if (LOG)
            Log.d("IDMOBILE", "AnnounceEventsActivity.refreshPasEvents: pastEvents=" + pastEvents);
        final ListView list = findViewById(R.id.list);
        // The listener is attached only once events exist; position indexes pastEvents directly,
        // as the adapter maps rows one to one onto that list.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                if (LOG)
                    Log.d("IDMOBILE", "AnnounceEventsActivity.onItemClick: position=" + position + " id=" + id);
                Event event = pastEvents.get(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("eventId", event.getId());
                // The chosen event's id goes back under the key eventId, and the activity closes.
                setResult(RESULT_OK, resultIntent);
                AnnounceEventsActivity.this.finish();
            }
        });
        // A fresh adapter replaces the old one, so the list is rebuilt from the current
        // pastEvents.
        list.setAdapter(new EventAdapter());
    }

    /**
     * Load the list of past events (similar to the event that the user wants to announce)
     */
    private void loadPastEvents() {
        if (LOG)
            Log.d("IDMOBILE", "AnnounceEventsActivity.loadPastEvents: eventType=" + eventType);

        // Repeated calls while a query runs are ignored.
        if (pastEventsLoading)
            return;
        pastEventsLoading = true;

        Thread t = new Thread(() -> {
            if (LOG)
                Log.d("IDMOBILE", "AnnounceEventsActivity.loadPastEvents: eventType=" + eventType + " latitude=" + latitude + " longitude=" + longitude);
            // The query runs on the worker thread, so the UI thread is not held while it waits.
            List<Event> events = EventRepository.getInstance(AnnounceEventsActivity.this).getPastEvents(latitude, longitude, eventType);
            // Null or empty means nothing to offer: the activity ends with RESULT_OK and no
            // eventId, the same result as the Next button.
            if ((events == null)||(events.size()==0)) {
                if (LOG)
                    Log.d("IDMOBILE", "AnnounceEventsActivity.loadPastEvents: no event");
                setResult(RESULT_OK);
                finish();
            } else {
                // List and adapter changes must happen on the UI thread, so the list is set and
                // refreshed there.
                runOnUiThread(() -> {
                    pastEvents = events;
                    refreshPastEvents();
                    pastEventsLoading = false;
                });
            }
        });
        t.start();
    }

    public void onClickOnCancel(View view) {
        // Cancel reports RESULT_CANCELED, the value onCreate set as the default.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onClickOnNext(View view) {
        // Next returns RESULT_OK without an eventId extra.
        setResult(RESULT_OK);
        finish();
    }

    // EventAdapter to display the list of past events
    private class EventAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Null pastEvents, before loading finishes, gives an empty list.
            if (pastEvents == null)
                return 0;
            return pastEvents.size();
        }

        @Override
        public Object getItem(int position) {
            return pastEvents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The event's own id serves as the row id, so the click listener's id argument is that
            // event id.
            return pastEvents.get(position).getId().intValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a layout is inflated only when none is given.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.event_item, parent, false);

            final Event event = pastEvents.get(position);

            if (LOG)
                Log.d("IDMOBILE", "AnnounceEventsActivity.getView: event=" + event);

            // For a type outside 0 to 6 both defaults stay, so canton stays null and the label is
            // hidden.
            int resId = 0;
            String canton = null;
            String lang = AppLocale.getLang();

            // types 3 to 5 are highway events, labelled with the highway instead of the canton
            switch (event.getType()) {
                case 0:
                    resId = R.drawable.symb_travaux;
                    canton = event.getCanton();
                    break;
                case 1:
                    resId = R.drawable.symb_trafic;
                    canton = event.getCanton();
                    break;
                case 2:
                    resId = R.drawable.symb_speed;
                    canton = event.getCanton();
                    break;
                case 3:
                    resId = R.drawable.symb_travaux_a;
                    canton = event.getHighway();
                    break;
                case 4:
                    resId = R.drawable.symb_trafic_a;
                    canton = event.getHighway();
                    break;
                case 5:
                    resId = R.drawable.symb_speed_a;
                    canton = event.getHighway();
                    break;
                case 6:
                    resId = R.drawable.symb_col;
                    canton = event.getCanton();
                    break;
            }

            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(resId);

            TextView symbol = convertView.findViewById(R.id.symbol);
            // A null or empty canton or highway hides the label rather than showing a blank one.
            if (canton == null || canton.isEmpty()) {
                symbol.setVisibility(View.GONE);
            } else {
                symbol.setText(canton);
                symbol.setVisibility(View.VISIBLE);
            }

            Integer speed = event.getSpeed();
            TextView speedView = convertView.findViewById(R.id.speed);
            // Null or 0 hides the speed; a speed of 80 shows as "80 km/h".
            if (speed == null || speed.intValue() == 0) {
                speedView.setVisibility(View.GONE);
            } else {
                speedView.setText(speed + " km/h");
                speedView.setVisibility(View.VISIBLE);
            }

            // The text is taken in the app's current language from AppLocale.
            String text = event.getText(lang);
            ((TextView) convertView.findViewById(R.id.text)).setText(text);

            final ImageView mapView = convertView.findViewById(R.id.map);
            // The id is captured by the click listener and the map thread below, so each uses the
            // event this row held when it was bound.
            final int eventId = event.getId();
            // a recycled row keeps only the map of the event it shows now
            mapView.setTag(eventId);
            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (LOG)
                        Log.d("IDMOBILE", "AnnounceEventsActivity.getView: open map fullscreen, eventId:" + eventId);
                    Intent intent = new Intent(AnnounceEventsActivity.this, FullscreenImageActivity.class);
                    // The fullscreen screen gets the absolute path of the file the static map
                    // repository keeps for this event.
                    intent.putExtra("image", StaticMapRepository.getInstance(AnnounceEventsActivity.this).getFile(eventId).getAbsolutePath());
                    startActivity(intent);
                }
            });

            // The static map is fetched off the UI thread. If there is no drawable, the map view
            // is hidden. Otherwise it is shown with the drawable. Both updates are posted back to
            // the UI thread, and are dropped if the row shows another event by then.
            Thread t = new Thread(() -> {
                // Runs on a new thread for every getView call, including calls for recycled rows.
                final Drawable staticMapDrawable = StaticMapRepository.getInstance(AnnounceEventsActivity.this).getStaticMapDrawable(eventId);
                if (staticMapDrawable == null) {
                    runOnUiThread(() -> {
                        if (mapView.getTag().equals(eventId))
                            mapView.setVisibility(View.GONE);
                    });
                } else {
                    runOnUiThread(() -> {
                        if (!mapView.getTag().equals(eventId))
                            return;
                        mapView.setVisibility(View.VISIBLE);
                        mapView.setImageDrawable(staticMapDrawable);
                    });
                }
            });
            t.start();

            // Returned at once, before the map thread finishes; the map appears later through the
            // posted update.
            return convertView;
        }
    }

}
