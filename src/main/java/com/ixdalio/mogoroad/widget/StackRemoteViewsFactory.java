/*
 * Supplies the rows of a home-screen collection widget that lists traffic events along a stored
 * itinerary. onCreate decodes the itinerary name and points saved in preferences under the widget
 * id. onDataSetChanged logs in, waits for map data, runs path detection over those points, and
 * fills the shared eveFiltered list and its parallel icons array from the detection callback.
 * getCount and getViewAt then read that list and array. The widget header shows a wait message
 * while loading, then the itinerary name and the refresh time.
 */
package com.ixdalio.mogoroad.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.android.gms.maps.model.LatLng;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.mogoroad.MapInfo;
import com.ixdalio.mogoroad.MogoRoadDataFetcher;
import com.ixdalio.mogoroad.R;
import com.ixdalio.mogoroad.geocoding.PathInfoDetection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Turns the position trace in getViewAt on or off; being static, it applies to every instance.
     */
    public static boolean LOG = true;

    private Context         mContext;
    private int             mAppWidgetId;
    /**
     * Itinerary name decoded in onCreate; it stays empty when nothing is stored, and it becomes
     * the widget title after each refresh.
     */
    private String          mItinaryName="";
    private SharedPreferences mPrefs;
    /**
     * Widget rows, each a map with the single key "name" built by createItem; read by getCount and
     * getViewAt.
     */
    private final List<Map<String, String>> eveFiltered = new LinkedList<Map<String, String>>();
    /**
     * Set true before detection starts and cleared by the result callback, which ends the polling
     * loop in onDataSetChanged; volatile because the callback writes it from the detection thread.
     */
    private volatile boolean mInProcess;
    /**
     * Stays null until onCreate finds a stored entry; while it is null, onDataSetChanged returns
     * without refreshing.
     */
    private ArrayList<LatLng> mGeoPtsList = null;
    /**
     * Drawable ids indexed like eveFiltered, filled by the detection callback.
     */
    private int[] icons = null;

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // A missing id extra yields INVALID_APPWIDGET_ID, which makes onCreate skip decoding.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mPrefs = PreferencesUtil.getPreferences(mContext);
    }

    @Override
    public void onCreate() {
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            return;
        // stored as "name#count#lat$lng$lat$lng..."
        if (! mPrefs.getString(String.valueOf (mAppWidgetId), "").equals(""))
        {
            // Example: "Home#2#48.1$2.3$48.2$2.4" gives the name Home and the points (48.1,2.3)
            // and (48.2,2.4).
            String[] tab1 = mPrefs.getString(String.valueOf (mAppWidgetId), "").split("#");
            mItinaryName = tab1[0];
            // The stored count only presizes the list; the loop below takes the number of points
            // from the coordinate pairs.
            int nb = Integer.parseInt(tab1[1]);
            ArrayList<LatLng> gl = new ArrayList<LatLng>(nb);
            // "$" is a regex metacharacter, so it is escaped for split.
            String[] tabcoord = tab1[2].split("\\$");
            // Steps by two because each point is stored as a latitude followed by its longitude.
            for (int ik=0; ik<tabcoord.length; ik+=2)
            {
                double lat = Double.parseDouble(tabcoord[ik]);
                double lng = Double.parseDouble(tabcoord[ik+1]);
                gl.add(new LatLng(lat,lng));
            }
            mGeoPtsList = gl;
        }

    }

    @Override
    public void onDestroy() {
        eveFiltered.clear();
    }

    @Override
    public int getCount() {
        return eveFiltered.size();
    }

    @SuppressWarnings("deprecation")
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews view = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item);
        if (LOG)
            Log.e("IDMOBILE", "STWidgetService.getViewAt: position="+position +" eveFiltered.size="+eveFiltered.size());

        // An empty list or an out-of-range position yields a row with no text and the empty
        // symbol.
        if (eveFiltered != null && eveFiltered.size() > 0 &&  position < eveFiltered.size())
        {
            view.setTextViewText(R.id.rowName,eveFiltered.get(position).get("name"));
            // Without an icon array, the row shows the empty symbol.
            view.setImageViewResource(R.id.iv_trafftype, icons != null ? icons[position]:R.drawable.symb_empty);
        }
        else
        {
            try
            {
                view.setImageViewResource(R.id.iv_trafftype,R.drawable.symb_empty);
            }
            catch(Exception ei)
            {
            }
        }
        return view;
    }

    public Map<String, String> createItem(String datatxt) {
        Map<String, String> item = new HashMap<String, String>();
        String title = datatxt ;
        if (title != null && title.startsWith("$"))
        {
            // Example: "$<b>Road</b>&nbsp;closed" loses its "$" and, after the replacements below,
            // becomes " Road  closed" before decoding.
            title = title.substring(1);
        }
        // Bold tags and &nbsp; become spaces before HTML decoding, so that adjacent words stay
        // apart.
        title = title.replace("<b>"," ");
        title = title.replace("</b>"," ");
        title = title.replace("&nbsp;"," ");
        title = Html.fromHtml(title).toString();
        // Without UNICODE_CHARACTER_CLASS, \p{Print} covers only printable ASCII, so this strips
        // control characters and also any non-ASCII letter left after decoding.
        title = title.replaceAll("[^\\p{Print}]","");
        item.put("name", title);
        return item;
    }

    @Override
    public void onDataSetChanged() {
        String login = mPrefs.getString("login", "");
        // Without a stored login or decoded points, the refresh returns early and the list keeps
        // its previous rows.
        if (login.equals(""))
            return;
        if (mGeoPtsList == null)
            return;

        eveFiltered.clear();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        // The partial update changes only the title and date views, leaving the list part of the
        // layout untouched.
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout);
        views.setTextViewText(R.id.title, mContext.getString(R.string.WAIT));
        views.setTextViewText(R.id.date, "");
        appWidgetManager.partiallyUpdateAppWidget(mAppWidgetId, views);

        // Both alert hooks do nothing, so the widget shows no fetcher messages.
        MogoRoadDataFetcher.IDataFetcherCallBack callback = new MogoRoadDataFetcher.IDataFetcherCallBack() {

            @Override
            public void showAlertAndExit(String message) {

            }

            @Override
            public void showAlert(String title, String message) {
            }
        };
        // Order matters: the login is registered, a fresh fetcher logs in, then it starts loading
        // the map data that the loop below polls for.
        MogoRoadDataFetcher.initLogin(mContext, login);
        MogoRoadDataFetcher df = MogoRoadDataFetcher.getNewInstance(mContext, callback, mPrefs);
        df.doLogin ();
        df.loadDataMapForceNewHash();
        // Must be true before detection is built; otherwise the flag could be set after the
        // callback had already cleared it.
        mInProcess = true;

        PathInfoDetection.IPathInfoDetectionResult ires = new PathInfoDetection.IPathInfoDetectionResult() {
            @Override
            public void setResult(Vector<MapInfo> result) {
                // Each MapInfo adds one row, and its type code from 0 to 6 picks the icon; any
                // other type leaves that slot at 0.
                icons = null;
                if (result.size() > 0)
                {
                    int nb = result.size ();
                    icons = new int[nb];
                    for (int j=0; j<nb; j++) {
                        MapInfo mi = result.elementAt(j);
                        eveFiltered.add(createItem (mi.getText()));
                        switch (mi.getType()) {
                        case 0 :
                            icons[j] = R.drawable.symb_travaux ;
                            break;
                        case 1 :
                            icons[j] = R.drawable.symb_trafic ;
                            break ;
                        case 2 :
                            icons[j] = R.drawable.symb_speed ;
                            break ;
                        case 3 :
                            icons[j] = R.drawable.symb_travaux_a ;
                            break ;
                        case 4 :
                            icons[j] = R.drawable.symb_trafic_a ;
                            break ;
                        case 5 :
                            icons[j] = R.drawable.symb_speed_a;
                            break ;
                        case 6 :
                            icons[j] = R.drawable.symb_col  ;
                            break;
                        }
                    }
                }
                else
                    eveFiltered.add(createItem (mContext.getString(R.string.NO_SUMMARY)));
                mInProcess = false;
            }
            @Override
            public void setProgress(int i, int j) {
            }
        } ;

        // wait up to 30 seconds for the data to be loaded
        long start= System.currentTimeMillis();
        // Polls every 500 ms for up to 30000 ms; after a timeout or an interrupt the check below
        // finds the data unloaded, so no detection runs and the list stays empty.
        while (!df.isDataLoaded()) {
            try
            {
                if (System.currentTimeMillis() - start<30000L)
                    Thread.sleep(500);
                else
                    break;
            }
            catch (Exception e) {
                break;
            }
        }

        // Detection needs at least one point and loaded data; expired data produces a single
        // message row instead.
        if (mGeoPtsList.size() > 0 && df.isDataLoaded())
        {
            boolean expired = df.isExpired() ;
            if (expired)
                eveFiltered.add(createItem (mContext.getString(R.string.WIDGET_EXPIRED)));
            else
            {
                PathInfoDetection detection = new PathInfoDetection (mContext, ires, mGeoPtsList, df.getInfosMap());
                // wait until the detection result has been delivered, or its thread has ended without one
                while (mInProcess && detection.inProgress())
                    try
                    {
                        // Polls every 400 ms until the callback clears the flag or detection
                        // reports it has stopped.
                        Thread.sleep(400);
                    }
                    catch (Exception e)
                    {
                        // An interrupt ends the wait, whatever the detection state.
                        mInProcess = false;
                    }
            }
        }
        // The header is reset to the itinerary name and current time on every path, including when
        // the data failed to load.
        DateFormat dfo = SimpleDateFormat.getDateTimeInstance();
        String dateText = dfo.format(new Date());
        views.setTextViewText(R.id.title, mItinaryName);
        views.setTextViewText(R.id.date, dateText);
        appWidgetManager.partiallyUpdateAppWidget(mAppWidgetId, views);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
