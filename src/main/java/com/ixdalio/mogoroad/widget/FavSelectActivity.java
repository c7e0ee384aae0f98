/*
 * Lets the user pick one saved favorite route to set up a route widget. onCreate reads the
 * favorites from preferences into a list of maps and binds them to a list view; a tap shows a
 * progress dialog and starts a worker thread. That thread geocodes both ends and asks for a route,
 * which may pass a via point and avoid highways. It then saves the route points under the widget
 * id. close then either reports success and asks STWidgetProvider to update the widget, or leaves
 * the result cancelled, and finishes in both cases.
 */
package com.ixdalio.mogoroad.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.R;
import com.ixdalio.mogoroad.Util;
import com.ixdalio.mogoroad.geocoding.Address;
import com.ixdalio.mogoroad.geocoding.AddressProvider;
import com.ixdalio.mogoroad.geocoding.Road;
import com.ixdalio.mogoroad.geocoding.RoadProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FavSelectActivity extends Activity{
	
	
	
	/**
	 * The widget being set up; it stays 0, the invalid id, when the intent has no extras.
	 */
	private int mAppWidgetId;
	private Handler mHandler;
	
	/**
	 * Set by the worker thread and read in close; true when geocoding, routing or storing failed.
	 */
	private boolean mError;

	/**
	 * Read from preferences in onCreate, with "de" as default, and passed to the route request.
	 */
	private String mAppLocale;
	
	private ProgressDialog mProgressDial;
	/**
	 * One map per favorite, in stored order; the list index of an item matches its row position,
	 * which both onCreate and the click handler rely on.
	 */
	final List<Map<String, String>> favs = new LinkedList<Map<String, String>>();
	
	private static String DATA = "Lausanne-Geneva#335#46519470$663347046519660$663216046519740$663081046519890$662994046520340$662850046520630$662731046521170$662486046521240$662435046521170$662314046521200$662188046521070$662024046521000$661945046520950$661717046521070$661581046521500$661396046522700$661060046523490$660729046523900$660533046524090$660406046524000$660258046523970$660217046524010$660213046524050$660197046524010$660181046523910$660176046523850$660178046523560$660113046523360$660044046523280$659966046523450$659821046523950$659609046524180$659504046524250$659375046524170$659314046523970$659245046523450$659109046523080$658994046523080$658923046523200$658837046523410$658776046524020$658615046525000$658406046527070$657970046528460$657698046529640$657510046530780$657366046531600$657289046532720$657209046533700$657162046534530$657132046536420$657079046537860$657023046538490$656974046539190$656920046539530$656884046540090$656806046540670$656674046540760$656647046541030$656503046541080$656380046540790$656159046540270$655979046540090$655907046539690$655805046539060$655669046538230$655516046535090$655027046532060$654567046530960$654384046530030$654191046529470$654053046528620$653787046527810$653440046527090$653125046526410$652868046525380$652520046524410$652230046523060$651869046521610$651523046520160$651198046519760$651111046518150$650754046516610$650403046516040$650256046515710$650152046515630$650124046514830$649881046514060$649705046513140$649551046511600$649330046507710$648769046505740$648460046504590$648268046503220$648013046502990$647972046500950$647563046499910$647335046499060$647138046497670$646780046496860$646561046495360$646103046494280$645755046492910$645359046492520$645254046491690$645059046490370$644781046489060$644537046488120$644381046486230$644101046483120$643689046481710$643488046480680$643314046480030$643190046479080$642966046478550$642821046477990$642633046477520$642434046477160$642225046476960$642030046476840$641844046476830$641623046476900$641442046477700$640795046477890$640620046477990$640437046477940$640232046477760$639866046477110$639325046474760$637365046473910$636678046473400$636339046472960$636102046472380$635844046470900$635295046469610$634842046465930$633562046465100$633309046463420$632873046462170$632627046460730$632394046458930$632137046458800$632119046457520$631946046455110$631591046452910$631241046451820$631052046450550$630819046448200$630334046447840$630259046446260$629881046444710$629485046443630$629199046441390$628674046440800$628544046440130$628401046437750$627927046436210$627639046435670$627542046432990$627085046429710$626541046424980$625752046422590$625334046421550$625132046420450$624893046419250$624610046417840$624247046416150$623815046414190$623379046412840$623115046411230$622828046409220$622497046407610$622269046406200$622077046405560$622000046403800$621790046401290$621503046398330$621217046395480$620970046393810$620838046391920$620701046389640$620566046388060$620479046386700$620416046386470$620407046384220$620310046382220$620239046381750$620224046378870$620124046378010$620095046377580$620082046374340$619962046373530$619922046371540$619806046369220$619628046367740$619478046366730$619360046365570$619213046364130$618999046361790$618605046361330$618529046358960$618151046357700$617974046356240$617793046353530$617485046351720$617309046350230$617173046349260$617094046347980$616995046345400$616807046341770$616527046337160$616120046330770$615528046328280$615302046325220$615047046323310$614906046322140$614826046320100$614699046318330$614611046316960$614549046314810$614461046312780$614402046309990$614348046308190$614341046306370$614354046304050$614390046298510$614535046296330$614582046295370$614596046294000$614611046292380$614614046290330$614601046289970$614598046289830$614597046288850$614586046287300$614553046285310$614500046284570$614479046282900$614426046281990$614393046278910$614256046276630$614136046275330$614058046275010$614039046270750$613762046266330$613464046264380$613340046262860$613270046262040$613251046260860$613251046259830$613279046258870$613333046258060";
											

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		// Set first, so leaving by back or after an error leaves the widget unplaced; only close
		// replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		
        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        if (extras != null)
        	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
 
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
        
		setTitle("fav select");

		mHandler = new Handler();

		ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
		setContentView(R.layout.widget_fav_list);
		ViewUtil.applyWindowInsets(findViewById(R.id.root));
		SharedPreferences prefs = PreferencesUtil.getPreferences(this);
		
		// Favorites are one string: entries are separated by "|" and the fields within an entry by
		// "$". An empty string shows the empty-list row instead.
		String dataIn = prefs.getString("GEOSEARCH_FAVS", "") ;
		mAppLocale=prefs.getString("APP_LOCALE", "de");

		if(dataIn.length()>0){
			// split takes a regex, so "|" and "$" must be escaped.
			String[] fs = dataIn.split("\\|");
			
          String strSkipHW = "(" + getString(R.string.ITI_SKIP_HW) + ")";

          
			for(int i=0; i<fs.length; i++){
	             // Each entry needs at least four fields, or the reads below throw.
	             String[] addr = fs[i].split("\\$");
	        	 //0 - addr_from, 1 - via, 2 - addr_to, 3 - skip_hw
	             
	             String destination = addr[2];
	             if ((addr[1]!=null)&& !addr[1].equals("")) 
	               addr[2]=addr[2]+" "+ getString(R.string.GEO_SEARCH_VIA) +" "+addr[1];
	             
	        	 // The title is built after the via text was appended to the end label, so it
	        	 // includes it; the route is searched to the destination alone. skipHighway holds
	        	 // the label or "", and any non-empty value later means avoid highways.
	        	 favs.add( createItemFav( addr[0], addr[2], (addr[3].equals("1") ? strSkipHW : ""), addr[1], addr[0]+"-"+addr[2]) );  
	        	 // With from "A", via "B" and to "C", the row shows "C <via label> B", the title
	        	 // is "A-C <via label> B" and destination stays "C". favs starts empty and each
	        	 // pass adds one item, so index i is the item just added.
	        	 favs.get(i).put("destination", destination);
	         }
			
			 // The adapter and click listener are set from a posted runnable, which runs after
			 // onCreate has returned.
			 mHandler.post(new Runnable() {
		         public void run() {
		        	 ListView lvFav = findViewById(R.id.geosearch_favs);
		        	 setOptionListViewFavs(lvFav);
		        	 lvFav.setAdapter(new SimpleAdapter(FavSelectActivity.this,
		        			  			  favs, 
		        			  			  R.layout.geosearch_favs_row,
		        			  			  new String[] {"startAdr", "endAdr", "skipHighway"}, 
					                      new int[] {R.id.rowAdrDep, R.id.rowAdrArr, R.id.rowSkipHighway} ));	        			  			  
		   
		         }
		       });
			 
		}else{
			
			// This case gets no click listener, so tapping the single message row does nothing.
			Map<String, String> notfound = new HashMap<String, String>();
  		 	notfound.put("mess", getString(R.string.ITI_TAB_FAVORITES_EMPTY));
			favs.add( notfound ) ;
			
			((ListView) findViewById(R.id.geosearch_favs)).setAdapter( new SimpleAdapter(this,
	                                                                  favs, 
	                                                                  R.layout.geosearch_empty_row,
	                                                                  new String[] {"mess"}, 
	                                                                  new int[] {R.id.rowMess} ) );
		}
	

	}
	
	/**
	 * Each tap shows the progress dialog on the main thread and runs the network lookups on a new
	 * background thread.
	 */
	private void setOptionListViewFavs( ListView lvFav){
		
				
		lvFav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                
				showLoading();
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Reset on each tap, so an earlier failure does not block this one.
                            mError = false;
                         searchAddress( favs.get(position) );    
                        } catch (Exception e) {
                            mError = true;
                        } finally {
                            // finally runs on success, on a flagged error and on an exception
                            // alike, so after a tap the dialog is removed and the activity
                            // finishes.
                            removeLoading();
                            FavSelectActivity.this.close();
                        }                  
                    }
                };
                t.start();		
				
            }

        });				

	}
	
	private void close(){
      // Only a successful search returns RESULT_OK and triggers the widget's first update; on
      // error the earlier RESULT_CANCELED stands.
      if(!mError){
  	     final Intent resultValue = new Intent();
         resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
         // the system leaves the first update of a configured widget to this activity
         sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, STWidgetProvider.class)
                 .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {mAppWidgetId}));
         setResult(RESULT_OK, resultValue);
      }
     finish();
	}
	
	/**
	 * ProgressDialog is created on the UI thread; called from the click handler, which is already
	 * on that thread, runOnUiThread runs it at once.
	 */
	public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDial = ProgressDialog.show(FavSelectActivity.this, "", getResources().getString(R.string.WAIT), true);
                mProgressDial.show();
            }
        });
    }

    /**
     * Called from the worker thread, so the dismissal is posted and runs after the earlier show.
     * The null check covers calls when no dialog is showing.
     */
    public void removeLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (mProgressDial != null) {
            	    try {
            	        mProgressDial.dismiss();
            	        mProgressDial = null;
            	    } catch (Exception e) {
            	    }
            	}
            }
        });

    }
    
    /**
     * Runs on the worker thread. It geocodes the start and the destination, fetches a route
     * between them and stores the route's points under the widget id. A null stream from either
     * geocode sets mError and returns without storing; exceptions go to the caller.
     */
    private void searchAddress( Map<String,String> w ) throws Exception{
    	SharedPreferences prefs = PreferencesUtil.getPreferences(this);
		// The geocode uses this locale and the route request uses mAppLocale; both are read from
		// the same key with the same default.
		String locale = prefs.getString("APP_LOCALE", "de");
		
		InputStream streamStartAddr = Util.getConnection(AddressProvider.getUrlGeocode(w.get("startAdr")+" Switzerland", locale));
        if (streamStartAddr == null) {
            mError = true;
            return;
        } 
        Address startAddr = AddressProvider.getAddress(streamStartAddr);
        
        InputStream streamEndAddr = Util.getConnection(AddressProvider.getUrlGeocode(w.get("destination")+" Switzerland", locale));
        if (streamEndAddr == null) {
            mError = true;
            return;
        }
        Address endAddr = AddressProvider.getAddress(streamEndAddr);       
        
        
        
        
        // Any non-empty skipHighway, which holds the label set in onCreate, asks for a route that
        // avoids highways.
        final boolean avoidHighways = !w.get("skipHighway").equals("");
        // The via text goes to the route request as its own parameter, not as part of the
        // destination.
        Road route = RoadProvider.getRoute(Util.getConnection(RoadProvider.getUrlApi(startAddr.mLat, startAddr.mLon, endAddr.mLat, endAddr.mLon, w.get("via"), avoidHighways , mAppLocale)));
    
        // An empty route stores nothing and sets mError.
        if (route.mRouteLatLngs.size() > 0) {
        	ArrayList<LatLng> routeArrayList = new ArrayList<LatLng>(route.mRouteLatLngs);

        	StringBuffer crd = new StringBuffer();

            // Points are joined into one "$"-separated list, latitude then longitude for each
            // point: (46.5, 6.6) and (46.6, 6.7) give "46.5$6.6$46.6$6.7".
            for (int i = 0; i < routeArrayList.size(); i++) {
                if (i > 0) crd.append("$");
                crd.append(routeArrayList.get(i).latitude);
                crd.append("$");
                crd.append(routeArrayList.get(i).longitude);
              }
            
            final SharedPreferences.Editor edit = prefs.edit();
            
            // Stored as "title#pointCount#coords" under the widget id as text; the count is the
            // number of points, so the list holds twice that many values.
            edit.putString(String.valueOf(mAppWidgetId), w.get("title")+"#"+routeArrayList.size()+"#"+crd.toString());
            // commit writes at once and returns false on failure; the failure is logged and
            // reported, then apply tries again in the background.
            if (!edit.commit()) {
                Log.e("IDMOBILE", "FavSelectActivity.searchAddress: Error saving address");
                Analytics.getInstance(this).onError("address_commit");
                edit.apply();
            }
            
            
		} else {
			mError = true;
		}
		
		return ;
    }
	
    
    /**
     * Keys must match the adapter's from-array and the reads in searchAddress.
     */
    public Map<String, String> createItemFav(String startAdr, String endAdr, String skipHighway, String via,  String title) {
			// Returns a new map on each call; onCreate adds the destination key afterwards.
			Map<String, String> item = new HashMap<String, String>();
			item.put("startAdr", startAdr);
			item.put("endAdr", endAdr);
			item.put("skipHighway", skipHighway);
			item.put("via", via);
			item.put("title", title);
			return item;
	}

	
	
	
}
