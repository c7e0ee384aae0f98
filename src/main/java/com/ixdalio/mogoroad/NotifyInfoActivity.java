/*
 * Lets the user report traffic, road works, a speed limit or a deletion at the position passed in
 * the launching intent. onCreate copies the position extras into fields, builds mLocParam from
 * them, wires the four report buttons and starts loading the current user on a background thread.
 * sendInfo either shows a five-second countdown dialog and then posts the report through
 * MogoRoadSecureHttpLoader, whose result comes back to postProcess, or opens AnnounceMainActivity
 * with the position. The speed button instead forwards the position to SendSpeedLimit, and the
 * call and events buttons are handled by onClickOnCall, onRequestPermissionsResult and
 * onClickOnEvents.
 */
package com.ixdalio.mogoroad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.common.base.BaseActivity;
import com.ixdalio.mogoroad.model.User;
import com.ixdalio.mogoroad.repository.UserRepository;

/**
 * Lets the user report an info at the current position
 */

public class NotifyInfoActivity extends BaseActivity implements IHttpLoader {

	/**
	 * Sent to the server as the t parameter; sendInfo maps traffic, works and speed to eventType
	 * 1, 0 and 2 for AnnounceMainActivity, and deletions always take the countdown path.
	 */
	public static final int ANNOUNCE_TYPE_TRAFFIC= 1;
	public static final int ANNOUNCE_TYPE_WORKS= 2;
	public static final int ANNOUNCE_TYPE_SPEED= 3;
	public static final int ANNOUNCE_TYPE_DELETE= 4;
	
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

		AppLocale.setLocale(this);
		ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
		
        setContentView(R.layout.notifyinfo);
		ViewUtil.applyWindowInsets(findViewById(R.id.root));

