/*
 * Shows a summary of a traffic event before it is published, and publishes it after a five-second
 * countdown. Starting values come from the launching intent's extras. When an event id is present,
 * the stored event is loaded on a worker thread; it fills only fields that are still null, and
 * refreshEvent then redraws the views. onClickOnNext opens a countdown dialog; when it ends, a
 * worker posts a new event if there is no id, or reposts the existing one otherwise, and the UI
 * thread shows the outcome. The countdown timer field is shared by the dialog listeners, the timer
 * itself and onDestroy, each of which cancels or clears it.
 */
package com.ixdalio.mogoroad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.common.base.BaseActivity;
import com.ixdalio.mogoroad.customgui.SpeedView;
import com.ixdalio.mogoroad.model.Event;
import com.ixdalio.mogoroad.repository.EventRepository;

public class AnnounceSummaryActivity extends BaseActivity  {

	/**
	 * Gates only the log calls in onCreate and onClickOnNext; the other Log.d calls always run.
	 */
	private static final boolean LOG = true;

	private Integer eventType = null;
	private boolean reverse;
	private String place, place2, from, to, street, canton, highway;
	private Integer eventId, roadType, speed, highwaySectionId;
	private String highwaySectionLabel;
	private Double latitude, longitude;
	private Float driverSpeed, driverBearing;
	private String announce;
	private Boolean displayAds;
	private Boolean persistent;

	private SharedPreferences preferences;

	/**
	 * Non-null only while a publish countdown is pending; every path that ends or aborts the
	 * countdown sets it back to null.
	 */
	private CountDownTimer countDownTimer;

	/**
	 * Keeps loadEvent from starting a second worker while one is running; it is reset on the UI
	 * thread after the refresh.
	 */
	private boolean eventLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferencesUtil.getPreferences(this);
		// The AUTOLIGHT preference is read as true when it has never been stored.
		boolean keepAwake = preferences.getBoolean("AUTOLIGHT", true);
		 ScreenWake.setAlwayOn(keepAwake);
		
