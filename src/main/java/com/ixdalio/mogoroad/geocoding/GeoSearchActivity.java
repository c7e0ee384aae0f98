/*
 * Runs an itinerary screen inside four tabs. The user types a start, an optional via and a
 * destination. A worker thread geocodes the addresses and fetches a route, then lists its points
 * and matches them against traffic infos. The matches fill the traffic tab and the map tab.
 * Favorite itineraries live in one preference string, with entries separated by "|" and fields by
 * "$"; mListFavs holds it while the screen runs and onStop writes it back. A thread started in
 * onStart polls the car location into static coordinates that the my-position button
 * reverse-geocodes, and worker threads post their view updates through mHandler or runOnUiThread
 * while a progress dialog covers each lookup.
 */
package com.ixdalio.mogoroad.geocoding;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.AppLocale;
import com.ixdalio.mogoroad.BackgroundServiceHelper;
import com.ixdalio.mogoroad.CarLocationProvider;
import com.ixdalio.mogoroad.MapInfo;
import com.ixdalio.mogoroad.MogoRoadDataFetcher;
import com.ixdalio.mogoroad.R;
import com.ixdalio.mogoroad.SwissTrafficApplication;
import com.ixdalio.mogoroad.Util;
import com.ixdalio.mogoroad.geocoding.PathInfoDetection.IPathInfoDetectionResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GeoSearchActivity extends TabActivity {
    /**
     * Gates the verbose Log calls; the error logs for failed preference commits are written
     * regardless of this flag.
     */
    private static final boolean LOG = true;
    /**
     * Preference key of the favorites string. Each entry is start$via$end$flag$ followed by "|",
     * where flag "1" means highways are skipped; the seeded default "Zurich$$Bern$0$|" is one
     * entry whose via is empty.
     */
    public static final String PREF_NAME = "GEOSEARCH_FAVS";
    

    
    /**
     * Appended to every typed address before geocoding, and removed from the older favorite
     * entries whenever a new favorite is saved.
     */
    public static final String COUNTRY = "Switzerland";
    /**
     * Suffixes stripped from formatted addresses in each of the four app languages before they are
     * shown or stored; they go through replaceAll, so they are used as regular expressions, none
     * of which contain metacharacters.
     */
    public static final String REMOVE_COUNTRY_EN = ", "+COUNTRY;
    public static final String REMOVE_COUNTRY_FR = ", Suisse";
    public static final String REMOVE_COUNTRY_DE = ", Schweiz";
    public static final String REMOVE_COUNTRY_IT = ", Svizzera";
    
    /**
     * Set true by setFav so that the search it starts ends on the traffic tab; every search resets
     * it in its finally block.
     */
    private boolean m_showTraffic;
    private TabHost mtabHost;
    
    private SharedPreferences mPrefs;
    
    private Handler mHandler;
    private ProgressDialog mProgressDial;
    /**
     * Last fetched route; searchAddress hands it to GeoSearchMapActivity and reads its coordinates
     * to start the traffic matching.
     */
    private Road mRoad;
    /**
     * Geocoded start, kept across searches so that an empty From field can reuse the address found
     * by an earlier search or by searchCurrentLocation.
     */
    private Address mFromAddress;
    private Address mToAddress;
    /**
     * Working copy of the favorites string; saves and deletions change only this field until
     * onStop writes it to preferences.
     */
    private String mListFavs;
    /**
     * Normalised values of the last successful search, used as the source of a saved favorite. The
     * search buttons and the Enter key clear them before searching, and the save menu item stays
     * disabled while the end is empty.
     */
    private String mCurrItinenaryStart = "";
    private String mCurrItinenaryVia = "";
    private String mCurrItinenaryEnd = "";
    private String mCurrItinenarySkipHW = "";
    
    /**
     * Each thread field also acts as a running flag: the polling loop exits once mThreadLoc no
     * longer points at itself, and the other two block a second lookup while they are non-null.
     */
    private Thread mThreadLoc;
    private Thread mThreadAddress;
    private Thread mThreadCurLoc;    

    /**
     * Static, so the last polled fix outlives this instance; both are 0 until the first fix
     * arrives.
     */
    private static double mcurLat;
    private static double mcurLon;
    
    private Toast m_toast;
    
    /**
     * Non-null only while a route is being matched against traffic infos; the result listener
     * clears it, and searchAddress's finally block checks it to decide whether it must dismiss the
     * dialog itself.
     */
    private PathInfoDetection pathInfoDetection = null;
    /**
     * Makes the my-position button reveal happen only once, on the first fix.
     */
    private boolean mPosSet;
    
    private BackgroundServiceHelper backgroundServiceHelper = SwissTrafficApplication.getInstance()
    .getBackgroundServiceHelper();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With ads, which is the default when the extra is missing, the screen is locked to
        // portrait; the same flag is forwarded to the map tab's activity below.
        boolean ads = getIntent().getBooleanExtra("ads", true);
        if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.onCreate: ads="+ads);
        if (ads) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        
        setTheme(AppLocale.getTheme(this));
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.geo_search);
        View rootView = findViewById(android.R.id.tabhost);
        ViewUtil.applyWindowInsets(rootView);
        mPrefs = PreferencesUtil.getPreferences(this);
        // Hands the localized travel time and distance labels to the route parser before any route
        // is fetched.
        RoadProvider.setTextTravelTime(getString(R.string.ITI_TRAVEL_TIME),
                getString(R.string.ITI_TRAVEL_DIST));
        
        // Seeds a default favorite only when the key has never been written. A language other than
        // the four leaves the editor empty, so the key stays absent and the favorites list starts
        // empty.
        if (!mPrefs.contains(PREF_NAME)) {
            Editor edit = mPrefs.edit();
            
            // default favorite itinerary, depending on the language
            if (AppLocale.getLang().equals("en")) {
                edit.putString(PREF_NAME, "Zurich$$Bern$0$|");
            }

            if (AppLocale.getLang().equals("fr")) {
                edit.putString(PREF_NAME, "Lausanne$$Genève$0$|");
            }

            if (AppLocale.getLang().equals("de")) {
                edit.putString(PREF_NAME, "Zürich$$Bern$0$|");
            }

            if (AppLocale.getLang().equals("it")) {
                edit.putString(PREF_NAME, "Lugano$$Airolo$0$|");
            }
            // commit reports failure synchronously; the failure is logged and reported, then apply
            // queues the same edit again asynchronously.
            if (!edit.commit()) {
                Log.e("IDMOBILE", "GeoSearchActivity.onCreate: Error saving place");
                Analytics.getInstance(this).onError("place_commit");
                edit.apply();
            }
        }
        
        // Read once here; from now on mListFavs is the copy that the menu and the list handlers
        // change.
        mListFavs = mPrefs.getString(PREF_NAME, "");      
        
        m_toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        
        // Failures of this initialisation are ignored; the fetcher's infos map is what the traffic
        // matching later reads.
        try {
            MogoRoadDataFetcher.getInstance().init();
        }
        catch (Exception e) {
        }
        
        // Created on the main thread in onCreate, so runnables posted to it from worker threads
        // run on the main thread.
        mHandler = new Handler();
        AppLocale.setLocale(this);
        // Tab indexes used elsewhere: 0 is the itinerary form, 1 the map activity, 2 the traffic
        // results that favorite searches switch to, 3 the favorites.
        mtabHost = getTabHost();
        mtabHost.getTabWidget().setStripEnabled(false);
        
        mtabHost.addTab(mtabHost
                .newTabSpec("tab1")
                .setIndicator(getString(R.string.ITI_TAB_ITINENARY),
                		getResources().getDrawable(R.drawable.tab_iti))
                .setContent(R.id.LinearLayoutSearch));
        Intent tabMapIntent = new Intent().setClass(this,
                GeoSearchMapActivity.class);
        tabMapIntent.putExtra(
                "ads", ads);
        mtabHost.addTab(mtabHost
                .newTabSpec("tab2")
                .setIndicator(getString(R.string.ITI_TAB_MAP),
                		getResources().getDrawable(R.drawable.tab_map))
                .setContent(tabMapIntent));

        mtabHost.addTab(mtabHost
                .newTabSpec("tab3")
                .setIndicator(getString(R.string.ITI_TAB_INFO_TRAFFIC),
                		getResources().getDrawable(R.drawable.tab_trafic))
                .setContent(R.id.LinearLayoutResultTraffic));

        mtabHost.addTab(mtabHost
                .newTabSpec("tab4")
                .setIndicator(getString(R.string.ITI_TAB_FAVORITES),
                		getResources().getDrawable(R.drawable.tab_fav))
                .setContent(R.id.LinearLayoutResultFav));
        
        mtabHost.setCurrentTab(0);
        
        // Shrinks each tab title to 3 pixels below the small text appearance's size, for example
        // 14 px becomes 11 px.
        for (int i = 0; i < mtabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = mtabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
            float size = tv.getTextSize();
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size-3);
        }

        // Any tab change closes the keyboard, so it never stays open over the map or the lists.
        mtabHost.setOnTabChangedListener(new OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                hideKeyboard();
            }
        });

        // Clearing the current itinerary first keeps the save menu item disabled until a later
        // search succeeds, because the location lookup itself never fills these fields.
        ImageButton imbp = findViewById(R.id.ImageBtnMyPos);
        imbp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	mCurrItinenaryStart = "";
            	mCurrItinenaryVia = "";
            	mCurrItinenaryEnd = "";
            	mCurrItinenarySkipHW = "";
            	searchCurrentLocation();
            }
        });
        
        ImageButton imb = findViewById(R.id.ImageBtnSearch);
        imb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	mCurrItinenaryStart = "";
            	mCurrItinenaryVia = "";
            	mCurrItinenaryEnd = "";
            	mCurrItinenarySkipHW = "";
                searchAddress();
                hideKeyboard();
            }
        });
        
        // Each favorite becomes one row, and the via, when present, is appended to the
        // destination. For example "Zurich$Olten$Bern$1$" splits into Zurich, Olten, Bern and 1,
        // and shows start Zurich, end "Bern" plus the via word plus "Olten", and the skip-highway
        // label.
        List<Map<String,?>> adapterList = new LinkedList<Map<String,?>>();
        if (mListFavs.length() > 0) {
            String[] strFavArr = mListFavs.split("\\|");        
            String sSkipHW = "(" + getString(R.string.ITI_SKIP_HW) + ")";
            for (int i=0;i<strFavArr.length;i++) {
                String[] strInfo = strFavArr[i].split("\\$");
                String via = strInfo[1];
                if (via!=null && !via.equals("")) {
                	strInfo[2] = strInfo[2] + " " + getString(R.string.GEO_SEARCH_VIA) + " " + via;
                }
                adapterList.add(createItemFav(strInfo[0], strInfo[2], 
                        strInfo[3].equals("1")? sSkipHW:""));
            }
            // The adapter and click handlers are installed in a posted runnable that runs after
            // onCreate returns; the row list it captures is not changed afterwards.
            mHandler.post(new Runnable() {
                public void run() {
                    ListView lv = findViewById(R.id.geosearch_favs);                    
                    setOptionListViewFavs(lv);
                    SimpleAdapter adapter = new SimpleAdapter(GeoSearchActivity.this,
                            adapterList, R.layout.geosearch_favs_row, new String[] { "startAdr", "endAdr", "skipHighway"}, 
                            new int[] { R.id.rowAdrDep, R.id.rowAdrArr, R.id.rowSkipHighway});

                    lv.setAdapter(adapter);
                }
            });
        }
        else {
            // With no favorites a single message row uses a different layout and gets no click
            // handlers, so tapping it does nothing until a save rebuilds the list.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("mess", getString(R.string.ITI_TAB_FAVORITES_EMPTY));

            adapterList.add(map);
            ListView lv = findViewById(R.id.geosearch_favs);
            SimpleAdapter adapter = new SimpleAdapter(this, adapterList, R.layout.geosearch_empty_row,
                    new String[] { "mess" }, new int[] { R.id.rowMess });
            lv.setAdapter(adapter);
        }
        
        TextView tvsa = findViewById(R.id.TextViewHighways);
        tvsa.setText(getString(R.string.ITI_SKIP_HW) + "? ");

        tvsa = findViewById(R.id.TextViewStartAddress);
        tvsa.setText(getString(R.string.ITI_START_ADR));
        tvsa = findViewById(R.id.TextViewViaAddress);
        tvsa.setText(getString(R.string.GEO_SEARCH_VIA));
        tvsa = findViewById(R.id.TextViewEndAddress);
        tvsa.setText(getString(R.string.ITI_END_ADR));
        
        
        EditText et = findViewById(R.id.EditTextTo);             
        // Enter on the destination field starts the same search as the search button, but without
        // hiding the keyboard.
        et.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
              // If the event is a key-down event on the "enter" button
              if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Perform itinenerary search
            	mCurrItinenaryStart = "";
            	mCurrItinenaryVia = "";
            	mCurrItinenaryEnd = "";
            	mCurrItinenarySkipHW = "";
                searchAddress();
                return true;
              }
              return false;
            }
        });

        // The traffic tab starts with one placeholder row and no icon array, so TrafficAdapter
        // hides the icon of that row.
        ListView lv = findViewById(R.id.geosearch_traffic);
        
        List<Map<String,?>> adapterListTraffic = new LinkedList<Map<String,?>>();
        adapterListTraffic.add(createItem(getString(R.string.NO_SUMMARY), ""));
        
        TrafficAdapter trafficAdapter = new TrafficAdapter(GeoSearchActivity.this,
        		adapterListTraffic, R.layout.geosearch_traffic_row, 
                new String[] { "name", "description" }, 
                new int[] { R.id.rowName, R.id.rowDescription }, null);
        lv.setAdapter(trafficAdapter);
        
    }
    
    /**
     * Hide virtual keyboard
     */
    private void hideKeyboard() {
        // Both fields are handled because either may hold the focus; any exception is swallowed so
        // a tab change never fails here.
        try {
            InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            EditText etto = findViewById(R.id.EditTextTo);
            EditText etfrom = findViewById(R.id.EditTextFrom);
            imm.hideSoftInputFromWindow(etto.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etfrom.getWindowToken(), 0);
        }
        catch (Exception e) {            
        }        
    }
    
    private void setOptionListViewFavs(ListView v) {
        // A tap loads and searches the favorite at that row, and a long press asks for
        // confirmation before deleting it. Row positions match the order of mListFavs, because
        // every favorites adapter is built in that same order.
        v.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int pos, long id) {
                setFav(pos);
            }
        });
        v.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int pos, long id) {
                new AlertDialog.Builder(GeoSearchActivity.this)
                .setIcon(R.drawable.icondial)
                .setTitle(getString(R.string.CONFIRM))
                .setMessage(getString(R.string.DEL_FAV))
                .setPositiveButton(getString(R.string.CHOICE_YES),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                updateListFavs(pos);                              
                            }
                        }).setNegativeButton(getString(R.string.CHOICE_NO),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {                                
                            }
                        }).show();
                return true;
            }
        });
    }
    
    private void setFav(int pos) {
        // Parses entry pos of mListFavs, where any flag other than "0" means skip highways. It
        // then fills the three fields and the checkbox before calling searchAddress, which reads
        // them; doing both inside one posted runnable keeps that order.
        try {            
            String[] strFavArr = mListFavs.split("\\|");
            String[] strInfo = strFavArr[pos].split("\\$");
            final boolean skipHighway = !strInfo[3].equals("0");
            final String strItiStart = strInfo[0];
            final String strItiVia = strInfo[1];
            final String strItiEnd = strInfo[2];
            final EditText ef = findViewById(R.id.EditTextFrom);
            final EditText evia = findViewById(R.id.EditTextVia);
            final EditText et = findViewById(R.id.EditTextTo);
            final CheckBox cb = findViewById(R.id.ToggleButtonHighways);
            mHandler.post(new Runnable() {
                public void run() {
                    ef.setText(strItiStart);
                    evia.setText(strItiVia);
                    et.setText(strItiEnd);
                    cb.setChecked(skipHighway);
                    // Makes this search finish on the traffic tab.
                    m_showTraffic = true;
                    searchAddress();
                }
            });
        }
        catch (Exception e) {
            // A position with no matching entry, or an entry with fewer than four fields, throws
            // above and is only printed.
            e.printStackTrace();            
        }
    }
    
    private void updateListFavs(int skip) {
        // Removes the entry at index skip by rebuilding both the rows and mListFavs from all other
        // entries on the main thread. For example, "A$$B$0$|C$$D$1$|" with skip 0 becomes
        // "C$$D$1$|". When mListFavs is empty nothing happens.
        final List<Map<String,?>> f_adapterList = new LinkedList<Map<String,?>>();
        if (mListFavs.length() > 0) {
            String sSkipHW = "(" + getString(R.string.ITI_SKIP_HW) + ")";
            mHandler.post(new Runnable() {
                public void run() {
                    ListView lv = findViewById(R.id.geosearch_favs);
                    String[] strFavArr = mListFavs.split("\\|");        
                    StringBuffer strbf = new StringBuffer();
                    for (int i=0;i<strFavArr.length;i++) {
                        if (i!=skip) {
                            String[] strInfo = strFavArr[i].split("\\$");
                            String via = strInfo[1];
                            if (via!=null && !via.equals("")) {
                            	strInfo[2] = strInfo[2] + " " + getString(R.string.GEO_SEARCH_VIA) + " " + via;
                            }
                            f_adapterList.add(createItemFav(strInfo[0], strInfo[2],
                                    strInfo[3].equals("1")? sSkipHW:""));
                            strbf.append(strFavArr[i]).append("|");
                        }
                    }
                    setOptionListViewFavs(lv);
                    // Only the in-memory copy changes here; the deletion reaches preferences in
                    // onStop.
                    mListFavs = strbf.toString();
                    SimpleAdapter adapter = new SimpleAdapter(GeoSearchActivity.this,
                            f_adapterList, R.layout.geosearch_favs_row, new String[] { "startAdr", "endAdr", "skipHighway"}, 
                            new int[] { R.id.rowAdrDep, R.id.rowAdrArr, R.id.rowSkipHighway});
                    lv.setAdapter(adapter);
                }
            });
        }
    }


    @Override
    public void onStart() {
        if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.onStart");
        super.onStart();    

        
        // Polls the car location every 10 s. The loop ends once onStop sets mThreadLoc to null (or
        // a later start replaces it), which can take up to one sleep period to be noticed.
        mThreadLoc = new Thread() {
            public void run() {
                if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.onStart.run: mThreadLoc="+mThreadLoc);
                CarLocationProvider carLocationProvider = SwissTrafficApplication.getInstance().getCarLocationProvider();
                // A null provider skips polling entirely, so mPosSet never becomes true and
                // notifyReceivedPos never runs.
                while (mThreadLoc == this && carLocationProvider != null) {
                    Location loc = carLocationProvider.getCurrentAccurateLocation();                    
                    // Only a non-null fix overwrites the coordinates, so a missing fix keeps the
                    // previous values.
                    if (loc!=null) {
                        mcurLat = loc.getLatitude();
                        mcurLon = loc.getLongitude();
                        if (!mPosSet) {
                            mPosSet = true;
                            notifyReceivedPos();
                        }
                    }
                    try {
                        Thread.sleep(10000);
                    }
                    catch (Exception e) {                        
                    }
                }                
            }
        };
        mThreadLoc.start();
        
        // First-run tutorial dialog; once "tutoshowed" is stored it no longer opens on start.
        if (mPrefs != null && !mPrefs.getBoolean("tutoshowed", false)) {
            showHelp();
            // Only store the fact it has been shown if it shows successfully
            try {
                Editor edit = mPrefs.edit();
                edit.putBoolean("tutoshowed", true);
                if (!edit.commit()) {
                    Log.e("IDMOBILE", "GeoSearchActivity.onStart: Error saving help shown");
                    Analytics.getInstance(this).onError("help_commit");
                    edit.apply();
                }
            }
            catch (Exception e) {
                Log.e("IDMOBILE", "GeoSearchActivity.onStart: Error saving help shown", e);
                Analytics.getInstance(this).onError("help_commit");
            }
        }
    }
        
    /**
     * Activate Mypos image
     */
    private void notifyReceivedPos() {
        // Called from the polling thread, so the visibility change is posted to the main thread.
        final ImageButton imb = findViewById(R.id.ImageBtnMyPos); 
        mHandler.post(new Runnable() {
            public void run() {
                imb.setVisibility(View.VISIBLE);
            }
        });
    }
        
    @Override
    public void onStop() {
        if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.onStop");
        super.onStop();  
        
        // Makes the polling loop fail its identity check and exit after its current sleep.
        mThreadLoc = null;

        // Favorite edits made since onCreate reach preferences only here. The current language is
        // stored alongside them under APP_LOCALE.
        try {
            Editor edit = mPrefs.edit();
            edit.putString(PREF_NAME, mListFavs);
            edit.putString("APP_LOCALE", AppLocale.getLang());
            
            if (!edit.commit()) {
                Log.e("IDMOBILE", "GeoSearchActivity.onStop: Error saving favorites");
                Analytics.getInstance(this).onError("favorites_commit");
                edit.apply();
            }
        }
        catch (Exception e) {
            Log.e("IDMOBILE", "GeoSearchActivity.onStop: Error saving favorites", e);       
            Analytics.getInstance(this).onError("favorites_commit");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports to the application-wide helper that this activity is in the foreground; onPause
        // reports the opposite before calling the superclass.
        backgroundServiceHelper.onActivityResumed(this);
    }
    
    @Override
    protected void onPause() {
        backgroundServiceHelper.onActivityPaused(this);
        super.onPause();
    }
  

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are added with group Menu.NONE, which is 0, so removing group 0 drops the items
        // added last time and the menu is rebuilt each time it is prepared.
        menu.removeGroup(0);

        MenuItem item = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, getResources().getString(R.string.ITI_HELP));
        item.setIcon(R.drawable.ic_menu_help);
        
        // Save is enabled only after a search has filled the current destination.
        item = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, getResources().getString(R.string.SAVE_ITINENARY));
        item.setIcon(R.drawable.ic_menu_save);
        item.setEnabled(!mCurrItinenaryEnd.equals(""));
        
        return true;
    }
        
    private void showHelp() {
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.tab_iti)
        .setTitle(getString(R.string.ITI_TAB_ITINENARY))
        .setMessage(getString(R.string.ITI_TUTO))
        .setPositiveButton("OK",null)
        .show();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                showHelp();
                return true;
            case Menu.FIRST + 1:
                // Builds the new entry from the current itinerary and puts it before the stored
                // ones, in both the rows and mListFavs. For example, with "Zurich$$Bern$0$|"
                // stored and a search from Lausanne to Genève skipping highways, the result is
                // "Lausanne$$Genève$1$|Zurich$$Bern$0$|". Saving the same itinerary twice stores
                // two entries.
                final List<Map<String,?>> f_adapterList = new LinkedList<Map<String,?>>();
                String skipHighwayLabel = "(" + getString(R.string.ITI_SKIP_HW) + ")";
                StringBuffer mListFavsbf = new StringBuffer();
                
                mListFavsbf.append(mCurrItinenaryStart).append("$");
                mListFavsbf.append(mCurrItinenaryVia).append("$");
                mListFavsbf.append(mCurrItinenaryEnd).append("$");
                mListFavsbf.append(mCurrItinenarySkipHW).append("$").append("|");
            	
                if (mListFavs.length() > 0) {
                    String[] strFavArr = mListFavs.split("\\|");                    
                    String addressTo = mCurrItinenaryEnd;
                    if (mCurrItinenaryVia!=null && !mCurrItinenaryVia.equals("")) {
                        addressTo = addressTo + " " + getString(R.string.GEO_SEARCH_VIA) + " " + mCurrItinenaryVia;
                    }
                    f_adapterList.add(createItemFav(mCurrItinenaryStart, addressTo, mCurrItinenarySkipHW.equals("1")? skipHighwayLabel:""));
                    for (int i=0;i<strFavArr.length;i++) {
                        String[] strInfo = strFavArr[i].split("\\$");
                        String via = strInfo[1];
                        if (via!=null && !via.equals("")) {
                        	strInfo[2] = strInfo[2] + " " + getString(R.string.GEO_SEARCH_VIA) + " " + via;
                        }
                        f_adapterList.add(createItemFav(strInfo[0], strInfo[2], strInfo[3].equals("1")? skipHighwayLabel:""));                        
                        // Older entries are copied with every occurrence of the country name
                        // removed.
                        mListFavsbf.append(strFavArr[i].replaceAll(COUNTRY, "")).append("|");
                    }
                    mListFavs = mListFavsbf.toString();
                }
                else {
                    if (mCurrItinenaryVia!=null && !mCurrItinenaryVia.equals("")) {
                        String addressTo = mCurrItinenaryEnd + " " + getString(R.string.GEO_SEARCH_VIA) + " " + mCurrItinenaryVia;
                        f_adapterList.add(createItemFav(mCurrItinenaryStart, addressTo, 
                            mCurrItinenarySkipHW.equals("1")?skipHighwayLabel:""));
                    }
                    else {
                        f_adapterList.add(createItemFav(mCurrItinenaryStart, mCurrItinenaryEnd, 
                                mCurrItinenarySkipHW.equals("1")?skipHighwayLabel:""));
                    }
                    // With no stored favorites the new entry is the whole list.
                    mListFavs = mListFavsbf.toString();
                }
                // Installs the click handlers as well, because an empty favorites list was created
                // without them.
                mHandler.post(new Runnable() {
                    public void run() {
                        ListView lv = findViewById(R.id.geosearch_favs);
                        setOptionListViewFavs(lv);
                        SimpleAdapter adapter = new SimpleAdapter(GeoSearchActivity.this,
                                f_adapterList, R.layout.geosearch_favs_row, new String[] { "startAdr", "endAdr", "skipHighway"}, 
                                new int[] { R.id.rowAdrDep, R.id.rowAdrArr, R.id.rowSkipHighway});

                        lv.setAdapter(adapter);
                    }
                });
                
                return true;
                
        }
        return false;
    }
    
    /**
     * Search from/to address
     */
    private void searchAddress() {
        // A lookup already running turns this call into a no-op rather than queueing it.
        if (mThreadAddress!=null) {
            return;
        }
        final EditText ef = findViewById(R.id.EditTextFrom);
        final EditText et = findViewById(R.id.EditTextTo);
        final String strFrom = ef.getText().toString();
        final String strTo = et.getText().toString();
        
        // An empty destination does nothing. An empty start is accepted only when an earlier
        // search or the my-position button has already set mFromAddress.
        if (strTo==null || strTo.length()==0) return;
        
        if (strFrom.length() == 0 && mFromAddress==null) {
            m_showTraffic = false;
            return;
        }
        mThreadAddress = new Thread() {
            public void run() {
                try {
                    showLoading();
                    List<Map<String,?>> adapterList = new LinkedList<Map<String,?>>();
                    // Geocodes the typed start, with the country name appended, only when the
                    // field has text; otherwise the previous mFromAddress is reused.
                    if (ef.getText().length()>0) {
                        mFromAddress = AddressProvider.getAddress(strFrom.trim()+" "+COUNTRY, AppLocale.getLang());
                        if (mFromAddress!=null) {
                            final TextView tv = findViewById(R.id.TextViewStartAddress);
                            final String hint = getString(R.string.ITI_START);
                            showFromAddress(tv, mFromAddress, hint);
                        }
                        else {
                            if (LOG) Log.e("IDMOBILE", "GeoSearchActivity.searchAddress: 'from' address not found"); 
                            // Returning here still runs the finally block, which resets the flags
                            // and dismisses the dialog.
                            showMessage(getString(R.string.ADDRESS_NOTFOUND));
                            return;
                        }
                    }
                    
                    mToAddress = AddressProvider.getAddress(strTo.trim()+" "+COUNTRY, AppLocale.getLang());
                    if (mToAddress!=null) {
                        if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.searchAddress: mToAddress="+mToAddress); 
                        final TextView tv = findViewById(R.id.TextViewEndAddress);
                        final String hint = getString(R.string.ITI_DEST);
                        showFromAddress(tv, mToAddress, hint);
                    }
                    else {
                        if (LOG) Log.e("IDMOBILE", "GeoSearchActivity.searchAddress: 'to' address not found"); 
                        showMessage(getString(R.string.ADDRESS_NOTFOUND));
                        return;
                    }
                    
                    // Both addresses must carry coordinates before the route request can be built.
                    if (mFromAddress==null || mToAddress==null || mFromAddress.mLat==null ||
                            mToAddress.mLat==null) {
                        showMessage(getString(R.string.ADDRESS_NOTFOUND));
                        return;
                    }

                    CheckBox tb = findViewById(R.id.ToggleButtonHighways);
                    // The stored start and end drop the country suffix of any of the four
                    // languages, so "Bern, Schweiz" becomes "Bern". The checkbox is stored as "1"
                    // or "0", the same flag the favorites format uses.
                    mCurrItinenaryStart = mFromAddress.mFormattedAddress.replaceAll(REMOVE_COUNTRY_EN, "");
                    mCurrItinenaryStart = mCurrItinenaryStart.replaceAll(REMOVE_COUNTRY_FR, "");
                    mCurrItinenaryStart = mCurrItinenaryStart.replaceAll(REMOVE_COUNTRY_DE, "");
                    mCurrItinenaryStart = mCurrItinenaryStart.replaceAll(REMOVE_COUNTRY_IT, "");
                    mCurrItinenaryEnd = mToAddress.mFormattedAddress.replaceAll(REMOVE_COUNTRY_EN, "");
                    mCurrItinenaryEnd = mCurrItinenaryEnd.replaceAll(REMOVE_COUNTRY_FR, "");
                    mCurrItinenaryEnd = mCurrItinenaryEnd.replaceAll(REMOVE_COUNTRY_DE, "");
                    mCurrItinenaryEnd = mCurrItinenaryEnd.replaceAll(REMOVE_COUNTRY_IT, "");
                    mCurrItinenarySkipHW = tb.isChecked()?"1":"0";
                    EditText et = findViewById(R.id.EditTextVia);
                    mCurrItinenaryVia = et.getText().toString();

                    // The route request gets the via as typed plus the country name, while
                    // mCurrItinenaryVia, which a saved favorite keeps, holds only the typed text.
                    String viaPoint = "";
                    if (mCurrItinenaryVia!=null && !mCurrItinenaryVia.equals("")) {
                    	viaPoint = mCurrItinenaryVia+" "+COUNTRY;
                    }
                    InputStream isInfo = Util.getConnection(RoadProvider.getUrlApi(
                            mFromAddress.mLat, mFromAddress.mLon, mToAddress.mLat, mToAddress.mLon,
                            viaPoint, tb.isChecked(), AppLocale.getLang()));
                    mRoad = RoadProvider.getRoute(isInfo);

                    // Each route point becomes a row of the itinerary list. A route with no points
                    // skips everything below, and with no matching started the finally block
                    // dismisses the dialog.
                    int size = mRoad.mPoints.length;
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            RoadPoint rd = mRoad.mPoints[i];
                            adapterList.add(createItem(rd.mName,rd.mDescription));
                        }
                    }
                    if (adapterList.size()>0) {
                        final ListView lv = findViewById(R.id.geosearch_road);
                        // Shows the rows and hands the route to the map tab on the main thread.
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.searchAddres: setting SimpleAdapter");
                                SimpleAdapter adapter = new SimpleAdapter(GeoSearchActivity.this,
                                        adapterList, R.layout.geosearch_list_row, new String[] { "name", "description"}, 
                                        new int[] { R.id.rowName, R.id.rowDescription });
                                lv.setAdapter(adapter);
                                GeoSearchMapActivity.setRoad(mRoad);
                                if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.searchAddres: road set");
                            }
                        });
                        
                        // Callbacks from the traffic matching; the view changes they cause are
                        // posted through mHandler.
                        IPathInfoDetectionResult resultListener = new IPathInfoDetectionResult() {               
                            public void setProgress(int total, int cur) {
                                // Percent done, for example total 40 and cur 10 give 100/40*10 =
                                // 25, shown after the wait text.
                                final int per100 = (int)(100.0f / total * cur);
                                mHandler.post(new Runnable() {
                                    public void run() {        
                                        if (mProgressDial!=null) {
                                            mProgressDial.setMessage(getResources().getString(R.string.WAIT)+" "+per100+"%"); 
                                        }
                                    }
                                });
                            }
                            
                            // Hands the matched infos to the map tab and rebuilds the traffic list
                            // with one icon per row, indexed by the row's position. No matches
                            // give the placeholder row and no icon array.
                            public void setResult(Vector<MapInfo> detectedEveItems) {
                                if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.searchAddres.setResult: "+detectedEveItems.size()+" results");
                                List<Map<String,?>> adapterListTraffic = new LinkedList<Map<String,?>>();
                                int size = detectedEveItems.size();
                                int[] imgs = null;
                                GeoSearchMapActivity.setMapInfos(detectedEveItems);
                                if (size>0) {
                                    if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.searchAddres.setResult: setting icons");
                                    imgs = new int[size];

                                    for (int i = 0; i < size; i++) {
                                        MapInfo mii = detectedEveItems.elementAt(i);
                                        if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.searchAddres.setResult: mii="+mii);
                                        adapterListTraffic.add(createItem(mii.getText(),"")); 
                                        // icon by map info type
                                        switch (mii.getType()) {
                                            case 0:
                                                imgs[i] = R.drawable.symb_travaux;
                                                break;
                                            case 1:
                                                imgs[i] = R.drawable.symb_trafic;
                                                break;
                                            case 2:
                                                imgs[i] = R.drawable.symb_speed;
                                                break;
                                            case 3:
                                                imgs[i] = R.drawable.symb_travaux_a;
                                                break;
                                            case 4:
                                                imgs[i] = R.drawable.symb_trafic_a;
                                                break;
                                            case 5:
                                                imgs[i] = R.drawable.symb_speed_a;
                                                break;
                                            case 6:
                                                imgs[i] = R.drawable.symb_col;
                                                break;
                                        }
                                        
                                    }
                                }
                                else {
                                    adapterListTraffic.add(createItem(getString(R.string.NO_SUMMARY), ""));
                                }
                                if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.searchAddres.setResult: setting TrafficAdapter");
                                final ListView traffView = findViewById(R.id.geosearch_traffic);
                                final int[] finalImgs = imgs;
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.searchAddres.setResult.run: setting TrafficAdapter");
                                        TrafficAdapter trafficAdapter = new TrafficAdapter(GeoSearchActivity.this,
                                                adapterListTraffic, R.layout.geosearch_traffic_row, 
                                                new String[] { "name", "description" }, 
                                                new int[] { R.id.rowName, R.id.rowDescription }, finalImgs);
                                        traffView.setAdapter(trafficAdapter);
                                    }
                                });


                                // Once matching has started, only this callback dismisses the
                                // dialog. Clearing the field lets later searches' finally blocks
                                // dismiss it themselves.
                                removeLoading();                
                                pathInfoDetection = null;
                            }
                        };
                      
                        if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.searchAddres: setting IPathInfoDetectionResult");
                        
                        if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.searchAddres: mRoad.mRouteLatLngs.size()="+mRoad.mRouteLatLngs.size());
                        
                        // The encoded route is stored under last_iti before matching starts. With
                        // no route coordinates no matching is started, and the dialog is dismissed
                        // at once.
                        if (mRoad.mRouteLatLngs.size()>0) {
                            if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.searchAddres: saving mRouteEncodedPoly");
                            Editor edit = mPrefs.edit();
                            edit.putString("last_iti", mRoad.mRouteEncodedPoly);
                            if (!edit.commit()) {
                                Log.e("IDMOBILE", "GeoSearchActivity.searchAddres: Error saving itinerary");
                                Analytics.getInstance(GeoSearchActivity.this).onError("itinerary_commit");
                                edit.apply();
                            }
                            
                            // The matching gets its own list copied from the route's coordinates,
                            // together with the fetcher's current infos map.
                            ArrayList routeLatLngs = new ArrayList(mRoad.mRouteLatLngs);
                            pathInfoDetection = PathInfoDetection.newInstanceFromGeoPoints(GeoSearchActivity.this,
                                    resultListener, routeLatLngs, MogoRoadDataFetcher.getInstance().getInfosMap());
                        }
                        else {
                            removeLoading();
                        }
                        
                        
                        if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.searchAddres: m_showTraffic="+m_showTraffic);
                        // Switches to the traffic tab only when the search came from a favorite.
                        if (m_showTraffic) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    mtabHost.setCurrentTab(2);                                    
                                }
                            });
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception during the lookup shows the generic error toast.
                    m_showTraffic = false;
                    showMessage(getString(R.string.ERROR));
                }
                finally {
                    // Runs on every exit path, including the early returns above, so a new search
                    // can start afterwards.
                    m_showTraffic = false;
                    mThreadAddress = null;
                    // Without a running detection (address not found, error), nothing else
                    // dismisses the loading dialog.
                    if (pathInfoDetection == null) removeLoading();
                }
            }
        };
        mThreadAddress.start();
    }
    
    private void stopProcess() {
        // Runs whenever the progress dialog is cancelled or dismissed, including the dismissal
        // done by removeLoading. It stops a matching still in progress and interrupts whichever
        // worker thread is still alive.
        if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.stopProcess");
        if (pathInfoDetection!=null && pathInfoDetection.inProgress()) {
            pathInfoDetection.stopProgress();
        }
        if (mThreadAddress!=null && mThreadAddress.isAlive()) {
            mThreadAddress.interrupt();
        }
        if (mThreadCurLoc!=null && mThreadCurLoc.isAlive()) {
            mThreadCurLoc.interrupt();
        }
    }
    
    public void showMessage(final String mess) {
        // One Toast is reused, so a new message replaces the text of the shown one instead of
        // stacking. Showing is posted, so this can be called from worker threads; before onCreate
        // sets the handler and the toast, messages are dropped.
        if (mHandler!=null && m_toast!=null) {
            mHandler.post(new Runnable() {
                public void run() {                     
                    m_toast.setText(mess);
                    m_toast.show();
                }
            });
        }
    }
    
    /**
     * Strips a leading "$", turns bold tags and &nbsp; into spaces, then renders the rest of the
     * HTML to plain text and removes non-printable characters.
     */
    public Map<String,?> createItem(String name, String description) {
        if (LOG) Log.d("IDMOBILE", "GeoSearchActivity.createItem: name="+name+" description="+description);
        Map<String, Object> map = new HashMap<String, Object>();
        
        // For example "$<b>A1</b>&nbsp;Bern" becomes " A1  Bern" before the HTML is rendered.
        String sumgen = name;
        if (sumgen!=null && sumgen.startsWith("$")) {
            sumgen = sumgen.substring(1);
        }
        if (sumgen!=null) {
            sumgen = sumgen.replace("<b>", " ");
            sumgen = sumgen.replace("</b>", " ");
            sumgen = sumgen.replace("&nbsp;", " ");
        }
        //noinspection deprecation
        map.put("name", Html.fromHtml(sumgen).toString().replaceAll("[^\\p{Print}]", ""));
        
        // The description is stored as given, without the cleanup applied to the name.
        map.put("description", description);

        return map;
    }
    
    public Map<String,?> createItemFav(String startAdr, String endAdr, String skipHighway) {
        // Keys match the from arrays of every favorites adapter: startAdr, endAdr and skipHighway.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("startAdr", startAdr);
        map.put("endAdr", endAdr);
        map.put("skipHighway", skipHighway);
        return map;
    }
    
    private void searchCurrentLocation() {
        if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.searchCurrentLocation: mThreadCurLoc="+mThreadCurLoc);
        // Presses while a lookup is running are ignored.
        if (mThreadCurLoc!=null) {
            return;
        }
        mThreadCurLoc = new Thread() {
            public void run() {
                if (LOG) Log.i("IDMOBILE", "GeoSearchActivity.searchCurrentLocation.run");
                try {
                    showLoading();
                    // Reverse-geocodes the static coordinates last written by the polling thread.
                    InputStream is = Util.getConnection(AddressProvider.getUrlGeocodeReverse(
                            mcurLat, mcurLon, AppLocale.getLang()));
                    // The result replaces mFromAddress. The From field receives the full formatted
                    // address with its country suffix, while the label shows it stripped.
                    mFromAddress = AddressProvider.getAddress(is);
                    
                    final EditText et = findViewById(R.id.EditTextFrom);
                    final TextView tv = findViewById(R.id.TextViewStartAddress);
                    final String hint = getString(R.string.ITI_START);
                    showFromAddress(tv, mFromAddress, hint);
                    
                    final String str = mFromAddress.mFormattedAddress;                    
                    mHandler.post(new Runnable() {
                        public void run() {
                            et.setText(str);                            
                        }
                    });
                }
                catch (Exception e) {
                    // Failures are only logged; the finally block still clears the flag and
                    // dismisses the dialog.
                    Log.e("IDMOBILE", "GeoSearchActivity.searchCurrentLocation.run: Exception occured", e);
                }
                finally {
                    if (LOG) Log.d("IDMOBILE","GeoSearchActivity.searchCurrentLocation.run: finally remove loading");
                    mThreadCurLoc = null;
                    removeLoading();
                }
            }
        };
        mThreadCurLoc.start();
    }
    
    public void showLoading() {
        if (LOG) Log.i("IDMOBILE","GeoSearchActivity.showLoading");        
        // Callers are worker threads, so the dialog is created on the main thread. Each call
        // creates a new dialog and keeps it in mProgressDial.
        runOnUiThread(new Runnable() {
            public void run() {
                if (LOG) Log.i("IDMOBILE","GeoSearchActivity.showLoading.run");
                mProgressDial = ProgressDialog.show(GeoSearchActivity.this, "", getResources().getString(R.string.WAIT), true);
                // Back cancels the dialog but a touch outside does not; both cancelling and
                // dismissing run stopProcess.
                mProgressDial.setCancelable(true);
                mProgressDial.setCanceledOnTouchOutside(false);
                mProgressDial.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        stopProcess();
                    }
                });
                mProgressDial.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        stopProcess();
                    }
                });
                mProgressDial.show();
            }
        });        
    }
    
    public void removeLoading() {
        if (LOG) Log.i("IDMOBILE","GeoSearchActivity.removeLoading");
        // Posted to the main thread. Clearing mProgressDial afterwards makes the progress callback
        // skip updates once the dialog is gone.
        runOnUiThread(new Runnable() {
            public void run() {
                if (LOG) Log.i("IDMOBILE","GeoSearchActivity.removeLoading.run");
                if (mProgressDial!=null) {            
                    try {
                        mProgressDial.dismiss();
                        mProgressDial = null;
                    }
                    catch (Exception e) {                    
                    }
                }
            }
        });
    }
    
    /**
     * Nothing is posted while mFromAddress is null; otherwise the given address is shown in the
     * label.
     */
    private void showFromAddress(final TextView tv, final Address address, final String prefix) {
        if (LOG) Log.i("IDMOBILE","GeoSearchActivity.showFromAddress: address"+address+" prefix="+prefix);
        try {
            if (mFromAddress==null) return;
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        // Strips each language's country suffix and prefixes the label text, so
                        // prefix P and "Bern, Switzerland" give "P Bern".
                        String str = address.mFormattedAddress.replaceAll(REMOVE_COUNTRY_EN, "").replaceAll(REMOVE_COUNTRY_DE, "");
                        str = str.replaceAll(REMOVE_COUNTRY_IT, "").replaceAll(REMOVE_COUNTRY_FR, "");
                        tv.setText(prefix+" "+str);
                    }
                    catch (Exception e) {
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    } 
    
    
    /**
     * Draws each traffic row itself so it can show a per-row icon from mImgs, whose indexes must
     * follow the data list's positions. Without an icon array the icon is hidden.
     */
    class TrafficAdapter extends SimpleAdapter{          
            private LayoutInflater mInflater;
            /**
             * Holds the item of the row drawn last; each getView call overwrites it.
             */
            private Map<String,String> mItem = new HashMap<String, String>();
            private int[] mImgs;
            

            public TrafficAdapter(Context context,
                    List<? extends Map<String, ?>> data, int resource,
                    String[] from, int[] to, int[] imgs) {
                super(context, data, resource, from, to);
                mInflater = LayoutInflater.from( context );
                mImgs = imgs;
            }
            
            @Override  
            public View getView(int position, View convertView, ViewGroup parent) { 
                // A recycled row is reused when given; a new one is inflated only otherwise.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.geosearch_traffic_row, null);
                }
                ImageView imgTraffType = convertView.findViewById(R.id.iv_trafftype);
                if (mImgs!=null) {
                    imgTraffType.setImageResource(mImgs[position]);
                    imgTraffType.setVisibility(View.VISIBLE);
                }
                else {
                    imgTraffType.setImageResource(R.drawable.symb_trafic);
                    imgTraffType.setVisibility(View.GONE);
                }
                // Row data comes from the adapter's list, and name and description are bound here
                // directly rather than through SimpleAdapter's own binding.
                mItem = (Map<String,String>) getItem(position);
                
                TextView tv = convertView.findViewById(R.id.rowName);
                tv.setText(mItem.get("name"));
                tv = convertView.findViewById(R.id.rowDescription);
                tv.setText(mItem.get("description")); 
                return convertView;
            }

        }

}