		// Keep the screen on if the always on preference is set
		if(ScreenWake.alwayOnScreen())	{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Build.VERSION.SDK is a numeric string such as "5"; from Eclair on, the window may show
		// over the lock screen and dismiss a non-secure keyguard.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)	{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		Bundle extras = getIntent().getExtras ();
		// A missing "not" extra counts as false, which disables all four report buttons further
		// down.
		boolean notifyAllowed= extras.getBoolean("not", false);
		// Boxed so that a value missing from the extras stays null rather than 0.
		Double longi = null, lati = null;

		if(extras.containsKey("lon"))
			longi = extras.getDouble("lon");
		
		if(extras.containsKey("lat"))
			lati = extras.getDouble("lat");
		
        if(extras.containsKey("dir"))
        	dir = extras.getDouble("dir");
        
        if(extras.containsKey("alt"))
        	altitude = extras.getDouble("alt");
        
        if(extras.containsKey("spe"))
        	speed = extras.getDouble("spe");
        
        if(extras.containsKey("tfi"))
        	timeFix = extras.getLong("tfi");
        
        // Without this extra eventId keeps its default 0, which means no event.
        if(extras.containsKey("eventId")) {
        	eventId = extras.getInt("eventId");
        }
		
	    longitude = longi;
	    latitude = lati;

	    // Null values are appended as the text "null", except the fix time, which becomes empty;
	    // for lat 46.5, lon 6.6 and nothing else the result is
	    // "&lat=46.5&lon=6.6&dir=null&alt=null&spe=null&tfi=".
	    StringBuilder sb = new StringBuilder("&lat=").append(lati)
				.append("&lon=").append(longi)
				.append("&dir=").append(dir)
				.append("&alt=").append(altitude)
				.append("&spe=").append(speed)
				.append("&tfi=").append(timeFix == null ? "" : timeFix);
	    mLocParam = sb.toString();

		((Button)findViewById(R.id.bt_notify_trafic)).setText(getResources().getString(R.string.TRAFIC));
		((Button)findViewById(R.id.bt_notify_travaux)).setText(getResources().getString(R.string.TRAVAUX));
		((Button)findViewById(R.id.bt_notify_del)).setText(getResources().getString(R.string.CALL_DELETE_ONLY));
		((Button)findViewById(R.id.bt_notify_speed)).setText(getResources().getString(R.string.LIMIT_SPEED));
		
		findViewById(R.id.bt_notify_trafic).setOnClickListener(new OnClickListener()	{

			public void onClick(View view) {
				sendInfo(getResources().getString(R.string.TRAFIC), ANNOUNCE_TYPE_TRAFFIC);
			}});
		findViewById(R.id.bt_notify_travaux).setOnClickListener(new OnClickListener()	{

			public void onClick(View view) {
				sendInfo(getResources().getString(R.string.TRAVAUX), ANNOUNCE_TYPE_WORKS);
			}});
		findViewById(R.id.bt_notify_speed).setOnClickListener(new OnClickListener()	{

			public void onClick(View view) {
				startSpeedsActivity();
			}});
		findViewById(R.id.bt_notify_del).setOnClickListener(new OnClickListener()	{

			public void onClick(View view) {
				sendInfo(getResources().getString(R.string.CALL_DELETE_ONLY), ANNOUNCE_TYPE_DELETE, eventId);
			}});
		
		// show events button when no event is given and the position is known
		if (eventId == 0 && latitude != null && longitude != null) {
			findViewById(R.id.events_button).setVisibility(View.VISIBLE);
		}

		if(!notifyAllowed)	{
			findViewById(R.id.bt_notify_speed).setEnabled(false);
			findViewById(R.id.bt_notify_travaux).setEnabled(false);
			findViewById(R.id.bt_notify_trafic).setEnabled(false);
			findViewById(R.id.bt_notify_del).setEnabled(false);
			findViewById(R.id.tv_notify_info).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_notify_info)).setText(getString(R.string.CALL_INFO_NOT_POSSIBLE));
		}
		// Only a positive value overrides the window brightness; otherwise the system setting
		// stays in effect.
		if (STCore.getBrightness() > 0)	{
			final WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.screenBrightness = STCore.getBrightness();
			getWindow().setAttributes(attrs);
		}
		
		// user is null on a new activity, so the load starts here and may still be running when a
		// button is pressed.
		if (user == null) {
			loadUser();
		}
    }

	/**
	 * Position, altitude and direction are sent as 0 when unknown, as the speed limit sender
	 * reads a missing one. The fix time is added only when it is known.
	 */
	private void startSpeedsActivity() {
	    // Open the speed limit sender
		Intent speedIntent = new Intent(getApplicationContext(), SendSpeedLimit.class );
	    Bundle bun = new Bundle();
		bun.putDouble("lat", latitude == null ? 0 : latitude);
	    bun.putDouble("lon", longitude == null ? 0 : longitude);
        bun.putDouble("alt", altitude == null ? 0 : altitude);
        bun.putDouble("dir", dir == null ? 0 : dir);
        if(timeFix != null)
        	bun.putLong("tfi", timeFix);
        bun.putInt("sco", 0);
        speedIntent.putExtras(bun);
        startActivity(speedIntent);
        // The report screen closes, so Back from the speed sender does not return here.
        finish();
        
	}
	
	
	private void sendInfo(final String title, final int type) {
		// Passing no event id means the request body gets no event parameter.
		sendInfo(title, type, null);
	}
	
	private void sendInfo(final String title, final int type, final Integer eventId)	{
		final String message= getString(R.string.SEND_TIME_MESS);

		// "$" in the message is the seconds placeholder; it starts at 5 to match the 5000 ms timer
		// below.
		final String messageText = message.replace("$", "5");

		// Until loadUser has set user, the user counts as not allowed to create events.
		Log.d("IDMOBILE", "NotifyInfoActivity.sendInfo: user:"+user);
		// Deletions take this path for every user, so they are always sent straight to the server
		// after the countdown.
		if (type == ANNOUNCE_TYPE_DELETE || user == null || !user.isEventCreateAllowed()) {
			// Confirmation dialog with a countdown, the info is sent when it ends
			final AlertDialog alertDialog= new AlertDialog.Builder(this).	
				setIcon(R.drawable.icondial).
		           	setTitle(title).
		           	setMessage(messageText).
		           	setNegativeButton(R.string.CANCEL,  new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
			  				// Stopping the timer before onFinish means nothing is sent.
			  				if (mCountDownTimer != null) {
			  					mCountDownTimer.cancel();
			  				}
			  				mCountDownTimer= null;
						}
		           	}).
		           	// the back key or a touch outside stops the countdown like Cancel
		           	setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
			  				if (mCountDownTimer != null) {
			  					mCountDownTimer.cancel();
			  				}
			  				mCountDownTimer= null;
						}
		           	}).
		           	create();
			alertDialog.show();
		
			//Launch timer
			mCountDownTimer= new CountDownTimer(5000L, 1000L) {
				
				@Override
				public void onTick(final long millisUntilFinished) 	{
					// The dialog text is changed through mHandler; when it is null the message
					// keeps its previous text.
					if(mHandler != null)	{
						mHandler.post(new Runnable() {
							
							@Override
							public void run()	{
								// Integer division shows whole seconds left, e.g. 3987 ms gives 3.
								final String messageText = message.replace("$", "" + millisUntilFinished / 1000);
    			      			alertDialog.setMessage(messageText);
							}
						});
					}
				}
				
				public void onFinish() {
					try	{
						// Dialog.cancel also fires the OnCancelListener above, which cancels this
						// timer and clears the field; any exception from the cancel is ignored so
						// the report is still sent.
						alertDialog.cancel();
					} catch(Exception e)	{
						// Ignore
					}
  					mCountDownTimer= null;
  					String eventParam= "";
  					// Only a positive id is sent: eventId 42 adds "&event=42", while null or 0
  					// adds nothing.
  					if (eventId != null && eventId.intValue() > 0) {
  						eventParam= "&event="+eventId;
  					}
  	    			// Request id 1; with type 4 and event 42 the body is "cmd=5&" + commonUrl +
  	    			// "&t=4" + mLocParam + "&event=42". The loader appends the free and os
  	    			// parameters, starts at once and later calls postProcess on its own thread.
  	    			new MogoRoadSecureHttpLoader(NotifyInfoActivity.this, 1, "https://pros.roadinfo.example/n/",
  	    					"cmd=5&" 
  	    			               + MogoRoadDataFetcher.commonUrl
  	    			               + "&t=" + type 
  	    			               + mLocParam
  	    			               + eventParam,
  	    			               NotifyInfoActivity.this);
				}
			};
			mCountDownTimer.start();
		} else {
			// Any other type leaves eventType null, so no eventType extra is added.
			Integer eventType= null;
			switch(type) {
			case ANNOUNCE_TYPE_TRAFFIC:
				eventType= 1;
				break;
			case ANNOUNCE_TYPE_WORKS:
				eventType= 0;
				break;
			case ANNOUNCE_TYPE_SPEED:
				eventType= 2;
				break;
			}
			Intent intent= new Intent(this, AnnounceMainActivity.class);
			if (eventType != null) {
				intent.putExtra("eventType", (int)eventType);
			}
			intent.putExtra("roadType", -1);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("driverBearing", dir);
			intent.putExtra("driverSpeed", speed);
			intent.putExtra("altitude", altitude);
			intent.putExtra("time", timeFix);
			startActivity(intent);
			// The activity closes after handing the report to AnnounceMainActivity.
			finish();
		}
	}
	
	
	
    /**
     * Loading status from the loader is ignored here; only postProcess acts on the result.
     */
    public void notifyLoadingStatus(int status) {}

    //A countdown timer before sending
    private CountDownTimer mCountDownTimer;

    /**
     * Empty until onCreate builds it from the extras; sendInfo appends it to every request body.
     */
    private String mLocParam = "";
	private Double dir;
	private Double altitude;
	private Double speed;
	private Long timeFix;
	private Double longitude;
	private Double latitude;
	
	/**
	 * Taken from the application object when the activity is constructed.
	 */
	private BackgroundServiceHelper backgroundServiceHelper = SwissTrafficApplication.getInstance().getBackgroundServiceHelper();

	@Override
	public void onResume() {
		super.onResume();
		backgroundServiceHelper.onActivityResumed(this);
	}
	
	@Override
	protected void onPause() {
		// The helper is told before super.onPause, the reverse of onResume, where it is told after
		// super.
		backgroundServiceHelper.onActivityPaused(this);
		super.onPause();
	}
	
	/**
	 * 0 when no event was passed; a positive id is sent with deletions and to
	 * AnnounceMainActivity.
	 */
	private int eventId;

	/**
	 * Manage Permission
	 */
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// request code of the call permission
		if(requestCode == PermissionManager.PERMISSION_REQUEST_CALL_PHONE) {
			String phoneNumber= getResources().getString(R.string.INFO_ROUTE_NO);
			// If permission is granted the number is called directly. If it is refused the dialer
			// is opened. A toast is shown when no app can call or dial.
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
				try {
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber));
					startActivity(callIntent);
					Analytics.getInstance(this).onEvent("call-calling");
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.no_telephony, Toast.LENGTH_LONG).show();
					Analytics.getInstance(this).onEvent("call-unavailable");
				}
			} else{
				try {
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNumber));
					startActivity(callIntent);
					Analytics.getInstance(this).onEvent("call-dialing");
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.no_telephony, Toast.LENGTH_LONG).show();
					Analytics.getInstance(this).onEvent("call-unavailable");
				}
			}

		}
		// After the call handling, the result is still forwarded to the base class.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	/**
	 * Callback when finishing the HTTP request
	 */
	public void postProcess(int reqId, Exception e, String str, byte[] bytes) 
	{
		// Called from the loader thread after STATUS_ENDLOADING; a failed request shows the
		// exception message and leaves the activity open.
		if(e != null)
		{
			showAlert(getResources().getString(R.string.ERROR), e.getMessage());
			return;
		}
		// The loader passes a non-null string; any occurrence of NOPERM means the user lacks the
		// right to send, and any other reply counts as success and closes the screen.
		if(str.indexOf("NOPERM") != -1)
			showAlert(getResources().getString(R.string.ERROR), getResources().getString(R.string.SND_GPSINFO_RIGHTS));
		else {
			showMessage(getResources().getString(R.string.SND_GPSINFO_SUCCESS));
			this.finish();
		}
	}

	
	/**
	 * Keeps a second load thread from starting while one is running; the load thread resets it
	 * when it ends.
	 */
	private boolean userLoading;
	/**
	 * volatile so the click handlers on the UI thread see the user written by the load thread.
	 */
	private volatile User user;
	
	private void loadUser() {
		if (!userLoading) {
			userLoading= true;
			Thread thread= new Thread(new Runnable() {
				
				@Override
				public void run() {
					SharedPreferences settings = PreferencesUtil.getPreferences(NotifyInfoActivity.this);
					String login = settings.getString("login", null);
					// A missing login is passed on as null.
					user= UserRepository.getInstance().getUser(login);
					userLoading= false;
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Callback when the user clicks on call button
	 */
	public void onClickOnCall(View view) {
		// Uses the same request code that onRequestPermissionsResult checks for the call
		// permission.
		Util.callIR(this, PermissionManager.PERMISSION_REQUEST_CALL_PHONE);
	}
	
	public void onClickOnEvents(View view) {
		// Unlike sendInfo, this sets no eventType or roadType, and the event id is added only when
		// positive.
		Intent intent= new Intent(this, AnnounceMainActivity.class);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("driverBearing", dir);
		intent.putExtra("altitude", altitude);
		intent.putExtra("driverSpeed", speed);
		intent.putExtra("time", timeFix);
		if (eventId > 0) {
			intent.putExtra("eventId", eventId);
		}
		startActivity(intent);
		finish();
	}
	
}