		Intent intent = getIntent();
		if (intent!=null && intent.getExtras()!=null) {
			// Reuses the restore logic on the intent extras, so callers must use the same keys
			// that onSaveInstanceState writes.
			onRestoreInstanceState(intent.getExtras());
		}
		if (LOG) Log.i("IDMOBILE", "AnnounceSummaryActivity.onCreate: eventId=" + eventId);
		if (eventId!=null) {
			// This starts before setupLayout, but the worker's refresh is posted to the main
			// queue, so it runs only after onCreate has set the content view.
			loadEvent();
		}
		setupLayout();			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With the helper's pause policy returning true, each resume registers location listeners
		// again and each pause removes them.
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
	}

	@Override
	public void onPause() {
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// a countdown still running posts nothing once the screen is gone
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	protected void onSaveInstanceState(Bundle outState) {
		
		// Only non-null fields are written, so a restore leaves missing ones null; reverse is
		// primitive and is always written.
		if (eventId!=null) outState.putInt("eventId", eventId);
		if (announce!=null) outState.putString("announce", announce);
		if (latitude!=null) outState.putDouble("latitude", latitude);
		if (longitude!=null) outState.putDouble("longitude", longitude);
		if (eventType!=null) outState.putInt("eventType", eventType);
		if (roadType!=null) outState.putInt("roadType", roadType);
		if (speed!=null) outState.putInt("speed", speed);
		if (place!=null) outState.putString("place", place);
		if (place2!=null) outState.putString("place2", place2);
		if (from!=null) outState.putString("from", from);
		if (to!=null) outState.putString("to", to);
		if (street!=null) outState.putString("street", street);
		if (canton!=null) outState.putString("canton", canton);
		if (highway!=null) outState.putString("highway", highway);
		if (highwaySectionId!=null) outState.putInt("highwaySectionId", highwaySectionId);
		if (highwaySectionLabel!=null) outState.putString("highwaySectionLabel", highwaySectionLabel);
		outState.putBoolean("reverse", reverse);
		if (persistent!=null) outState.putBoolean("persistent", persistent);
		
		if (driverSpeed!=null) outState.putFloat("driverSpeed", driverSpeed);
		if (driverBearing!=null) outState.putFloat("driverBearing", driverBearing);

		if (displayAds!=null) outState.putBoolean("displayAds", displayAds);
		super.onSaveInstanceState(outState);
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The key-presence checks keep an absent value null rather than turning it into the 0 or
		// false that getInt or getBoolean would return.
		if (savedInstanceState.keySet().contains("eventId")) eventId = savedInstanceState.getInt("eventId");
		if (savedInstanceState.keySet().contains("announce")) announce = savedInstanceState.getString("announce");
		if (savedInstanceState.keySet().contains("latitude")) latitude = savedInstanceState.getDouble("latitude");
		if (savedInstanceState.keySet().contains("longitude")) longitude = savedInstanceState.getDouble("longitude");
		if (savedInstanceState.keySet().contains("eventType")) eventType = savedInstanceState.getInt("eventType");
		if (savedInstanceState.keySet().contains("roadType")) roadType = savedInstanceState.getInt("roadType");
		if (savedInstanceState.keySet().contains("speed")) speed = savedInstanceState.getInt("speed");
		if (savedInstanceState.keySet().contains("place")) place = savedInstanceState.getString("place");
		if (savedInstanceState.keySet().contains("place2")) place2 = savedInstanceState.getString("place2");
		if (savedInstanceState.keySet().contains("from")) from = savedInstanceState.getString("from");
		if (savedInstanceState.keySet().contains("to")) to = savedInstanceState.getString("to");
		if (savedInstanceState.keySet().contains("street")) street = savedInstanceState.getString("street");
		if (savedInstanceState.keySet().contains("canton")) canton = savedInstanceState.getString("canton");
		if (savedInstanceState.keySet().contains("highway")) highway = savedInstanceState.getString("highway");
		if (savedInstanceState.keySet().contains("highwaySectionId")) highwaySectionId = savedInstanceState.getInt("highwaySectionId");
		if (savedInstanceState.keySet().contains("highwaySectionLabel")) highwaySectionLabel = savedInstanceState.getString("highwaySectionLabel");
		if (savedInstanceState.keySet().contains("reverse")) reverse = savedInstanceState.getBoolean("reverse");
		if (savedInstanceState.keySet().contains("persistent")) persistent = savedInstanceState.getBoolean("persistent");

		if (savedInstanceState.keySet().contains("driverSpeed")) driverSpeed = savedInstanceState.getFloat("driverSpeed");
		if (savedInstanceState.keySet().contains("driverBearing")) driverBearing = savedInstanceState.getFloat("driverBearing");

		if (savedInstanceState.keySet().contains("displayAds")) displayAds = savedInstanceState.getBoolean("displayAds");
	}
	
	private void setupLayout()  {
		ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
		this.setContentView(R.layout.activity_announce_summary);
		ViewUtil.applyWindowInsets(findViewById(R.id.root));
		// Must follow setContentView, because refreshEvent looks up views in the layout.
		refreshEvent();
	}
	
	private void refreshEvent()  {
		Log.d("IDMOBILE", "refreshEvent: eventType=" + eventType);
		int iconResId = 0;
		String label = null;
		// Speed starts visible whenever a speed exists; types 1, 0, 4, 3 and 6 hide it and types 2
		// and 5 keep it. For example, type 5 with speed 80 shows "80 km/h", while type 1 with
		// speed 80 hides it. An unknown type gets no icon and no label and keeps the default.
		boolean showSpeed = speed!=null; // in case of event without type, we always show the speed 
		if (eventType != null) {
			switch(eventType) {
			case 1:
				iconResId = R.drawable.gmap_symb_trafic;
				label = getString(R.string.traffic);
				showSpeed = false;
				break;
			case 2:
				iconResId = R.drawable.gmap_symb_speedlimit;
				label = getString(R.string.speedlimit);
				break;
			case 0:
				iconResId = R.drawable.gmap_symb_travaux;
				label = getString(R.string.works);
				showSpeed = false;
				break;
			case 4:
				iconResId = R.drawable.gmap_symb_trafic_a;
				label = getString(R.string.traffic);
				showSpeed = false;
				break;
			case 5:
				iconResId = R.drawable.gmap_symb_speedlimit_a;
				label = getString(R.string.speedlimit);
				break;
			case 3:
				iconResId = R.drawable.gmap_symb_travaux_a;
				label = getString(R.string.works);
				showSpeed = false;
				break;
			case 6:
				iconResId = R.drawable.gmap_symb_col;
				label = getString(R.string.passclosed);
				showSpeed = false;
				break;
			default:
				iconResId = 0;
				label = null;
				break;
			}
			((ImageView) findViewById(R.id.type_icon)).setImageResource(iconResId);
			((TextView) findViewById(R.id.type_label)).setText(label);
		}
		
		Log.d("IDMOBILE", "refreshEvent: roadType=" + roadType);
		// Road type 2 shows the highway icon with the highway string as its label, which may be
		// null; any other value shows the generic road label.
		if (roadType!=null) {
			iconResId = R.drawable.road;
			label = getString(R.string.road);
			if (roadType == 2) {
				iconResId = R.drawable.highway;
				label = highway;
			}
			((ImageView) findViewById(R.id.road_icon)).setImageResource(iconResId);
			((TextView) findViewById(R.id.road_label)).setText(label);
		}
		
		Log.d("IDMOBILE", "refreshEvent: speed=" + speed);
		SpeedView speedView = findViewById(R.id.speed_icon);
		TextView labelView = findViewById(R.id.speed_label);
		// showSpeed can be true only when speed is non-null, so the unboxing below is safe.
		// INVISIBLE keeps the views' space in the layout.
		if (showSpeed){
			speedView.setVisibility(View.VISIBLE);
			speedView.setSpeed(speed);
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(speed + " km/h");
		} else {
			speedView.setVisibility(View.INVISIBLE);
			labelView.setVisibility(View.INVISIBLE);
		}
		
		Log.d("IDMOBILE", "refreshEvent: announce=" + announce);
		if (announce != null) {
			((TextView) findViewById(R.id.announce)).setText(announce);
		}
		
		// Next is disabled only when there is no id and one of type, road type or latitude is
		// missing; nothing here enables it again.
		if (eventId==null && (eventType==null || roadType==null || latitude==null)) {
			findViewById(R.id.next_button).setEnabled(false);
		}
	}

	private void loadEvent() {
		Log.d("IDMOBILE", "loadEvent: eventId=" + eventId);
		if (!eventLoading) {
			eventLoading = true;
			new Thread(() -> {
				// setEvent writes the fields on the worker thread, and refreshEvent then reads
				// them on the UI thread.
				setEvent(EventRepository.getInstance(this).getEventById(eventId));
				runOnUiThread(() -> {
					refreshEvent();
					eventLoading = false;
				});
			}).start();
		}
	}

	private void setEvent(Event event) {
		Log.d("IDMOBILE", "setEvent: event=" + event);
		Log.d("IDMOBILE", "setEvent: eventId=" + eventId + " announce=" + announce + " eventType=" + eventType + " roadType=" + roadType);
		// Each field is taken from the stored event only if it is still null, so values passed in
		// the extras take precedence.
		if (eventId == null) eventId = event.getId();
		// The announcement text is fetched in the language currently held by AppLocale.
		if (announce == null) announce = event.getAnnounce(this, AppLocale.getLang());
		if (latitude == null) latitude = event.getLatitude();
		if (longitude == null) longitude = event.getLongitude();
		if (eventType == null) eventType = event.getType();
		if (roadType == null) roadType = event.getRoadType();
		if (speed == null) speed = event.getSpeed();
		if (place == null) place = event.getPlace();
		if (place2 == null) place2 = event.getPlace2();
		if (from == null) from = event.getFrom();
		if (to == null) to = event.getTo();
		if (street == null) street = event.getRoad();
		if (canton == null) canton = event.getCanton();
		if (highway == null) highway = event.getHighway();
		if (highwaySectionId == null) highwaySectionId = event.getSectionId();
		if (persistent == null) persistent = event.isPersistent();
	}

	public void onClickOnNext(View v) {
		if (LOG) Log.d("IDMOBILE", "AnnounceSummaryActivity.onClickOnNext: eventId:" + eventId + " latitude=" + latitude + " longitude=" + longitude + " eventType=" + eventType + " roadType=" + roadType + " displayAds=" + displayAds);

		String title = getString(R.string.publish_event);
		final String message = getString(R.string.SEND_TIME_MESS);
		// "$" in the template is replaced with the remaining seconds, and 5 matches the 5000 ms
		// timer created below.
		String msg = message.replace("$", "5");

		final AlertDialog alertDialog = new AlertDialog.Builder(AnnounceSummaryActivity.this)
				.setIcon(R.drawable.icondial)
				.setTitle(title)
				.setMessage(msg)
				.setNegativeButton(R.string.CANCEL, (dialog, which) -> {
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					countDownTimer = null;
					finish();
				})
				// the back key or a touch outside stops the countdown too, and the screen stays
				.setOnCancelListener(dialog -> {
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					countDownTimer = null;
				}).create();

		alertDialog.show();

		//Start the countdown
		countDownTimer = new CountDownTimer(5000, 1000) {

			public void onTick(long millisUntilFinished) {
				runOnUiThread(() -> {
					// Integer division of the remaining time: 3990 ms shows 3.
					String msg = message.replace("$", "" + (millisUntilFinished / 1000));
					alertDialog.setMessage(msg);
				});
			}

			public void onFinish() {
				try {
					// Cancelling the dialog also triggers its cancel listener, which cancels the
					// already finished timer and clears the field.
					alertDialog.cancel();
				} catch (Exception ex) {
				}
				countDownTimer = null;
				// The login is read before the worker starts and is passed on as is, null when it
				// was never stored.
				String login = preferences.getString("login", null);
				new Thread(() -> {
					String error;
					// Without an id, a new event is built from the screen's fields; with an id,
					// the existing event is reposted by id.
					if (eventId==null) {
						Event event = new Event();
						event.setLatitude(latitude);
						event.setLongitude(longitude);
						event.setType(eventType);
						event.setSpeed(speed);
						event.setPlace(place);
						event.setPlace2(place2);
						event.setRoad(street);
						event.setFrom(from);
						event.setTo(to);
						event.setCanton(canton);
						event.setHighway(highway);
						event.setSectionId(highwaySectionId);
						// A null persistent flag is sent as false.
						event.setPersistent(persistent != null && persistent);
						
						Log.d("IDMOBILE", "AnnounceSummaryActivity: event=" + event);
			
						error = EventRepository.getInstance(AnnounceSummaryActivity.this).postEvent(event, login);
					} else {
						error = EventRepository.getInstance(AnnounceSummaryActivity.this).repostEvent(eventId, login);
					}
					Log.d("IDMOBILE", "AnnounceSummaryActivity: error=" + error);
					final String fError = error;
					runOnUiThread(() -> {
						// A null error string is treated as success.
						if (fError == null) {
							showMessage("Success", getString(R.string.event_post_success), (dialog, which) -> {
								Intent intent = new Intent();
								// On success the caller receives RESULT_OK with both removeMarker
								// and dataChanged set to true.
								intent.putExtra("removeMarker",true);
								intent.putExtra("dataChanged",true);
								AnnounceSummaryActivity.this.setResult(RESULT_OK, intent);
								Log.d("IDMOBILE", "AnnounceSummaryActivity: intent=" + intent);
								finish();
							});
						} else {
							showAlertAndExit(getString(R.string.event_post_fail));
						}
					});
				}).start();
			}
		};
		countDownTimer.start();
	}

	
	public void onClickOnCancel(View v) {
		// Closes without setting a result.
		finish();
	}
	
}
