/*
 * Runs a background loop that polls the car location provider every ALERT_INTERVAL ms, decides GPS
 * mode, converts speed to km/h, and pushes the results to the ISTCore parent, the speed-warning
 * logic and the data fetcher's position. The same loop keeps a copy of newly fetched event data.
 * Once the summary phase reaches state 2, it scans that copy for events whose warning radius
 * contains the car and opens an info screen for new ones. In GPS mode it requests speed-limit
 * points over HTTP at most every three minutes, and postProcess parses the '$'-separated reply
 * into points for SpeedWarningLogic. initCore starts the loop and clean stops it; static flags for
 * the open dialog, the busy state, the summary state and the announced events are shared by all
 * instances.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.mogoroad.gmap.GoogleMapActivity;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class STCore implements GoogleHighwayChecker.IGoogleHighwayChecker, IHttpLoader {

	private static final boolean LOG = false;

	/**
	 * Pause between loop passes in milliseconds, also used when no new location is available.
	 */
	public static long ALERT_INTERVAL = 250;

	public static int SPEED_COL_GPS= Color.GREEN;
	public static int SPEED_COL_NOGPS=0xFF999999;
	public static int SPEED_COL_WARNING=Color.RED;
	
	/**
	 * Latches the five-minute lost-fix sound so it plays once per loss; it is cleared only when
	 * the regained-fix sound plays.
	 */
	private static boolean mAlertFixLost;

	/**
	 * Callbacks made on the owner. Apart from dataChanged after the filter dialog, the calls shown
	 * here come from the worker thread started by initCore, not from the UI thread.
	 */
	public interface ISTCore {

		void dataChanged();

		void setNewLocation(Location location);

		void setGPSmode(boolean ok);

		void setShowToastMessage(String titre);
		
		void setCurSpeed(String txt);
		
		void setMyLocationOnScreen(Location location);
	}

	/**
	 * Pausing only holds back the summary step of the loop; locations, speed and alert scanning
	 * keep running.
	 */
	public void setPause(boolean pause) {
		this.mPause = pause;
	}

	private Activity activity;

	private SharedPreferences mPrefs = null;

	private ISTCore mParent;

	private AudioManager mAudioManager;

	private double mcurLon;

	private double mcurLat;

	private double mcurAlt;

	/**
	 * Last raw GPS speed in km/h, sent to the fetcher and to the signal screen; unlike mCurSpeed
	 * it is not spike-filtered.
	 */
	private double mGpsSpeed;

	/**
	 * True when the last location came from the GPS provider with accuracy under 100 m; static so
	 * clearAll can reset it.
	 */
	private static boolean mModeGps;

	private SpeedWarningLogic mSWLogic; 

	private boolean mPause=false;

	/**
	 * Set on the first GPS speed reading. Once true, scanAlerts drops older new events from the
	 * announced table so they can trigger again.
	 */
	private boolean mInMouvement = false;

	/**
	 * While true, scanAlerts returns at once. showInfoMap sets it, and clearBusyFlag or a new
	 * instance clears it.
	 */
	private static boolean mBusyFlag;

	/**
	 * Time of the last speed-limit request; 0 means speed warnings have not been initialised yet.
	 */
	private long mRefreshSWTime=0;

	/**
	 * Time of the last good GPS fix, 0 until the first one.
	 */
	private long m_gpsResponseValidTime;

	private double mdirec;

	private long mTimeFix;

	private long mLocTime;

	private MediaPlayer mPlayer;

	private boolean mSpeedAlarm;

	private boolean mSpeedAlert;

	/**
	 * Speed shown to the user in km/h, after the spike filter.
	 */
	private float mCurSpeed;

	private long mLastSpeedTime;

	private Thread mThread;

	private boolean mRunning;

	/**
	 * True when the last GPS speed was at most 30 km/h, or before any; only then does a location
	 * without speed reset the display to 0.
	 */
	private boolean mSpeedToZero=true;

	private Location mCurloc;

	/**
	 * Hash of the last speed-limit reply that parsed fully, sent back as h= with the next request.
	 */
	private int m_rfHash;

	/**
	 * Events already announced, keyed by the hashCode of their text, so two events with equal text
	 * count as one.
	 */
	private static Hashtable<Long,MapInfo> m_eventsAnnounced = new Hashtable<Long, MapInfo>(); 

	private static float mBrightness =0f;

	/**
	 * Summary state: 0 undecided, 1 summary shown and waiting, 2 alert scanning enabled.
	 */
	private static int mShowSummary = 0;

	/**
	 * Count of consecutive failed speed-limit requests.
	 */
	private int mRFDataFetchError;


	/**
	 * Stops the loop at its next check of mRunning, so a pass in progress finishes first, then
	 * releases the highway checker, the speed logic and the sound player.
	 */
	public void clean()
	{
		mRunning = false;

		if (GoogleHighwayChecker.isNull()==false)
			GoogleHighwayChecker.getInstance().clean();

		if (mSWLogic!=null)
			mSWLogic.clean();

		if (mPlayer!=null)
			mPlayer.release();
	}

	public Context getContext() {
		return this.activity;
	}

	/**
	 * Shows at most one dialog at a time, guarded by mShowDialog. The dialog is posted to the main
	 * looper, so this can be called from any thread. OK, cancel and dismiss each clear the flag.
	 */
	public static void showAlert(final Context context,final String title,final String mess){
		if (mShowDialog) {
			return;
		}
		mShowDialog=true;
		Handler h = new Handler(Looper.getMainLooper()); // UI Thread
		h.post(new Runnable() {
			@Override
			public void run() {
				final AlertDialog dial=new AlertDialog.Builder(context)
				.setTitle(AppUtils.URLDecode(title))
				.setIcon(R.drawable.icondial)
				.setMessage(AppUtils.URLDecode(mess))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShowDialog=false;
					}
				})
				.create();
				dial.setOnCancelListener(new DialogInterface.OnCancelListener() {


					@Override
					public void onCancel(DialogInterface dialog) {
						mShowDialog=false;

					}
				});

				dial.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mShowDialog=false;
					}
				});
				try {
					dial.show();
					// dismiss the dialog automatically after 20 seconds
					new Thread()
					{
						public void run()
						{
							long dt=System.currentTimeMillis();
							// Polls once a second and leaves early when the user has already
							// closed the dialog; after 20 s it closes the dialog itself.
							while (mShowDialog && System.currentTimeMillis()-dt<20000)		
								try{sleep(1000);}catch(Exception e){}

							if (mShowDialog)
							{
								try {
									mShowDialog=false;
									dial.dismiss();
								} catch (Exception e) {
								}
							}

						}
					}.start();	
				} catch (WindowManager.BadTokenException e) {
					Log.e("IDMOBILE", "STCore.showAlert: WindowManager.BadTokenException showing AlertDialog, title="+title 
							+" mess=" + mess + " context=" + context);	
					// If the window token is gone, the flag is cleared so later alerts are not
					// blocked.
					mShowDialog=false;
				}
			}
		});

	}


	/**
	 * Safe to call from the worker thread because the toast is built inside runOnUiThread.
	 */
	public static void showToast(final Activity activity,final String message ) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, AppUtils.URLDecode(message), Toast.LENGTH_LONG).show();
			}
		});
	}

	private static boolean mShowDialog;

	public STCore(Activity context, ISTCore parent) {
		this.activity = context;
		this.mParent = parent;
		mPrefs = PreferencesUtil.getPreferences(context);
		// Resetting these static flags here means a new instance is not blocked by a dialog or an
		// info screen left open by an earlier one.
		mShowDialog=false;
		mBusyFlag=false;
	}

	/**
	 * Shares mShowDialog with showAlert. If the activity is already finishing, a toast replaces
	 * the dialog. OK finishes the activity, while cancelling only clears the flag and leaves the
	 * activity open.
	 */
	public static void showAlertAndExit(final Activity activity,final String mess){
		if (mShowDialog) {
			return;
		}
		mShowDialog=true;
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (activity.isFinishing())
				{
					Toast.makeText(activity, AppUtils.URLDecode(mess), Toast.LENGTH_LONG).show();
					mShowDialog=false;
				}
				else
				{
					new AlertDialog.Builder(activity)
					.setIcon(R.drawable.icondial)
					.setTitle("ERROR")
					.setMessage(AppUtils.URLDecode(mess))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mShowDialog=false;
							activity.finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							mShowDialog=false;
						}
					}).show();
				}
			}

		});
	}

	/**
	 * Creates the sound player, ensures a shared CarLocationProvider exists, registers this object
	 * for highway status, reads the alarm and alert preferences, and then starts the worker loop.
	 */
	public void initCore()
	{
		mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		mPlayer = MediaPlayer.create(activity, R.raw.gps);

		if (SwissTrafficApplication.getInstance().getCarLocationProvider() == null) {
			Log.d("IDMOBILE", "STCore.initCore: CarLocationProvider is null, instanciating");
			CarLocationProvider carLocationProvider = new CarLocationProvider();
			SwissTrafficApplication.getInstance().setCarLocationProvider(carLocationProvider);
		}

		GoogleHighwayChecker.getInstance().setEnabled(true);

		GoogleHighwayChecker.getInstance().setHighwayNotifier(STCore.this);

		mSpeedAlarm = mPrefs.getBoolean("SPEED_ALARM", true);
		mSpeedAlert = mPrefs.getBoolean("SPEED_ALERT", true);

		mRunning=true;
		mThread = new Thread()
		{
			public void run()
			{
				long tf=0;				
				
				// Each pass runs inside a try block, so an exception ends only that pass. The loop
				// ends when clean clears mRunning.
				while (mRunning)				
					try
				{
					// On new data the parent is told, and a clone of the event vector is kept so
					// scanning works on a stable copy. tf records when data first arrived, which
					// starts the 20 s summary window.
					if (MogoRoadDataFetcher.getInstance()!=null && MogoRoadDataFetcher.getInstance().newDataFetched())
					{
						//get new data from mogoroad data fetecher
						mParent.dataChanged();
						mvdata = (Vector<MapInfoContainer>)MogoRoadDataFetcher.getInstance().getInfosMap().clone();
						if (tf==0)
							tf=System.currentTimeMillis();
					}

					if (mPause==false && mvdata!=null && mCurloc!=null)
					{
						// The summary is offered at most once, and only within 20 s of the first
						// data. If the preference is off, or those 20 s have passed, state 2 is
						// set at once.
						if (mShowSummary==0 && System.currentTimeMillis()-tf<20000)
						{	
							boolean showSummary = mPrefs.getBoolean("PREF_SUMMARY", true);
							if (showSummary)
							{
								mShowSummary=1;
								showSummary();
							}
							else
							{
								mShowSummary = 2;
							}

						}
						else if (mShowSummary==0)
							mShowSummary = 2;
					}

					Location loc = null;

					final CarLocationProvider carLocationProvider = SwissTrafficApplication.getInstance().getCarLocationProvider();
					if (carLocationProvider != null) {
						loc = carLocationProvider.getCurrentAccurateLocation();
						// Without an accurate GPS fix, the inaccurate location is taken: it keeps
						// the on-screen position and turns GPS mode off.
						if (loc == null) {
							loc = carLocationProvider.getCurrentInaccurateLocation();
						}
					}

					// The provider may hand back the same Location object again; the identity
					// check skips reprocessing it.
					if (loc==null || loc==mCurloc) {
						Thread.sleep(ALERT_INTERVAL);
						continue;
					}

					mCurloc=loc;

					mcurLon = mCurloc.getLongitude();
					mcurLat = mCurloc.getLatitude();
					// A missing altitude or bearing is stored as 0.
					mcurAlt = mCurloc.hasAltitude()?mCurloc.getAltitude():0;
					mTimeFix = mCurloc.getTime();
					mdirec = mCurloc.hasBearing()?mCurloc.getBearing():0;
					mLocTime = System.currentTimeMillis();
					boolean ok = false;
					// For example, a GPS fix with 35 m accuracy counts as GPS mode, while a
					// network fix with 35 m or a GPS fix without accuracy does not.
					if (mCurloc.hasAccuracy()&&mCurloc.getAccuracy()<100 && mCurloc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						ok = true;
					}
					// Any fix under 10 km accuracy moves the on-screen position, even when it is
					// not good enough for GPS mode.
					if (mCurloc.getAccuracy()<10000) {
						mParent.setMyLocationOnScreen(mCurloc);
					}
					if (ok)
					{
						mParent.setNewLocation(mCurloc);						
					}				

					// The regained-fix sound plays once, and only when GPS mode was off and the
					// last good fix is over 60 s old. Since m_gpsResponseValidTime starts at 0,
					// the very first fix also plays it.
					if (mModeGps==false && ok && System.currentTimeMillis()-m_gpsResponseValidTime>60000) {
						playAlertFixGps(1);
						mAlertFixLost = false;
					}
					if (ok) {
						m_gpsResponseValidTime = System.currentTimeMillis();
					}
					mModeGps = ok;
					mParent.setGPSmode(mModeGps);

					// After more than 300 s without a good fix, the sound loops three times, once
					// per loss.
					if (m_gpsResponseValidTime>0 && System.currentTimeMillis()-m_gpsResponseValidTime>300000 && mAlertFixLost==false) {
						mAlertFixLost = true;
						playAlertFixGps(3);
					}

					if (mModeGps==true && mCurloc.hasSpeed()) {

						// Converts m/s to km/h; for example 25 m/s gives 90 km/h.
						float cspeed = mCurloc.getSpeed()*3600f/1000;
						mInMouvement = true;
						mSpeedToZero = (cspeed<=30);
						mGpsSpeed = cspeed;
						MogoRoadDataFetcher.setPosition(mcurLon, mcurLat, mdirec, mGpsSpeed, mCurloc.getTime(), mCurloc.getAltitude());
						refreshMarkers();
						if (mSWLogic!=null) {
							if (GoogleHighwayChecker.getInstance().isEnabled()) {
								GoogleHighwayChecker.getInstance().setLocation(cspeed, mCurloc.getLatitude(), mCurloc.getLongitude());
							}
						}

						// Spike filter: a jump of more than 200 km/h within 5 s of the last change
						// is ignored. For example, 80 then 300 within 3 s keeps 80. mLastSpeedTime
						// only moves when the shown speed changes.
						if (Math.abs(cspeed-mCurSpeed)>200 && System.currentTimeMillis()-mLastSpeedTime<5000) {
							cspeed = mCurSpeed;
						}

						if (cspeed!=mCurSpeed) {
							mCurSpeed=cspeed;
							mLastSpeedTime = System.currentTimeMillis();
							mParent.setCurSpeed(""+(int)cspeed);
						}
					}

					// A location without speed sets the display to 0 only if the last GPS speed
					// was 30 km/h or less.
					if (mCurloc.hasSpeed()==false && mSpeedToZero) {
						mCurSpeed=0;
						mParent.setCurSpeed("0");
					}

					if (mSWLogic!=null) 
					{
						// The speed logic gets the filtered speed and GPS mode on every new
						// location, even when not in GPS mode.
						mSWLogic.setActualPosition(mcurLat, mcurLon, mcurAlt, mdirec, mCurSpeed, mModeGps);
					}

					// Alert scanning only starts after the summary phase has finished.
					if (mShowSummary==2)
					{
						scanAlerts();
					}

					Thread.sleep(ALERT_INTERVAL);
				}
				catch(Exception e){}
			}
		};

		mThread.start();

	}

	/**
	 * Synchronized and idempotent: only the first call creates and starts the speed-warning logic.
	 * The volume preference is a percentage, so 70 gives 0.7. If the stored value is not an int,
	 * getInt throws and the volume is left unchanged.
	 */
	private synchronized void initSpeedWarnings()
	{
		if (mSWLogic!=null)
			return;

		mSWLogic = SpeedWarningLogic.getInstance();
		mSWLogic.init(activity);
		mSWLogic.setSpeedAlarm(mSpeedAlarm);
		mSWLogic.startScan();
		try
		{
			int volume = mPrefs.getInt("VOLUME_ALERT_RF",100);
			mSWLogic.setVolume((float)volume/100);
		}
		catch(Exception e)
		{
		}		
	}

	public boolean isGPSMode()
	{
		return mModeGps;
	}

	/**
	 * Collects every event within SUMMARY km (default 10) of the car into one container. An event
	 * 12 km away is skipped with the default. When the state is not yet 2, a thread sets it to 2
	 * after 10 s, so scanning starts 10 s after the summary.
	 */
	public void showSummary()
	{
		if (mCurloc==null)
		{
			mParent.setShowToastMessage(activity.getResources().getString(R.string.NO_SUMMARY));
			// Without a location there is nothing to summarise, so scanning is enabled at once.
			mShowSummary=2;
			return;
		}

		if (MogoRoadDataFetcher.getInstance()==null)
			return;

		Vector<MapInfoContainer> info = MogoRoadDataFetcher.getInstance().getInfosMap();

		final int l = info.size();
		float dist[] = new float[10];
		final int size = mPrefs.getInt("SUMMARY",10);
		MapInfoContainer cont = new MapInfoContainer(0,0,null);				

		boolean show = false;
		for (int i=0;i<l;i++)
		{
			MapInfo[] list = info.elementAt(i).getList();
			for (MapInfo map:list)
			{
				Location.distanceBetween(mcurLat, mcurLon, map.getLatitude(), map.getLongitude(), dist);
				if (dist[0]/1000>size)
					continue;

				cont.addMapInfo(map);
				show = true;
			}		
		}

		if (show)
			showInfoMap(cont, false);
		else
			mParent.setShowToastMessage(activity.getResources().getString(R.string.NO_SUMMARY));

		if (mShowSummary!=2)
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						sleep (10000);
					}
					catch(Exception e){}
					mShowSummary=2;
				}
			}.start();
		}
	}

	private Vector<MapInfoContainer> mvdata;

	/**
	 * Walks the data copy from the last container to the first. Each event not yet announced,
	 * inside its action area and allowed by the speed-alert setting is added to both tables. The
	 * old table is then pruned, and an info screen is opened for the new events.
	 */
	private void scanAlerts() { 

		if (mCurloc==null || mvdata==null) {
			return;
		}

		if (mBusyFlag)
			return;

		Hashtable<Long, MapInfo> m_eventsAnnouncedNew = new Hashtable<Long, MapInfo>(); 
		long latestDate = 0;
		int nbOfnew = 0;
		for (int h=mvdata.size()-1;h>=0;h--)
		{
			MapInfo[] list = mvdata.elementAt(h).getList();
			for (int u=0;u<list.length;u++)
			{	
				//event not already announced
				long id = list[u].getText().hashCode();				
				if (m_eventsAnnounced.containsKey(new Long(id)))
					continue;

				//check event is in action area
				if (checkInside(mcurLat, mcurLon, list[u]) == false)
					continue;

				//does the user want to be announced
				if (mSpeedAlert==false && (list[u].getType()==MapInfo.TYPE_SPEEDRAP || list[u].getType()==MapInfo.TYPE_A_SPEEDRAP))
					continue;

				m_eventsAnnounced.put(new Long(id),list[u]);		
				m_eventsAnnouncedNew.put(new Long(id),list[u]);	

				// latestDate ends as the newest date among the new events; it decides which of
				// them count as notified.
				if (list[u].getDate()>latestDate)
					latestDate = list[u].getDate(); 
				nbOfnew ++;
			}
		}

		//clean list eventsAnnounced			
		Enumeration<MapInfo> maps = m_eventsAnnounced.elements();
		// An entry is dropped only when the car is outside its radius and it was announced more
		// than 1,200,000 ms (20 min) ago.
		while (maps.hasMoreElements())
		{
			MapInfo map = maps.nextElement();			
			long id = map.getText().hashCode();
			if (checkInside(mcurLat, mcurLon, map)==true)
				continue;

			if (System.currentTimeMillis()-map.getAnnounceTime()>1200000)
			{
				m_eventsAnnounced.remove(new Long(id));				
			}				
		}

		if (nbOfnew==0)
			return;

		MapInfoContainer cont = new MapInfoContainer(0,0,null);				
		Enumeration<MapInfo> newMaps = m_eventsAnnouncedNew.elements();

		// With several new events, only those with the newest date get an announce time. The
		// others are still shown, but while moving they are removed from the announced table so
		// they can alert again later.
		if (m_eventsAnnouncedNew.size()>1)		
			while (newMaps.hasMoreElements())
			{
				MapInfo map = newMaps.nextElement();
				if (map.getDate()==latestDate)
				{
					//NOTIFY
					map.setAnnounceTime(System.currentTimeMillis());
					cont.addMapInfo(map);				
				}
				else
				{
					//CACHE THEN DELETE
					if (mInMouvement)
						m_eventsAnnounced.remove(new Long(map.getText().hashCode()));
					cont.addMapInfo(map);
				}
			}
		else
		{
			MapInfo map = newMaps.nextElement();
			//NOTIFY
			map.setAnnounceTime(System.currentTimeMillis());
			cont.addMapInfo(map);
		}
		// showInfoMap sets the busy flag, so no further scan runs until clearBusyFlag is called.
		showInfoMap(cont, true);		
	}


	/**
	 * Applies three filters. First, the cardinal must match when both the event's and the speed
	 * logic's are known. Second, a confirmed road type excludes the other road class. Third, the
	 * distance must be within the event radius, which is getGpsRayon in tenths of a kilometre: 25
	 * gives 2500 m.
	 */
	private final boolean checkInside(double lat, double lon, MapInfo map) {

		if (map.getCard()!=MapInfo.CARDINAL_NULL && SpeedWarningLogic.isNull()==false && SpeedWarningLogic.getInstance().getCardinal()!=MapInfo.CARDINAL_NULL
				&& SpeedWarningLogic.getInstance().getCardinal()!=map.getCard()) {
			//cardinal not good
			return false;
		}

		final int roadtype = SpeedWarningLogic.getInstance().getRoadType();

		// On a confirmed highway only the A types pass, on a confirmed other road only the plain
		// types pass, and an unconfirmed road type lets all pass.
		if (roadtype==GoogleHighwayChecker.TYPE_HIGHWAY_CONFIRMED) {
			final byte type = map.getType();
			if (type==MapInfo.TYPE_TRAVAUX || type==MapInfo.TYPE_TRAFIC || type==MapInfo.TYPE_SPEEDRAP) {
				//not Highway
				return false;
			}
		}
		else if (roadtype==GoogleHighwayChecker.TYPE_ROAD_CONFIRMED) {
			final byte type = map.getType();
			if (type==MapInfo.TYPE_A_TRAVAUX || type==MapInfo.TYPE_A_TRAFIC || type==MapInfo.TYPE_A_SPEEDRAP) {
				//not Other Road
				return false;
			}
		}

		final float raywarning = (float)map.getGpsRayon()/10*1000;

		float dist[] = new float[10];
		Location.distanceBetween(lat, lon, map.getLatitude(), map.getLongitude(), dist);

		boolean exist = false;
		if (dist[0]<=raywarning) {
			exist = true;
		}
		return exist;
	}

	/**
	 * Stays silent unless the ringer is normal (or no audio manager is known) and the voice alarm
	 * exists and is not muted. It plays the sound loop times at the VOLUME_ALERT percentage. Each
	 * round waits 2 s, then waits until playback ends.
	 */
	private void playAlertFixGps(final int loop)
	{
		if (mAudioManager!=null && mAudioManager.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL) {
			return;
		}

		if (VoiceAlarm.getInstance()==null || VoiceAlarm.getInstance().isMute()) {
			return;
		}
		final float vol = (float)mPrefs.getInt("VOLUME_ALERT",100)/100;
		Thread th = new Thread()
		{
			public void run()
			{
				try
				{
					for (int i=0;i<loop;i++)
					{
						mPlayer.seekTo(0);
						try{mPlayer.setVolume(vol,vol);}catch(Exception e){}
						mPlayer.start();
						sleep(2000);
						while(mPlayer.isPlaying())
							sleep(500);
					}
				}
				catch(Exception e){}
			}
		};
		th.start();
	}

	/**
	 * Runs only while the loop runs and GPS mode is on. The first call initialises the speed
	 * warnings, and because mRefreshSWTime is then 0 it also sends a request at once. After that,
	 * requests go out at most every 180 s, and the reply arrives in postProcess.
	 */
	private void refreshMarkers()
	{
		if (mRunning==false)
			return;

		if (mModeGps==false)
			return;

		if (mRefreshSWTime==0)
			initSpeedWarnings();

		if (System.currentTimeMillis()-mRefreshSWTime>180000)
		{
			mRefreshSWTime = System.currentTimeMillis();

			// Direction and speed are rounded to three decimals; h sends the hash of the last
			// parsed reply.
			String param="&lat="+mcurLat+"&lon="+mcurLon+"&alt="+mcurAlt+"&dir="+round(mdirec,3)+"&spe="+round(mCurSpeed,3)+"&tfi="+mCurloc.getTime();
			String gp = "cmd=7&"+MogoRoadDataFetcher.commonUrl+param+"&h="+m_rfHash;
			new MogoRoadSecureHttpLoader(activity, 1, "https://api.backend.example/"+"n"+"/", gp, this);
		}

	}

	/**
	 * Going through Double.toString rounds the decimal text rather than the binary value; for
	 * example, 12.3456 becomes 12.346 with half-up rounding.
	 */
	private final double round(double value, int scale)
	{
		BigDecimal bd = new BigDecimal(Double.toString(value));
		bd = bd.setScale(scale,BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}
	/**
	 * Opens the speed-limit screen with the last fix values; sco is always 1.
	 */
	public void showSendSpeed()
	{
		Intent intent = new Intent(activity, SendSpeedLimit.class);

		Bundle b = new Bundle();
		b.putDouble("lat", mcurLat);
		b.putDouble("lon", mcurLon);
		b.putDouble("alt", mcurAlt);
		b.putDouble("dir", mdirec);
		b.putLong("tfi", mTimeFix);
		b.putInt("sco", 1);
		intent.putExtras(b);

		activity.startActivity(intent);
	}

	/**
	 * The title comes from MULTI_INFO for multiple events, otherwise from the type of the first
	 * event; an unlisted type leaves it empty. Alerts take the first list element, while the
	 * summary uses getFirst.
	 */
	public void showInfoMap(MapInfoContainer mapInfo, boolean isAlert) {
		Intent intent = new Intent(activity, InfoMapTxtActivity.class);

		//find type of first info
		String title = "";
		if (mapInfo.isMultiple())
			title = activity.getResources().getString(R.string.MULTI_INFO);
		else
		{
			MapInfo first = isAlert?mapInfo.getList()[0]:mapInfo.getFirst();
			final byte type = first.getType();

			switch(type)
			{
			case MapInfo.TYPE_TRAFIC:
				title=activity.getResources().getString(R.string.TRAFIC);
				break;
			case MapInfo.TYPE_A_TRAFIC:
				title=activity.getResources().getString(R.string.A_TRAFIC);
				break;
			case MapInfo.TYPE_TRAVAUX:
				title=activity.getResources().getString(R.string.TRAVAUX);
				break;
			case MapInfo.TYPE_A_TRAVAUX:
				title=activity.getResources().getString(R.string.A_TRAVAUX);
				break;
			case MapInfo.TYPE_COLS:
				title=activity.getResources().getString(R.string.COLS_FERMES);
				break;
			case MapInfo.TYPE_SPEEDRAP:
			case MapInfo.TYPE_A_SPEEDRAP:
				title=activity.getResources().getString(R.string.SPEED_RAP);
				break;
			}

		}



		MapInfo[] maps = mapInfo.getList();
		StringBuilder txt = new StringBuilder();
		StringBuilder listele = new StringBuilder();
		StringBuilder eveids = new StringBuilder();

		int num = -1;

		// Starts above any real date, so the first pass picks the newest event overall.
		long lastdate = 999999999999999999L;
		int lastnum = 0;

		for (int i=0;i<maps.length;i++)
		{
			long ldate = 0;
			String ltxt = "";
			int lnum = 0;

			// Each pass picks the newest date older than the previous pick, or the same date at a
			// lower index, so the text comes out newest first and equal dates each once. num keeps
			// the index of the newest event, which drives the type, id, voice alert and init extras.
			for (int h=maps.length-1;h>=0;h--)
				if (maps[h].getDate()<lastdate || maps[h].getDate()==lastdate && h<lastnum)				
					if (maps[h].getDate()>ldate)				
					{
						lnum = h;
						ldate = maps[h].getDate();
						ltxt = maps[h].getText();
					}

			if (eveids.length()>0)
				eveids.append(",");
			eveids.append(maps[lnum].getID());

			// listele holds "type+1_date" entries in list order joined by 'x', for example
			// "2_123x5_456". eveids follows the text's order (newest first), comma-separated.
			listele.append(maps[i].getType()+1);
			listele.append("_");
			listele.append(maps[i].getDate());
			if (i+1<maps.length)
				listele.append("x");

			if (num==-1)
				num = lnum;
			lastdate = ldate;
			lastnum = lnum;
			txt.append(ltxt);
			txt.append("\n\n");
		}



		intent.putExtra("title",title);
		intent.putExtra("txt",txt.toString());
		// The type, id, hash and init extras all describe the newest event, at index num.
		intent.putExtra("type",""+maps[num].getType());
		intent.putExtra("eveid",""+maps[num].getID());
		intent.putExtra("eveids",eveids.toString());

		intent.putExtra("listele",listele.toString());
		intent.putExtra("hash",""+maps[num].getText().hashCode());
		intent.putExtra("init",""+maps[num].getType()+"|"+maps[num].getLatitude()+"|"+maps[num].getLongitude()+"|"+maps[num].getText());
		intent.putExtra("ALERT",isAlert);
		intent.putExtra("not",mModeGps);
		intent.putExtra("lat",mcurLat);
		intent.putExtra("lon",mcurLon);
		intent.putExtra("dir",mdirec);



		// The voice alert plays only for alerts, and only when the phone is not in mute mode.
		if (isAlert && VoiceAlarm.getInstance()!=null && VoiceAlarm.getInstance().isPhoneMuteMode()==false)
			VoiceAlarm.getInstance().playVoiceAlert(maps[num].getType(), ""+maps[num].getID(), null);

		// Set before the screen starts, so scanning stays blocked until clearBusyFlag is called.
		mBusyFlag = true;
		
		
		
		activity.startActivityForResult(intent, GoogleMapActivity.REQUEST_EVENT_INFO);
	}

	/**
	 * Forgets all announced events so they can alert again. It also turns GPS mode off, so the
	 * next good fix can replay the regained-fix sound if the last one is over 60 s old.
	 */
	public static void clearAll() {
		m_eventsAnnounced.clear();
		mModeGps=false;
	}

	public void signalInfoMap() {
		signalInfoMap(null);
	}

	/**
	 * The event id is added only when it is positive; null or 0 opens the screen without one.
	 */
	public void signalInfoMap(Integer eventId) {
		Intent intent = new Intent(activity, NotifyInfoActivity.class);

		intent.putExtra("not",mModeGps);
		intent.putExtra("lat",mcurLat);
		intent.putExtra("lon",mcurLon);
		intent.putExtra("dir",mdirec);
		intent.putExtra("spe",mGpsSpeed);
		intent.putExtra("alt",mcurAlt);
		intent.putExtra("tfi",mTimeFix);

		if (eventId!=null && eventId>0) {
			intent.putExtra("eventId",eventId);
		}

		activity.startActivity(intent);
	}

	/**
	 * The filter preference is a string of '1'/'0' flags read at positions given by the fetcher's
	 * FILTER_ constants. The default has 11 characters. A stored string of 8 characters or fewer
	 * leaves both speed-limit boxes checked. The POI box reads its flag only when shown and
	 * present, otherwise it stays checked.
	 */
	public void showMapFilterDialog(AlertDialog.Builder alert, final boolean withPois, final Runnable onFilterSet) {

		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View factoryView = factory.inflate(R.layout.filterinfo, null);

		// checkbox
		final CheckBox checkBoxTrafic = factoryView.findViewById(R.id.checkBoxTrafic);
		final CheckBox checkBoxTravaux = factoryView.findViewById(R.id.checkBoxTravaux);
		final CheckBox checkBoxSpeedlimit = factoryView.findViewById(R.id.checkBoxSpeedlimit);
		final CheckBox checkBoxTraficA = factoryView.findViewById(R.id.checkBoxTraficA);
		final CheckBox checkBoxTravauxA = factoryView.findViewById(R.id.checkBoxTravauxA);
		final CheckBox checkBoxSpeedlimitA = factoryView.findViewById(R.id.checkBoxSpeedlimitA);
		final CheckBox checkBoxCols = factoryView.findViewById(R.id.checkBoxcols);
		final CheckBox checkBoxInfo24h = factoryView.findViewById(R.id.checkBoxInfo24h);
		final CheckBox checkBoxSpeedAlarm = factoryView.findViewById(R.id.checkSpeedAlarm);
		final CheckBox checkBoxSpeedAlert = factoryView.findViewById(R.id.checkSpeedAlert);
		final CheckBox checkBoxPois = factoryView.findViewById(R.id.checkPois);

		if (withPois == false) {
			factoryView.findViewById(R.id.pois_border).setVisibility(View.GONE);
			factoryView.findViewById(R.id.pois_layout).setVisibility(View.GONE);
		}

		String strFilter = mPrefs.getString("FILTERMAP", "11111011111");

		checkBoxTrafic.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_TRAFIC) == '1');
		checkBoxTravaux.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_TRAVAUX) == '1');
		checkBoxTraficA.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_TRAFIC_A) == '1');
		checkBoxTravauxA.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_TRAVAUX_A) == '1');
		checkBoxCols.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_COLS) == '1');
		checkBoxInfo24h.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_LAST_EVE) == '1');
		checkBoxSpeedAlarm.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_SPEED_ALARM) == '1');
		checkBoxSpeedAlert.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_SPEED_ALERT) == '1');
		if (strFilter.length() > 8) {
			checkBoxSpeedlimit.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_SPEEDLIMIT) == '1');
			checkBoxSpeedlimitA.setChecked(strFilter.charAt(MogoRoadDataFetcher.FILTER_SPEEDLIMIT_A) == '1');
		}
		else
		{
			checkBoxSpeedlimit.setChecked(true);
			checkBoxSpeedlimitA.setChecked(true);
		}
		checkBoxPois.setChecked(withPois && strFilter.length() > MogoRoadDataFetcher.FILTER_POIS ?
				strFilter.charAt(MogoRoadDataFetcher.FILTER_POIS) == '1' : true);

		alert.setTitle(activity.getString(R.string.filter_title));
		alert.setView(factoryView);
		alert.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Written in a fixed order of 11 flags, so the FILTER_ constants used for reading
				// must name these same positions.
				String f = (checkBoxTrafic.isChecked()?"1":"0")+
						(checkBoxTravaux.isChecked()?"1":"0")+
						(checkBoxTraficA.isChecked()?"1":"0")+
						(checkBoxTravauxA.isChecked()?"1":"0")+
						(checkBoxCols.isChecked()?"1":"0")+
						(checkBoxInfo24h.isChecked()?"1":"0")+
						(checkBoxSpeedAlarm.isChecked()?"1":"0")+
						(checkBoxSpeedAlert.isChecked()?"1":"0")+
						(checkBoxSpeedlimit.isChecked()?"1":"0")+
						(checkBoxSpeedlimitA.isChecked()?"1":"0")+
						(checkBoxPois.isChecked()?"1":"0");

				SharedPreferences.Editor edit = mPrefs.edit();
				mSpeedAlarm = checkBoxSpeedAlarm.isChecked();
				mSpeedAlert =  checkBoxSpeedAlert.isChecked();				
				boolean ok = false;
				try
				{
					edit.putString("FILTERMAP",f);
					edit.putBoolean("SPEED_ALARM", mSpeedAlarm);
					edit.putBoolean("SPEED_ALERT", mSpeedAlert);
					// commit is tried first. An exception or a false result is reported to
					// analytics. An exception also leaves ok false, so apply runs as well.
					ok = edit.commit();
				}
				catch(Exception e)
				{
					Log.e("IDMOBILE", "STCore.showMapFilterDialog: Exception saving filter", e);	
					Analytics.getInstance(alert.getContext()).onError("filter_commit");
				}
				if (ok==false)
				{
					Analytics.getInstance(alert.getContext()).onError("filter_commit");
					edit.apply();
				}
				// The new settings reach the speed logic and the fetcher's filter, and then the
				// parent and the optional callback are told.
				SpeedWarningLogic.getInstance().setSpeedAlarm(mSpeedAlarm);

				if (MogoRoadDataFetcher.getInstance()!=null)
					MogoRoadDataFetcher.getInstance().setFilterDataMap();
				mParent.dataChanged();
				if (onFilterSet != null) {
					onFilterSet.run();
				}
			}
		});

		alert.show();
	}

	public boolean isSpeedAlarmSet()
	{
		return mSpeedAlarm;
	}

	public boolean isSpeedAlertSet()
	{
		return mSpeedAlert;
	}

	/**
	 * The first two consecutive errors move mRefreshSWTime back 150 s, so with the 180 s interval
	 * the next request comes after 30 s. The third resets the count, plays the connection-lost
	 * voice and shows an alert.
	 */
	@Override
	public void postProcess(final int requestCode, final Exception e, final String data, final byte[] bindata) {

		if (e!=null)
		{
			mRFDataFetchError++;

			if (mRFDataFetchError>2)
			{
				mRFDataFetchError=0;
				if (VoiceAlarm.getInstance()!=null) {
					VoiceAlarm.getInstance().playConnecLost();
				}
				showAlert(activity,activity.getResources().getString(R.string.CONNEC_ERROR_TITLE), e.getMessage());
			}
			else
			{				
				try
				{
					mRefreshSWTime = System.currentTimeMillis()-150000;//30s to retry
				}
				catch(Exception e2){}
			}
			return;
		}

		mRFDataFetchError=0;

		// An empty reply, "1" or "0" leaves the points and the stored hash unchanged.
		if (data.length()>0)
		{			
			if (data.equals("1"))
			{
				return;
			}
			else if (data.equals("0"))
			{
				return;
			}

			try
			{
				// The hash of the raw reply is kept only if the whole reply parses.
				final int hash = data.hashCode();

				Vector<StGeoPoint> vlistPoi = new Vector<StGeoPoint>();

				String spl[] = data.split("\\$");
				final int len = spl.length/9;

				int i=0;
				StGeoPoint point=null;


				for (int t=0;t<len;t++)
				{
					// Each record is nine '$'-separated fields, so len = spl.length/9 and a
					// trailing partial record is ignored; 20 pieces give 2 records with 2 left
					// over. The second direction falls back to -1 when it does not parse, and because
					// i++ runs before the parse, the later fields stay aligned.
					final int type = Integer.parseInt(spl[i++]);
					final double longitude = Double.parseDouble(spl[i++]);
					final double latitude = Double.parseDouble(spl[i++]);
					final double direc1 = Double.parseDouble(spl[i++]);
					double direc2 = -1;
					try
					{							
						direc2 = Double.parseDouble(spl[i++]);
					}
					catch(Exception e2)
					{	
					}

					final int roadSpeed = Integer.parseInt(spl[i++]);
					final int altitude = Integer.parseInt(spl[i++]);						
					final int highway = Integer.parseInt(spl[i++]);
					final int cardinal = Integer.parseInt(spl[i++]);

					point = new StGeoPoint(type,latitude,longitude,direc1,direc2,roadSpeed,altitude,highway,cardinal);						
					vlistPoi.addElement(point);
				}

				//restore announced state of speed limits which have been announced
				Vector<StGeoPoint> ovlistPoi = mSWLogic.getPoints();
				if (ovlistPoi!=null)
				{
					int lll = vlistPoi.size();
					for (int h=0;h<lll;h++)
					{
						point = vlistPoi.elementAt(h);
						for (int k=0;k<ovlistPoi.size();k++)
						{
							StGeoPoint opoint = ovlistPoi.elementAt(k);
							if (opoint.announced && point.latitude==opoint.latitude && point.longitude==opoint.longitude)
							{
								point.announced = opoint.announced;
								point.announcedTime = opoint.announcedTime;
							}
						}						
					}
				}

				if (mSWLogic!=null)
				{
					mSWLogic.setPoints(vlistPoi);						
				}

				// A parse error skips both setPoints and this line, so the next request still
				// sends the previous hash.
				m_rfHash = hash;
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
		}		
	}


	@Override
	public void notifyStatusChanged(int roadtype) {
		if (mSWLogic!=null)
			mSWLogic.setGoogleRoadType(roadtype);
	}

	@Override
	public void notifyLoadingStatus(int status) {
		
	}

	/**
	 * Re-enables alert scanning after the info screen opened by showInfoMap has been dealt with.
	 */
	public static void clearBusyFlag() {
		mBusyFlag = false;
	}
	
	public static float getBrightness() {
		return mBrightness;
	}

	public static void setBrightness(float brightness) {
		mBrightness = brightness;
	}

	/**
	 * Returns the last location the loop processed, which may be an inaccurate, non-GPS one.
	 */
	public Location getLastLocation() {
		return this.mCurloc;
	}

	public SharedPreferences getPreferences() {
		return this.mPrefs;
	}
}
