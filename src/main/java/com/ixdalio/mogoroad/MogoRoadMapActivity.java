/*
 * Shows a scrolling traffic map with a live speed readout and a road-type sign, and links STCore
 * and the shared data fetcher to these views. onCreate sets up the window, the core, the ad banner
 * and the fetcher callbacks. onStart builds the map view, the zoom and info controls and a polling
 * thread, unless it is returning from a pause. The core reports speed and GPS mode by storing them
 * in fields, and the thread moves changed values to the UI through mHandler. clean() stops the
 * thread and releases the map view and the core; VoiceAlarm is released in onDestroy only when the
 * Google map has not taken over.
 */
package com.ixdalio.mogoroad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.ixdalio.android.ad.common.BannerAdView;
import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.common.base.BaseActivity;
import com.ixdalio.mogoroad.customgui.SpeedView;
import com.ixdalio.mogoroad.gmap.GoogleMapActivity;

/**
 * Implements the core's and the fetcher's callback interfaces, so the callback methods below can
 * be called from outside the UI flow.
 */
public class MogoRoadMapActivity extends BaseActivity implements
		STCore.ISTCore, MogoRoadDataFetcher.IDataFetcherCallBack {

	/**
	 * Set to null by clean(), which is why most uses check it first.
	 */
	private STCore mSTCore;
 
	private final String TAG = "MogoRoadMapActivity";
	private int mScreenW, mScreenH;

	/**
	 * Static and only ever OR-ed towards true in initScreenSize, so once set it stays set for the
	 * process; when true, the polling thread zooms in once by itself.
	 */
	public static boolean HIGH_RES = false;
	/**
	 * Static, so it is shared across instances: onPause sets it, and the next onStart or onResume
	 * clears it and only unpauses the core.
	 */
	private static boolean mPause = false;

	private MapScrollView mMapScrollView;
	private ImageView mRoadTypeImView;
	private SpeedView mSpeedView;

	private ZoomControls mZoomControls;

	private Thread mThread;

	/**
	 * Volatile because clean() writes it on the UI thread while the polling loop reads it on its
	 * own thread.
	 */
	private volatile boolean mRunning = true;
	private boolean mGPSMode;
	/** Set when the Google map takes over: its alerts still need VoiceAlarm's players. */
	private boolean mHandedOver;

	private Handler mHandler;

	/**
	 * True after a zoom-in; a further zoom-in while true opens GoogleMapActivity instead of
	 * zooming the static map.
	 */
	boolean mZoomMode = false;
	/**
	 * Last speed text from the core; the polling thread compares it with the value it last
	 * displayed.
	 */
	private String mcurSpeed = "0";

	private PermissionManager permissionManager;

	private BannerAdView adView = null;
	/**
	 * Read from the "ads" intent extra (default true); it also locks portrait orientation and is
	 * forwarded to GoogleMapActivity and, negated, to the filter dialog.
	 */
	private boolean displayAds = true;
 
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		// Theme and locale are applied before setContentView so the layout inflates with them.
		setTheme(AppLocale.getTheme(this));
		AppLocale.setLocale(this);
		MogoRoadMapActivity.mPause = false;

		mSTCore = new STCore(this, this);
		mSTCore.initCore();

		try {
            getWindow().setFormat(PixelFormat.RGBA_8888);
        }catch(Exception e){
        }
		
		if(ScreenWake.alwayOnScreen()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } 
		
		// Build.VERSION.SDK is the version as a string, hence the parse; on ECLAIR or later the
		// map shows above the lock screen and turns the screen on.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		mHandler = new Handler();
		
		permissionManager = new PermissionManager(this);

		displayAds = getIntent().getBooleanExtra("ads", true);

		if (displayAds) {
			// Disable orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Enabled orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		// Window insets are applied to the root only after setContentView, because the root view
		// must exist first.
		ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
		setContentView(R.layout.staticmap);
		ViewUtil.applyWindowInsets(findViewById(R.id.root));

		adView = findViewById(R.id.adView);

		if(displayAds){
			adView.setVisibility(View.VISIBLE);
			AdUtil.setupBanner(this, adView, AdUtil.VIEW_MAP);
		} else {
			adView.setVisibility(View.GONE); 
		}

		mRoadTypeImView = findViewById(R.id.IMVRoadType);
		mSpeedView = findViewById(R.id.speedview);

		// Registers callbacks only if the fetcher exists; onStart finishes the activity when it
		// does not.
		if (MogoRoadDataFetcher.getInstance() != null) {
			MogoRoadDataFetcher.getInstance().setDataFetcherCallback(this, this);
		}

	}

	public void onStart() {
		super.onStart();

		if (MogoRoadDataFetcher.getInstance() == null) {
			finish();
			return;
		}

		if (SwissTrafficApplication.LOG) {
			Log.e(TAG, "on start");
		}
 
		// Returning from a pause keeps the existing views, listeners and polling thread, so only
		// the core is unpaused; without this return, a second polling thread would start.
		if (MogoRoadMapActivity.mPause == true) {
			mPause = false;
			mSTCore.setPause(false);
			if (SwissTrafficApplication.LOG) {
				Log.e(TAG, "was in pause return");
			}
			return;
		}

		// Screen size must be known before it is handed to the map view below.
		initScreenSize();

		mMapScrollView = findViewById(R.id.mapScroll);
		mMapScrollView.setSTCore(mSTCore);
		mMapScrollView.setScreenSize(mScreenW, mScreenH);

		mZoomControls = findViewById(R.id.map_ZoomControls);
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Second-tap handover: the first zoom-in zooms the static map and sets mZoomMode;
				// the next tap, once data is loaded, opens the Google map centred on the current
				// map centre.
				if (mZoomMode == true && MogoRoadDataFetcher.getInstance() != null
						&& MogoRoadDataFetcher.getInstance().isDataLoaded() == true) {

					Intent mapIntent2 = new Intent(getApplicationContext(),
							GoogleMapActivity.class);
					mapIntent2.putExtra("ads", displayAds);
					mapIntent2.putExtra("hash", "0");
					mapIntent2.putExtra("geoinit",
							mMapScrollView.getCenterViewGeoPos());
					startActivity(mapIntent2);
					// Set before clean() and finish() so onDestroy skips releasing VoiceAlarm,
					// which the Google map still uses.
					mHandedOver = true;

					clean();
					
					finish();

					return;
				}
				mMapScrollView.zoomIn();
				mZoomMode = true;
			}
		});

		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapScrollView.zoomOut();
				mZoomMode = false;
			}
		});
		
		findViewById(R.id.map_signal_info).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				signalInfoMap();
				
			}
		});
		findViewById(R.id.map_filter_info).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MogoRoadMapActivity.this);
				mSTCore.showMapFilterDialog(builder, !displayAds, null);
				
			}
		});
	 
		if (MogoRoadDataFetcher.getInstance() != null) {
			MogoRoadDataFetcher.getInstance().init(); 
		}
  

		// km and gpsMode hold the last values posted to the UI, so the loop only posts on a
		// change.
		mThread = new Thread() {
			String km = "";
			boolean gpsMode = false;
			// Limits the automatic high-resolution zoom-in to one time for each thread.
			private boolean firstTime = false;

			public void run() {
				mMapScrollView.requestFocus();
				TextView tv = findViewById(R.id.TextViewKMH);

				while (mRunning) {

					if (MogoRoadMapActivity.HIGH_RES == true
							&& mZoomMode == false && firstTime == false) {
						firstTime = true;
						Runnable runnable = new Runnable() {
							public void run() {
								mMapScrollView.zoomIn();
							}
						};

						// Posted to mHandler because view calls must run on the UI thread, not
						// this polling thread.
						mHandler.post(runnable);
						mZoomMode = true;
					}

					// Example: with speeds "50", "50", "52", only "52" causes a second post; a GPS
					// mode switch alone also reposts so the colour updates.
					if (km.equals(mcurSpeed) == false
							|| gpsMode != mGPSMode) {

						// Copied into finals so the posted runnable shows the values checked here,
						// even if the fields change before it runs.
						final boolean mode = mGPSMode;
						final String kmh = mcurSpeed;

						Runnable runnable = new Runnable() {
							public void run() {
								// The over-limit warning colour takes precedence over the GPS and
								// no-GPS colours.
								if (SpeedWarningLogic.getInstance() != null && SpeedWarningLogic.getInstance().isUpLimitedSpeed()) {
									tv.setTextColor(STCore.SPEED_COL_WARNING);
								} else {
									tv.setTextColor(mode ? STCore.SPEED_COL_GPS
											: STCore.SPEED_COL_NOGPS);
								}
								tv.setText(kmh);
								tv.invalidate();
							}
						};

						mHandler.post(runnable);

						km = mcurSpeed;
						gpsMode = mGPSMode;
					}

					try {
						// A 100 ms sleep bounds UI updates to about ten per second and lets the
						// loop see mRunning turn false shortly after clean().
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		};
		mThread.start();

		// -1 means no saved value; 0 is recorded in STCore but leaves the window default; a value
		// such as 0.6 is also applied as the window brightness.
		float brightness = PreferencesUtil.getPreferences(this).getFloat("BRIGHTNESS", -1.0f);
		if (brightness >= 0.0f) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			STCore.setBrightness(brightness);
			if (brightness > 0.0f) {
				lp.screenBrightness = brightness;
				getWindow().setAttributes(lp);
			}
		}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionManager.handlePermissionsResult(requestCode, permissions, grantResults);
	}
 

	/**
	 * Orientation is unlocked when ads are off, so the size is recomputed after each configuration
	 * change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initScreenSize();
	}

	private void initScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		mScreenW = display.getWidth();
		mScreenH = display.getHeight();

		if (SwissTrafficApplication.LOG) {
			Log.e(TAG, "screen res " + mScreenW + " " + mScreenH);
		}

		// Verify high quality image availability
		MogoRoadMapActivity.HIGH_RES |= getResources().getDisplayMetrics().heightPixels >= 800;
		MogoRoadMapActivity.HIGH_RES |= getResources().getDisplayMetrics().widthPixels >= 800;

		MapScrollView mapScroll = findViewById(R.id.mapScroll);
		// The map view is updated only when it is already present in the layout.
		if (mapScroll != null) {
			mapScroll.setScreenSize(mScreenW, mScreenH);
		}
	}

	@Override
	public void onResume() {

		if (SwissTrafficApplication.LOG) {
			Log.e(TAG, "onResume");
		}
		super.onResume();

		// Location permission is checked again on each resume, since it can be revoked while
		// paused.
		permissionManager.checkLocationPermission();

		// Also clears the pause here, which covers a pause followed directly by a resume, with no
		// stop.
		if (MogoRoadMapActivity.mPause == true) {
			mPause = false;
			if (mSTCore != null) {
				mSTCore.setPause(false);
			}
		}

		// The map view is null until onStart has completed its full setup.
		if (mMapScrollView != null) {
			mMapScrollView.setVisible(true);
			mMapScrollView.notifyNewData();
			if (mSTCore != null) {
				mMapScrollView.setMyLocationOnScreen(mSTCore.getLastLocation());
			}
		}

		if (adView != null) {
			if (SwissTrafficApplication.LOG) {
				Log.i(TAG, "onResume: resuming adView");
			}
			adView.resume();
		}

		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
	}
	 
	
	@Override
	public void onPause() {
		if (SwissTrafficApplication.LOG) {
			Log.e(TAG, "on pause");
		}
		
		if (adView != null) {
			if (SwissTrafficApplication.LOG) {
				Log.i(TAG, "onPause: pausing adView");
			}
			adView.pause();
		}

		// Set before the core is paused, so the next onStart knows to skip its setup.
		mPause = true;
		if (mSTCore != null) {
			mSTCore.setPause(true);
		}

		if (mMapScrollView != null) {
			mMapScrollView.setVisible(false);
		}
		
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
		super.onPause();
	}
 
	@Override
	public void onStop() {
		MapScrollView mapScroll = findViewById(R.id.mapScroll);
		if (mapScroll != null) {
			mapScroll.notifyMapActivityHide();
		}
		if (SwissTrafficApplication.LOG) {
			Log.e(TAG, "onStop");
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (SwissTrafficApplication.LOG) {
			Log.e(TAG, "on destroy");
		}

		if (adView != null) {
			if (SwissTrafficApplication.LOG) {
				Log.i(TAG, "onDestroy: destroying adView");
			}
			adView.destroy();
		}
		
		// Unless the Google map took over, music volume is restored and VoiceAlarm is released.
		if (!mHandedOver) {
			VoiceAlarm.getInstance().restoreMusicVolume();
			VoiceAlarm.clean();
		}
		// clean() may already have run after a handover or the back key; the null checks in it
		// keep a second run harmless.
		clean();
		
		super.onDestroy();
	}

	public void signalInfoMap() { 
		if (mSTCore != null)
			mSTCore.signalInfoMap();
	}

	/**
	 * Ends the polling loop, then releases the map view and the core; the nulled core makes later
	 * guarded calls no-ops.
	 */
	private void clean() {
		mRunning = false;

		MapScrollView mapScroll = findViewById(R.id.mapScroll);
		if (mapScroll != null) {
			mapScroll.clean();
		}

		if (mSTCore != null)
			mSTCore.clean();
		mSTCore = null;
	}
 
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Only a tracked, uncancelled back-key release triggers cleanup, before super handles the
		// back press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			clean();
		}

		return super.onKeyUp(keyCode, event);
	}
 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each opening: 3 unmutes, 4 mutes, 5 opens the summary, 6 opens
		// brightness.
		menu.removeGroup(0);
		
		if (VoiceAlarm.getInstance() == null) {
			Log.e(TAG, "MogoRoadMapActivity.onPrepareOptionsMenu: VoiceAlarm.getInstance() is null");
		} else {
				if (VoiceAlarm.getInstance().isMute()) {
					menu.add(0, 3, 0, getResources().getString(R.string.SOUND_SET_ON)).setIcon(R.drawable.btmute);
				} else {
					menu.add(0, 4, 0, getResources().getString(R.string.SOUND_SET_OFF)).setIcon(R.drawable.btsound);
				}
		}
		
			menu.add(0, 5, 0, getResources().getString(R.string.SUMMARY)).setIcon(R.drawable.btresume);
		if(STCore.getBrightness() > 0.0f){
        	// The percentage is truncated, for example 0.357 shows as 35%.
        	menu.add(0, 6, 0, getResources().getString(R.string.BRIGHTNESS) + " " + (int)(STCore.getBrightness() * 100) + "%").setIcon(R.drawable.btlumi);
        }
        else {
        	menu.add(0, 6, 0, getResources().getString(R.string.BRIGHTNESS)).setIcon(R.drawable.btlumi);
        }
		
		return true;
	}
	
	public boolean onOptionsItemSelected (MenuItem item){
		switch (item.getItemId()) {
		case 3:
			VoiceAlarm.setMute(false);
			// The confirmation appears only if the unmute actually took effect.
			if (!VoiceAlarm.getInstance().isMute()) {
				showMessage(getResources().getString(R.string.SOUND_ON));
			}
			break;
		case 4:
			VoiceAlarm.setMute(true);
			showMessage(getResources().getString(R.string.SOUND_OFF));
			break;
		case 5:
			if(mSTCore != null){
				mSTCore.showSummary();
			}
			return true;
		case 6:
			// brightness
	        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
	        builder2.setTitle(R.string.BRIGHTNESS);

	        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.layout_brightness,null);
	        // A stored brightness of 0 starts the seek bar at 0 and shows the default-light text.
	        final int pct = (int)(STCore.getBrightness() * 100.0f);
	        final TextView showText = layout.findViewById(R.id.pct);
	        if(STCore.getBrightness() > 0.0f){
	        	showText.setText(pct + "%");
	        }
	        else{
	        	showText.setText(getString(R.string.defaut_light));
	        }

	        SeekBar seekBar = layout.findViewById(R.id.seekBar);
	        seekBar.setMax(100);
	        seekBar.setProgress(pct);
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {   
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	         
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	           
	            // Progress 75 sets 0.75; progress 0 hands brightness back to the system through
	            // BRIGHTNESS_OVERRIDE_NONE.
	            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
	                WindowManager.LayoutParams lp = getWindow().getAttributes();
	                STCore.setBrightness(progress / 100.0f);
					lp.screenBrightness = STCore.getBrightness();
	                if(STCore.getBrightness() > 0.0f){
		                getWindow().setAttributes(lp);
						showText.setText(progress+"%");
	                } else {
	                	lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	                	getWindow().setAttributes(lp);
	                	showText.setText(getString(R.string.defaut_light));
	                }
	            }   
	        });

	        builder2.setView(layout);

	        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The brightness is saved only through OK; dismissing the dialog keeps the
					// current change in STCore and the window without saving it.
					SharedPreferences.Editor edit = PreferencesUtil.getPreferences(MogoRoadMapActivity.this).edit();
					edit.putFloat("BRIGHTNESS", STCore.getBrightness());
					// A failed synchronous commit is logged and reported, then retried with an
					// asynchronous apply.
					if (!edit.commit()) {
						Log.e("IDMOBILE", "MogoRoadMapActivity.onOptionsItemSelected: Error saving brightness");
						Analytics.getInstance(MogoRoadMapActivity.this).onError("brightness_commit");
						edit.apply();
					}
					if (SwissTrafficApplication.LOG) {
						Log.e(TAG, "SAVE SCREEN_BRIGHTNESS " + STCore.getBrightness());
					}
				}
				
	        	
			});

	        builder2.show();
	        
			return true;
		}
		// Unhandled item IDs return false so the framework can process them.
		return false; 
	}

	public void showSummaryActivity() {
		// Posting to mHandler runs the summary on the UI thread, whatever thread calls this.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mSTCore.showSummary();
			}

		});

	}

	/**
	 * Takes a View parameter so it can serve as a click handler.
	 */
	public void setSpeed(View v) {
		mSTCore.showSendSpeed();
	}

	@Override
	public void setNewLocation(Location loc) {
		// Updates the road-type image and the speed view from each new location.
		MapUtil.setSpeedRoadSign(loc, mRoadTypeImView, mSpeedView);
	}

	@Override
	public void dataChanged() {
		if (mMapScrollView != null) {
			mMapScrollView.notifyNewData();
		}
	}

	@Override
	public void setMyLocationOnScreen(Location myLocationOnScreen) {
		if (mMapScrollView != null) {
			mMapScrollView.setMyLocationOnScreen(myLocationOnScreen);
		}
	}

	@Override
	public void setShowToastMessage(String text) {
		showMessage(text);
	}

	@Override
	public void showAlert(String title, String text) {
		STCore.showAlert(this, title, text);
	}

	@Override
	public void showAlertAndExit(String text) {
		STCore.showAlertAndExit(this, text);
	}

	public int getScreenHeight() {
		return mScreenH;
	}

	public int getScreenWidth() {
		return mScreenW;
	}

	@Override
	public void setCurSpeed(String speed) {
		// Only stores the speed; the polling thread notices the change and displays it.
		mcurSpeed = speed;
	}

	@Override
	public void setGPSmode(boolean gpsMode) {
		// Read by the polling thread to choose the GPS or no-GPS text colour.
		mGPSMode = gpsMode;
	}
}
