/*
 * Shows a grid of speed buttons and, after one is tapped, opens a dialog with a five-second
 * countdown that the user can cancel. If the countdown runs out, a query built from the tapped
 * speed and the position fields in the launching intent's extras goes to MogoRoadSecureHttpLoader,
 * with this activity as the IHttpLoader callback. postProcess then shows an error alert, or a
 * success toast and closes the activity. The dialog listeners and the timer share mCountDownTimer,
 * where null means no countdown is running.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.customgui.SpeedView;

public class SendSpeedLimit extends Activity implements IHttpLoader {
	
	/**
	 * Assigned only after the dialog is shown, and cleared by Cancel, by cancelling the dialog,
	 * and by onFinish.
	 */
	private CountDownTimer mCountDownTimer;
	/**
	 * Speed in km/h of the last tapped button, or 0 if the id matches none; it is read only when a
	 * countdown finishes.
	 */
	private int mCurSpeed;
	private Handler mHandler;
	/**
	 * Intent extras, possibly null, in which case the finished countdown sends nothing.
	 */
	private Bundle mBundle;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mBundle = getIntent().getExtras();
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	setContentView(R.layout.speed_limit_landscape);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
        	setContentView(R.layout.speed_limit);
        }
        // Insets are applied after setContentView because the root view exists only once the
        // layout is inflated.
        ViewUtil.applyWindowInsets(findViewById(R.id.root));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
		// setContentView replaces the whole view tree, so insets are applied again afterwards.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	setContentView(R.layout.speed_limit_landscape);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        	setContentView(R.layout.speed_limit);
        }
		ViewUtil.applyWindowInsets(findViewById(R.id.root));
	}

	/**
	 * Maps the tapped view's id to a speed from 10 to 120 km/h in steps of 10, e.g. R.id.speed50
	 * gives 50.
	 */
	public void setSpeed(View view) {
		int btnId = view.getId();
		mCurSpeed = 0;
		if (btnId == R.id.speed10) {
			mCurSpeed = 10;
		}
		if (btnId == R.id.speed20) {
			mCurSpeed = 20;
		}
		if (btnId == R.id.speed30) {
			mCurSpeed = 30;
		}
		if (btnId == R.id.speed40) {
			mCurSpeed = 40;
		}
		if (btnId == R.id.speed50) {
			mCurSpeed = 50;
		}
		if (btnId == R.id.speed60) {
			mCurSpeed = 60;
		}
		if (btnId == R.id.speed70) {
			mCurSpeed = 70;
		}
		if (btnId == R.id.speed80) {
			mCurSpeed = 80;
		}
		if (btnId == R.id.speed90) {
			mCurSpeed = 90;
		}
		if (btnId == R.id.speed100) {
			mCurSpeed = 100;
		}
		if (btnId == R.id.speed110) {
			mCurSpeed = 110;
		}
		if (btnId == R.id.speed120) {
			mCurSpeed = 120;
		}
		// Views other than SpeedView fail the cast; the exception is swallowed so the dialog still
		// opens.
		try {
			((SpeedView)view).notifyClicked();
		} catch (Exception e) {
		}
		
		final String message = getString(R.string.SEND_TIME_MESS);
		// The first display shows 5 in place of "$", matching the 5000 ms countdown before its
		// first tick arrives.
		String mess = message.replace("$", "5");
		
		mCountDownTimer = null;
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.icondial)
		.setTitle(mCurSpeed+" km/h")
		.setMessage(mess)
		.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(null != mCountDownTimer) {
					mCountDownTimer.cancel();
				}
				mCountDownTimer = null;
			}
		})
		// the back key or a touch outside stops the countdown like Cancel
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(null != mCountDownTimer) {
					mCountDownTimer.cancel();
				}
				mCountDownTimer = null;
			}
		})
		.create();
		
		alertDialog.show();

		// Runs 5000 ms with a tick every 1000 ms; integer division of the remaining time gives the
		// shown seconds, e.g. 3998 ms shows 3.
		mCountDownTimer = new CountDownTimer(5000, 1000) {
			@Override
			public void onTick(final long millisUntilFinished) {
				// mHandler was created in onCreate on the main thread, so the dialog text is
				// changed on that thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String mess = message.replace("$", ""+millisUntilFinished/1000);
						alertDialog.setMessage("sec"+millisUntilFinished/1000);
						alertDialog.setMessage(mess);
					}
				});
			}

			@Override
			public void onFinish() {
				// Any exception while closing the dialog is ignored so the send below still
				// happens.
				try {
					alertDialog.cancel();
				} catch (Exception e2) {
				}
				mCountDownTimer = null;
				
				if (null != mBundle) {
					// Missing coordinates, direction or altitude default to 0.
					double lat = mBundle.getDouble("lat", 0);
					double lon = mBundle.getDouble("lon", 0);
					double alt = mBundle.getDouble("alt", 0);
					double dir = mBundle.getDouble("dir", 0);
					long tfi = mBundle.getLong("tfi", 0);
					// The "time" extra is used when "tfi" is missing or 0.
					if (tfi == 0) {
						tfi = mBundle.getLong("time", 0);
					}
					int sco = mBundle.getInt("sco", 0);

					// The query joins the common parameters from MogoRoadDataFetcher with
					// position, the tapped speed, the speed announcement type, tfi and sco.
					new MogoRoadSecureHttpLoader(
		        			SendSpeedLimit.this, 
		        			1, 
		        			"https://server.roadinfo.example/n/", 
		        			"cmd=5&" +
		        			MogoRoadDataFetcher.commonUrl + 
		        			"&lat=" + lat +
		        			"&lon=" + lon +
		        			"&dir=" + dir +
		        			"&alt=" + alt +
		        			"&spe=" + mCurSpeed+
		        			"&t=" + NotifyInfoActivity.ANNOUNCE_TYPE_SPEED +
		        			"&tfi="+tfi+
		        			"&sco="+sco, SendSpeedLimit.this
		        	);
				}
			}
		};
		mCountDownTimer.start();
	}
	

	@Override
	public void postProcess(final int requestCode, final Exception e, final String response, final byte[] data) {
		// On a loader exception only its message is shown and the response is not read.
		if ( e != null ) {
			STCore.showAlert(this, 
				getResources().getString(R.string.ERROR), 
				e.getMessage());
				return;
		}
		// Any response without "NOPERM" counts as success, an empty one included; the toast and
		// finish run through mHandler on the main thread.
		if (response.indexOf("NOPERM") == -1) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
			    	Toast.makeText(SendSpeedLimit.this,
			    			getResources().getString(R.string.SND_GPSINFO_SUCCESS),
			    			Toast.LENGTH_LONG).show();
			    	finish();
				}
			});
		} else {
			// On "NOPERM" the activity stays open.
			STCore.showAlert(
					this, 
					getResources().getString(R.string.ERROR), 
					getResources().getString(R.string.SND_GPSINFO_RIGHTS) 
					);
		}
	}

	/**
	 * Loading status updates are ignored.
	 */
	@Override
	public void notifyLoadingStatus(int id) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume and pause is reported to the application's background service helper.
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
	}
	
	@Override
	protected void onPause() {
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
		super.onPause();
	}

}
