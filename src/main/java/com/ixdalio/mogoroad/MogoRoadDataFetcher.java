/*
 * Fetches road-event map data from an HTTPS service on a repeating timer, caches the payload in
 * shared preferences, and parses it into a vector of map containers keyed by grid position. Each
 * request goes through MogoRoadSecureHttpLoader with this object as the IHttpLoader, and each
 * reply comes back in postProcess keyed by request id: 1 for login, 2 for map data, 99 for news.
 * Static fields hold the login, the shared query string, the latest position fix, the timer, the
 * wake lock and the singleton; commonUrl is rebuilt by both initLogin and the constructor from
 * whatever mLogin holds at that moment. mDataLoaded keeps one map request in flight at a time, and
 * m_newData tells callers polling newDataFetched that fresh parsed data is ready.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.common.utils.AppUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MogoRoadDataFetcher implements IHttpLoader {


    private Context mContext;
    private static final String WAKE_LOCK_TAG = "swisstraffic:mogoroaddatafetcher";

    /**
     * Shared by all instances: init creates it only when it is null and clean cancels and clears
     * it, so at most one refresh schedule runs at a time.
     */
    private static Timer mTimer;

    private static String mLogin;

    private IDataFetcherCallBack mParent;
    private SharedPreferences mPrefs;
    /**
     * Query suffix appended to every request, holding the login, the version code twice and the
     * device UID; setupCommonUrl rebuilds it.
     */
    static public String commonUrl = "";
    /**
     * Set once a map reply has been handled, and read and cleared by newDataFetched; init also
     * sets it when the timer already exists.
     */
    private boolean m_newData;
    public static final String FILTER_PNAME = "FILTERMAP";
    /**
     * Holds one character per FILTER_ index below, and parseData reads it from FILTERMAP in
     * preferences. A '1' keeps that category, except at FILTER_LAST_EVE, where '1' drops last
     * events. In this default, index 5 is '0', so last events are kept.
     */
    public static final String FILTER_DEF_VAL =  "11111011111"; 
    /**
     * These are positions in the filter string, not event types; parseData maps event types 0, 1,
     * 3, 4 and 6 (and 2 and 5) onto them.
     */
    public static int FILTER_TRAVAUX = 1;
    public static int FILTER_TRAFIC = 0;
    public static int FILTER_TRAVAUX_A = 3;
    public static int FILTER_TRAFIC_A = 2;
    public static int FILTER_COLS = 4;
    public static int FILTER_LAST_EVE = 5;
    public static int FILTER_SPEED_ALARM=6;
    public static int FILTER_SPEED_ALERT=7;
    public static int FILTER_SPEEDLIMIT=8;
    public static int FILTER_SPEEDLIMIT_A=9;
    public static int FILTER_POIS = 10;

    /**
     * Filled by parseData with one container per distinct posX/posY pair; parseData clears and
     * refills this same vector.
     */
    private Vector<MapInfoContainer> m_vMapInfos;

    /**
     * Counts consecutive login failures and is reset by any login reply without an exception; the
     * third failure ends in showAlertAndExit.
     */
    private int mloginError = 0;
    /**
     * Counts consecutive map-fetch failures; after the third one an alert is shown and the count
     * restarts at zero.
     */
    private int mFetchDataError = 0;
    private boolean mLogged = false;
    /**
     * Holds the number before the first '$' of the login reply, or 0 if it cannot be parsed; it is
     * compared with the validity time to set mExpiredMode.
     */
    private long  mTimeDelta;
    private String mValidity;
    private boolean mustShowFlashNews;

    private static PowerManager.WakeLock mWakeLock;
    public static final String mSecureBaseUrl = "https://service.roadinfo.example/n/";

    private boolean mExpiredMode;

    static private MogoRoadDataFetcher mInstance;

    /**
     * Sent as h= with each map request and stored under HASH_MAP. When the reply is "1", the
     * cached MRDATA is parsed again, and a value of 0 with that reply means nothing is cached.
     * loadDataMapForceNewHash sets it to -1.
     */
    private int m_hashDataMap = 0;

    /**
     * Holds the latest fix from setPosition; mNewLoc marks it as unsent until loadDataMap appends
     * it to a request and clears the flag.
     */
    private static boolean mNewLoc;
    private static double mCurLat, mCurLon;
    private static double mSpeed;
    private static double mDirec;
    private static double mAltitude;
    private static long mTimeFix;

	/**
	 * True while no map request is outstanding; it starts true so the first loadDataMap can send.
	 */
	private boolean mDataLoaded;


    /**
     * Returns a separate fetcher that is not stored as the singleton; getInstance returns only the
     * one made by initInstance.
     */
    public static MogoRoadDataFetcher getNewInstance(Context c, IDataFetcherCallBack parent, SharedPreferences sharedPrefs)
    {
        return new MogoRoadDataFetcher(c, parent, sharedPrefs);
    }

    /**
     * Stores the login statically and rebuilds commonUrl, so requests built after this carry the
     * new uid.
     */
    public static void initLogin(Context c, String login)
    {
        mLogin = login;
        setupCommonUrl(c);
    }

    public static void initInstance(Context c, IDataFetcherCallBack parent, SharedPreferences sharedPrefs)
    {
        mInstance = new MogoRoadDataFetcher(c, parent, sharedPrefs);
    }
    
    

    /**
     * Records the latest fix; the next loadDataMap sends it once as location parameters and then
     * clears mNewLoc.
     */
    public static synchronized void setPosition(double lon, double lat, double dir, double speed, long tim, double alt)
    {
        mCurLon = lon;
        mCurLat = lat;
        mDirec = dir;
        mSpeed = speed;
        mTimeFix = tim;
        mAltitude = alt;
        mNewLoc = true;
    }

    /**
     * Rebinds the callback and context and reloads preferences. A partial wake lock, which keeps
     * the CPU running for timer fetches, is acquired only when none is held, and releaseLock gives
     * it back.
     */
    public void setDataFetcherCallback(Context c, IDataFetcherCallBack parent)
    {
        mParent = parent;
        mContext = c;
        mPrefs = PreferencesUtil.getPreferences(c);
        if (mWakeLock == null) {
        	PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        	mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        	mWakeLock.acquire();
            if(SwissTrafficApplication.LOG)
                Log.e("ROADINFO", "MogoRoadDataFetcher.setDataFetcherCallback: mWakeLock acquire");
        }
    }

    /**
     * The constructor reads the stored hash under the same HASH_MAP key that postProcess writes.
     */
    private  MogoRoadDataFetcher(Context con, IDataFetcherCallBack parent, SharedPreferences prefs)
    {
        mParent = parent;
        mPrefs = prefs;
        mContext = con;
        mDataLoaded = true;
        // initialisation container

        m_vMapInfos = new Vector<MapInfoContainer>();
        
        try{
        	// If a stored value under this key is not an int, getInt throws and the hash falls
        	// back to 0, which is the same state as having no cached data.
        	m_hashDataMap = mPrefs.getInt("HASH_MAP", 0);
        }catch (Exception e) {
        	m_hashDataMap = 0;
		}
        
        setupCommonUrl(mContext);
    }

    /**
     * With login "abc", version code 12 and UID "X", this yields "uid=abc&v=12&s=12:X".
     */
    private static void setupCommonUrl(Context c)
    {
        AppUtils appUtils = AppUtils.getInstance(c);
        String cidV = appUtils.getUID();
        commonUrl = "uid=" + mLogin + "&v=" + appUtils.getVersionCode() + "&s=" + appUtils.getVersionCode() + ":" + cidV;
    }
    
    /**
     * The first call creates a daemon Timer, whose thread does not keep the process alive, and
     * schedules RefreshMapTimer to run at once and then every REFRESH_MIN minutes. With the
     * default of 1, the period is 60000 ms. Later calls send no request and only set m_newData, so
     * the next newDataFetched returns true.
     */
    public void init(){
        if(mTimer == null) {
            mTimer = new Timer(true);//in daemon mode
            RefreshMapTimer timerInstance = new RefreshMapTimer();
            int refreshMin = 1;
            try{
                refreshMin = mPrefs.getInt("REFRESH_MIN", 1);			
            } catch (Exception e) {
            }
            mTimer.schedule(timerInstance, 0, refreshMin*60000);
        } else
        {
            m_newData = true;
        }
        if(SwissTrafficApplication.LOG)
        	Log.e("ROADINFO", "MogoRoadDataFetcher.init");
    }
    
    /**
     * Nulling the field after release lets a later setDataFetcherCallback acquire a fresh lock.
     */
    public static void releaseLock()
    {
        if(mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
            if(SwissTrafficApplication.LOG)
                Log.e("ROADINFO", "MogoRoadDataFetcher.releaseLock: mWakeLock FREE");
        }
    }

    /**
     * Cancels the timer so the next init schedules anew, and detaches and drops the singleton. It
     * leaves the wake lock alone; releaseLock handles that.
     */
    public static void clean(){
    	if (SwissTrafficApplication.LOG)
    		Log.i("ROADINFO", "MogoRoadDataFetcher.clean");

    	mNewLoc = false;

    	if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if(mInstance != null)
        {
            mInstance.mParent = null;
            mInstance.mPrefs = null;
            mInstance.mContext = null;
        }
        mInstance = null;

    }

    /**
     * Returns the live vector rather than a copy, so its contents change whenever parseData runs.
     */
    public synchronized Vector<MapInfoContainer> getInfosMap()
    {
        return m_vMapInfos;
    }

    /**
     * The reply is handled by postProcess under request id 1, which also calls this method again
     * after the first and second failures.
     */
    public void doLogin()
    {
        // request id 1: login
        new MogoRoadSecureHttpLoader(mContext, 1, mSecureBaseUrl, "cmd=1&"+ commonUrl + "&e=1", this);
    }

    public synchronized void loadDataMapForceNewHash()
    {
        m_hashDataMap = -1;
        loadDataMap();
    }

    /**
     * Returns at once while a map request is pending. mDataLoaded is set back to true only when
     * postProcess handles request 2, so each fetch waits for the previous reply.
     */
    public synchronized void loadDataMap()
    {
        if(!mDataLoaded)//fetch occupied
        {
            if(SwissTrafficApplication.LOG)
                Log.e("ROADINFO", "MogoRoadDataFetcher.loadDataMap: occuped");
            return;
        }
        mDataLoaded = false;
    	if (SwissTrafficApplication.LOG)
    		Log.e("ROADINFO", "MogoRoadDataFetcher.loadDataMap: mNewLoc=" + mNewLoc);
        // Location parameters are added only for a fix not yet sent. Direction and speed are
        // rounded to 3 decimals, so 123.45678 is sent as 123.457.
        String loc = mNewLoc ? "&lat=" + mCurLat + "&lon=" + mCurLon + "&dir=" + round(mDirec, 3) + "&spe=" + round(mSpeed, 3) + 
        		"&tfi=" + mTimeFix + "&alt=" + mAltitude :"";
        // request id 2: fetch map data
        new MogoRoadSecureHttpLoader(mContext, 2, mSecureBaseUrl, 
                "cmd=B&" + commonUrl + "&h=" + m_hashDataMap + loc, this);
        
        // Cleared after sending so the same fix is not repeated on the next timer tick; a new
        // setPosition sets it again.
        mNewLoc = false;
    }
    
    /**
     * Going through Double.toString keeps the decimal digits as printed, and HALF_UP then rounds
     * 2.3455 to 2.346 at 3 decimals.
     */
    private final double round(double d, int decimals){
	    BigDecimal bd = new BigDecimal(Double.toString(d));
	    bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
	    return bd.doubleValue();
	}    

   
    /**
     * Read and clear: returns true once per update and false until m_newData is set again.
     */
    public synchronized boolean newDataFetched()
    {
        if(m_newData)
        {
            m_newData = false;
          return true;
        }
        return false;
    }

    /**
     * Dispatches on the request id. Request 99 (news) has no branch here, so its reply is only
     * logged, and any exception thrown while handling a reply is caught and printed only when
     * logging is on.
     */
    @Override
    public void postProcess(int reqId, Exception excep, String data, byte[] binDat)
    {
        if (SwissTrafficApplication.LOG)
            Log.d("ROADINFO", "MogoRoadDataFetcher.postProcess: reqId=" + reqId + " exception=" + excep);

    	try {
	    	if(reqId == 1)//login
	        {
	            if(excep != null)
	            {
	                mloginError++;
	                if (SwissTrafficApplication.LOG)
	                    Log.e("ROADINFO", "MogoRoadDataFetcher.postProcess: login error" + excep.getMessage());

	                // The first and second consecutive failures retry, and the third shows an
	                // alert and exits.
	                if(mloginError < 3)
	                    doLogin();
	                else
	                    mParent.showAlertAndExit(mContext.getResources().getString(R.string.ERROR));
	            }
	            else
	            {
	                mloginError = 0;
	                // A reply of "UNA" ends with an exit alert, and mLogged stays false.
	                if(data.equals("UNA"))
	                {
	                    mParent.showAlertAndExit(mContext.getResources().getString(R.string.ERROR));
	                    return;
	                }
	                // The reply has the form "<time>$<rest>". Without a '$', of is -1,
	                // substring(0, -1) throws and mTimeDelta becomes 0, and substring(0) below
	                // then keeps the whole reply.
	                int of = data.indexOf("$");
	                try{
	                	mTimeDelta = Long.parseLong(data.substring(0, of));
	                }catch (Exception e) {
	                	mTimeDelta  = 0;
					}
	                if (SwissTrafficApplication.LOG)
	                	Log.e("ROADINFO", "MogoRoadDataFetcher.postProcess: time received:"+mTimeDelta);
	                
	                data = data.substring(of+1);
	                // parseNews returns true when the text starts with "nm:" and queues a news
	                // download, but it does not shorten data.
	                mustShowFlashNews = parseNews(data);
	                if(data.startsWith("v:"))//validity date
	                {
	                    data = data.substring(2);
	                    mValidity = data;
	                    try {
	                    	// The validity is parsed in the device's default zone, then shifted by
	                    	// the raw offset of the Europe/Berlin zone, plus its DST savings if
	                    	// that zone is in daylight time now.
	                    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
							Date date = dateFormat.parse(mValidity);
							long timvalid;
							try{
								TimeZone tz = TimeZone.getTimeZone("Europe/Berlin");
								timvalid = date.getTime()+tz.getRawOffset();
								if(tz.inDaylightTime(new Date()))
									timvalid += tz.getDSTSavings();
							}catch (Exception e) {
								timvalid = date.getTime();
							}
							// Expired when the adjusted validity is earlier than the time value
							// from the reply; a date that cannot be parsed also counts as expired.
							mExpiredMode =  timvalid < mTimeDelta;
						} catch (Exception e) {
							mExpiredMode = true;
						}
	                }
	                if (SwissTrafficApplication.LOG)
	                	Log.e("ROADINFO", "MogoRoadDataFetcher.postProcess: login ok:"+data);
	                
	                // Any reply without an exception, other than "UNA", counts as logged in, even
	                // when it carries no validity.
	                mLogged = true;
	            }
	        }
	        if(reqId == 2)//fetch map data
	        {
	            // Set before the error check so that a failed fetch also frees the next timer tick
	            // to send.
	            mDataLoaded = true;
	            if(excep != null)
	            {
	                mFetchDataError++;
	                // The count goes 1 and 2 silently; on the third the connection-lost sound
	                // plays, the alert is shown and the count restarts.
	                if(mFetchDataError > 2)
	                {
	                	try{
	                		VoiceAlarm.getInstance().playConnecLost();
	                    }catch (Exception e) {
	                        //instance not set at first start!
	                    }
	                    mFetchDataError = 0;
	                    mParent.showAlert(mContext.getResources().getString(R.string.CONNEC_ERROR_TITLE), excep.getMessage());
	                }
	            } else
	            {
	                mFetchDataError = 0;
	                // An empty reply skips parsing and only reaches the m_newData update below.
	                if(data.length() > 0)
	                {
	                    if(data.equals("1"))//same hash as the stored data
	                    {
	                        // With hash 0 nothing is cached to parse again, so the method returns
	                        // with an alert and m_newData unchanged.
	                        if(m_hashDataMap == 0)
	                        {
	                            //show there is error, no data!!!
	                            mParent.showAlert(mContext.getResources().getString(R.string.ERROR), 
	                                    mContext.getResources().getString(R.string.SERVICE_DOWN));
	                            return;
	                        }
	                        else
	                        {
	                            if(SwissTrafficApplication.LOG)
	                                Log.e("ROADINFO", "MogoRoadDataFetcher.postProcess: Same HASH parse again");

	                            // Parsing the cached payload again applies any filter change made
	                            // since the last parse.
	                            data = mPrefs.getString("MRDATA", "");
	                            parseData(data);
	                        }
	                    }
	                    else
	                    {
	                        if(SwissTrafficApplication.LOG)
	                            Log.e("ROADINFO", "MogoRoadDataFetcher.postProcess:received new data");


	                        int oldHash = m_hashDataMap;
	                        // An "ERR:" reply is shown to the user, and the cache and hash are
	                        // left as they were.
	                        if(data.startsWith("ERR:"))
	                        {
	                            //we cant parse this!!!
	                            mParent.showAlert(mContext.getResources().getString(R.string.ERROR), 
	                                    mContext.getResources().getString(R.string.ERROR_MSG) + " " + data);
	                            return;
	                        }
	                        // put in prefs
	                        int of = data.indexOf("$");
	                        data = data.substring(of+1);
	                        SharedPreferences.Editor edit = mPrefs.edit();
	                        edit.putString("MRDATA", data);
	                        m_hashDataMap = data.hashCode();
	                        edit.putInt("HASH_MAP", m_hashDataMap);
	                        // commit writes synchronously; if it reports failure, the error is
	                        // logged and apply retries in the background.
	                        boolean ok = edit.commit();
                            if(!ok) {
                                Log.e("ROADINFO", "MogoRoadDataFetcher.postProcess: Exception saving data");
                                Analytics.getInstance(mContext).onError("data_commit");
                                edit.apply();
                            }

	                        parseData(data);					
	                        m_newData = oldHash != m_hashDataMap;
	                    }
	                }
	                // Every reply that does not return early ends with m_newData true, whatever
	                // the hash comparison above set.
	                m_newData = true;
	            }
	        }
    	} catch (Exception e) {
	        if (SwissTrafficApplication.LOG)
	        	e.printStackTrace();
    	}
    }

    /**
     * Parses the cached payload again with the current FILTERMAP, without any network request, and
     * flags new data for the poller.
     */
    public final void setFilterDataMap()
    {
        if(SwissTrafficApplication.LOG)
            Log.e("ROADINFO", "MogoRoadDataFetcher.setFilterDataMap");
        String data = mPrefs.getString("MRDATA", "");
        parseData(data);
        m_newData = true;
    }

    /**
     * Stores the flag read by isRadarFixeActive, using the same commit-then-apply fallback as the
     * data cache.
     */
    public final void switchRadarFixe(boolean radarFixe){
        try{
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putBoolean("RADAR_FIXE", radarFixe);
            boolean ok = edit.commit();
            if(!ok) {
                Log.e("ROADINFO", "MogoRoadDataFetcher.switchRadarFixe: Error saving config");
                Analytics.getInstance(mContext).onError("data_commit");
                edit.apply();
            }
        } catch (Exception e) {
            Log.e("ROADINFO", "MogoRoadDataFetcher.switchRadarFixe: Exception saving config", e);
            Analytics.getInstance(mContext).onError("data_commit");
        }
    }

    public boolean isRadarFixeActive(){
        return mPrefs.getBoolean("RADAR_FIXE", false);
    }




    public interface IDataFetcherCallBack
    {
        void showAlert(String title, String mess);
        void showAlertAndExit(String mess);
    }


    public static MogoRoadDataFetcher getInstance()
    {
        return mInstance;
    }


    public void clearFlashNews() {
        mustShowFlashNews = false;
    }

    public String getUID() {
        return mLogin;
    }

    public boolean isDataLoaded() {
        return mDataLoaded;
    }

	public boolean isExpired() {
		return mExpiredMode;
	}

	public boolean isLogged() {
		return mLogged;
	}

	/**
	 * Becomes true on the third consecutive login failure, matching the branch that calls
	 * showAlertAndExit.
	 */
	public boolean maxErrorReached() {
		return mloginError >= 3;
	}

	public boolean mustShowFlashNews() {
		return mustShowFlashNews;
	}


    @Override
    public void notifyLoadingStatus(int nbSuccess) {
        //nothing to do here
    }


    /**
     * Expects "nm:<id>$<text>". For "nm:42$Hello", "Hello" is put in front of the stored NEWS and
     * request 99 is sent with id=42. It returns true whenever the prefix is present, even when no
     * '$' follows and nothing is stored or sent.
     */
    private boolean parseNews(String data) {

        if(!data.startsWith("nm:"))
            return false;
        data = data.substring(3);
        String oldNews = mPrefs.getString("NEWS", "");
        int of = data.indexOf('$');
        if(of != -1)
        {
            String id = data.substring(0, of);
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString("NEWS", data.substring(of + 1) + oldNews);
            boolean ok = edit.commit();
            if(!ok) {
                Log.e("ROADINFO", "MogoRoadDataFetcher.parseNews: Error saving news");
                Analytics.getInstance(mContext).onError("news_commit");
                edit.apply();
            }

            // request id 99: news download
            new MogoRoadSecureHttpLoader(mContext, 99, mSecureBaseUrl, 
                    "cmd=3&" + commonUrl + "&id=" + id, this);
        }
        return true;
    }

    /**
     * Reads records of 11 '$'-separated fields: type (1-based), x, y, flags, date, two text lines,
     * latitude with an optional radius prefix, longitude, card and id. A malformed record throws,
     * and the catch keeps the containers built up to that point.
     */
    private synchronized void parseData(String data)
    {
        if(data == null || data.equals(""))
        {
            if(SwissTrafficApplication.LOG)
                Log.e("ROADINFO", "MogoRoadDataFetcher.parseData: data is null");
            return;
        }

        try	{
            Hashtable<String, String> htInfos = new Hashtable<String, String>();
            m_vMapInfos.removeAllElements();
            String filterMap = mPrefs.getString(FILTER_PNAME, FILTER_DEF_VAL); // get filter
            // parsing data
            String[] elements = data.split("\\$");
            int type;
            int posX, posY;
            long date;
            boolean activeInfo;
            String info, gpsLon, gpsLat;
            boolean lastEvent;
            long id;
            short gpsRayon;
            long dateMax = 0;
            int card;
            for(int i = 0; i < elements.length; i += 11) // each entry is made of 11 fields
            {
                // Converted to 0-based, so a field value of 1 becomes type 0, which the filter
                // below checks against FILTER_TRAVAUX.
                type = Integer.parseInt(elements[i])-1;
                posX = Integer.parseInt(elements[i+1]);
                posY = Integer.parseInt(elements[i+2]);
                info = elements[i+3];
                // Flags "1-1" give an active last event, and "1-0" give an active entry that is
                // not a last event; a value without '-' is never a last event.
                activeInfo = info.startsWith("1") || info.startsWith("2");
                int l = info.indexOf("-");
                lastEvent = l != -1;
                if(lastEvent)
                {
                    if(info.substring(2).equals("1"))
                        lastEvent = true;
                    else
                        lastEvent = false;
                }
                date = Long.parseLong(elements[i+4]);
                if(date > dateMax)
                    dateMax = date;
                info = elements[i+5]  + "\n" + elements[i+6];
                // A latitude field "25-46.5" gives radius 25 and latitude "46.5"; a prefix of 1,
                // or one that cannot be parsed, gives the default radius of 10.
                gpsRayon = 10;
                gpsLat = elements[i+7];
                l = gpsLat.indexOf("-");
                if(l != -1)
                {
                    try {
                        gpsRayon = Short.parseShort(gpsLat.substring(0, l));
                        if(gpsRayon == 1)
                            gpsRayon = 10;
                    } catch (Exception e) {
                        gpsRayon = 10;
                    }
                    gpsLat = gpsLat.substring(l+1);
                }
                gpsLon = elements[i+8];
                card = Integer.parseInt(elements[i+9]);
                id = Long.parseLong(elements[i+10]);

                // filter informations
                if (!( (lastEvent && '1' == filterMap.charAt(FILTER_LAST_EVE) ) 
                        || ( (type == 0) && '1' != filterMap.charAt(FILTER_TRAVAUX))
                        || ( (type == 1) && '1' != filterMap.charAt(FILTER_TRAFIC))
                        || ( (type == 3) && '1' != filterMap.charAt(FILTER_TRAVAUX_A))
                        || ( (type == 4) && '1' != filterMap.charAt(FILTER_TRAFIC_A))
                        || ( (type == 6) && '1' != filterMap.charAt(FILTER_COLS) )
                        //FILTER for speedLimit only if filterMap.length>8
                        || ((filterMap.length() > 8) &&
                        (((type == 2) && '1' != filterMap.charAt(FILTER_SPEEDLIMIT) )
                                || ( (type == 5) && '1' != filterMap.charAt(FILTER_SPEEDLIMIT_A) )))
                ))
                {
                    // Reached when the filter above lets the entry through. A last event is
                    // dropped when FILTER_LAST_EVE is '1'. Types 0, 1, 3, 4 and 6, and types 2 and
                    // 5 when the filter string is longer than 8, are dropped unless their index
                    // holds '1'; other types always pass. Entries are grouped by this "x-y" key.
                    String positions = posX + "-" + posY;

                    // htInfos allows only one container per key, so the backward scan adds the new
                    // entry to that single matching container.
                    if (htInfos.containsKey(positions)) {
                        // add in other information on this element
                        for (int j = m_vMapInfos.size() -1; j >= 0; j--)
                        {
                            MapInfoContainer  info2 = m_vMapInfos.elementAt(j);
                            if ( (info2.getXpos() == posX) && (info2.getYpos() == posY) )
                            {
                                MapInfo mapInfo = new MapInfo( id, (byte) type, info, activeInfo, date, card);
                                mapInfo.setLatitude(Double.parseDouble(gpsLat));
                                mapInfo.setLongitude(Double.parseDouble(gpsLon));
                                mapInfo.setGpsRayon(gpsRayon);
                                info2.addMapInfo(mapInfo);
                            }
                        }
                    } else
                    {
                        // add element infos
                        MapInfo mapInfo = new MapInfo( id, (byte) type, info, activeInfo,date,card);
                        mapInfo.setLatitude(Double.parseDouble(gpsLat));
                        mapInfo.setLongitude(Double.parseDouble(gpsLon));
                        mapInfo.setGpsRayon(gpsRayon);
                        //create container for mapInfo
                        MapInfoContainer container = new MapInfoContainer( posX, posY, mapInfo);
                        // The key is recorded so that later records at the same position join this
                        // container instead of creating a new one.
                        m_vMapInfos.addElement(container);
                        htInfos.put(positions, positions);
                    }
                }
            }

            //flash the most recent event
            Iterator<MapInfoContainer> iter = m_vMapInfos.listIterator();
            // Marks only the first container, in insertion order, that holds an entry dated
            // dateMax. dateMax also counts filtered-out entries, so when the newest entry was
            // dropped no container is marked.
            boolean found = false;
            while(!found && iter.hasNext())
            {
                MapInfoContainer con = iter.next();
                MapInfo[] arr = con.getList();
                for(int j = 0; j < arr.length; j++)
                    if(arr[j].getDate() == dateMax)
                    {
                        con.setMostRecent();
                        found = true;
                        break;
                    }
            }
        }
        catch (Exception e) {
            if (SwissTrafficApplication.LOG)
                e.printStackTrace();
            e.printStackTrace();
        }

        if(SwissTrafficApplication.LOG)
            Log.d("ROADINFO", "MogoRoadDataFetcher.parseData: end parseData, m_vMapInfos.size()=" + m_vMapInfos.size());
        
    }

    /**
     * Runs on the timer's thread; when a fetch is still pending, loadDataMap returns without
     * sending.
     */
    private final class RefreshMapTimer extends TimerTask {
        @Override
        public final void run() {
			if (SwissTrafficApplication.LOG)
				Log.e("ROADINFO", "MogoRoadDataFetcher.RefreshMapTimer: will fetch data");
            loadDataMap();
        }

    }
}
