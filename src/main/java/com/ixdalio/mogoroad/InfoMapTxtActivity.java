/*
 * Shows one traffic event, or several events separated by blank lines, as a full-screen text card
 * that can appear over the lock screen. onCreate reads the intent extras, fills the title, text
 * and icon, and wires the font size, share, voice replay and report buttons. It then starts
 * loadUser, which chains to loadVotes and refreshVotes to fill the rating row on the main thread.
 * From onStart a Handler posts mFinisher, so the card closes after 60 seconds unless a button
 * press set mSkipExit or onStop set mForceExit. With the ALERT extra the activity registers as the
 * voice notifier and finishes when playback ends.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.social.Sharer;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.common.base.BaseActivity;
import com.ixdalio.mogoroad.model.Event;
import com.ixdalio.mogoroad.model.User;
import com.ixdalio.mogoroad.repository.EventRepository;
import com.ixdalio.mogoroad.repository.UserRepository;

/**
 * Implements the voice alarm notifier so VoiceAlarm can report playback start and end back to this
 * screen. Static fields keep bitmaps, preferences and the pause flag across instances in the
 * process.
 */
public class InfoMapTxtActivity extends BaseActivity implements VoiceAlarm.IVoiceAlarmPlayingNotifier {

    /**
     * Delay before mFinisher runs. It is posted from onStart each time the activity starts, except
     * when it comes back from a pause.
     */
    private static final long DELAY = 60000; // 60s
    /**
     * Gates every Log call in this class; while it is true, all the debug and error lines are
     * printed.
     */
    private static final boolean LOG = true;

    final int MENU_VOCAL_ON = 3;
    final int MENU_VOCAL_OFF = 4;
    final int MENU_VOLUME_UP = 5;
    final int MENU_VOLUME_DOWN = 6;
    final int MENU_LOAD_VOCAL = 7;

    /**
     * Receives touch events forwarded from the text and the scroll view; MyGestureListener acts
     * only on double taps.
     */
    private GestureDetector mGestureDetector;
    /**
     * Event type from the type extra. It is used as the icon index for a single event and passed
     * to VoiceAlarm when audio plays.
     */
    private int mType;
    /**
     * Single event id as a string. It is parsed to int for the share URL and the vote lookups, so
     * it must hold a number.
     */
    private String mEveid;
    /**
     * Comma-separated event ids, in the same order as the blank-line separated blocks of the text;
     * used when sharing from a group.
     */
    private String mEveids;

    /**
     * Text handed to the share dialog; rebuilt for the chosen item when several events are shown.
     */
    private String mTxtShare;
    private String mTitleShare;

    /**
     * Play and stop images for the replay button. They are static and decoded once together with
     * the icons, so later instances reuse them.
     */
    private static Bitmap mImgPlay;
    private static Bitmap mImgStopPlay;
    private ImageButton mButtonPlay;
    private VoiceAlarm mVoiceAlarm;
    /**
     * Title icons shared by all instances. Indexes 0 to 6 are single-event icons picked by mType;
     * 7 to 26 are group icons for 2 to 20 events and for more than 20.
     */
    private static Bitmap mBitmapIcons[];
    private boolean mMustPlayAudio; // Tells if the activity must exit after the vocal message is finished
    /**
     * Static, so it outlives the instance. onPause sets it when the activity is not finishing, and
     * the next onStart consumes it so the finisher is not scheduled again.
     */
    private static boolean mPause;
    /**
     * Set by the share, replay, report, vote and delete handlers; once true it stays true for this
     * instance.
     */
    private boolean mSkipExit; // Tells if we should skip the automatic exit
    /**
     * True when the text splits into more than one blank-line separated block. It switches the
     * icon choice and the share flow, and hides the rating row.
     */
    private boolean isMultiple;

    /**
     * Assigned only in the same one-time block as the icons, so it stays null until the first
     * instance in the process has run that block.
     */
    private static SharedPreferences mPrefs;

    private PermissionManager permissionManager;

    /**
     * Guards loadVotes and the vote and delete clicks so that only one repository request runs at
     * a time. It is set on the main thread and cleared on the worker thread.
     */
    private boolean votesLoading;
    private boolean userLoading;
    /**
     * Event fetched by loadVotes or returned by a vote or delete call. It is null until then, or
     * when the fetch fails, which keeps the rating row hidden.
     */
    private Event event;
    private String login;
    /**
     * The current user's vote on the event: 1 for up, -1 for down, 0 or null for none.
     */
    private Integer voted;
    /**
     * Whether the current user has marked the event for deletion; null until an event is loaded.
     */
    private Boolean deleted;
    private User user;
    /**
     * True when no user could be loaded or the user may not delete events; refreshVotes then hides
     * the delete control.
     */
    private boolean hideDelete;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	AppLocale.setLocale(this);
    	ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.txt_info_map);
        ViewUtil.applyWindowInsets(findViewById(R.id.TINFO_LinearLayout00));
        // When ScreenWake.alwayOnScreen() returns true, the screen stays on while this window is
        // visible.
        if (ScreenWake.alwayOnScreen()) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Together with the next flag, this lets the card show over the lock screen and dismiss a
        // non-secure keyguard, so an alert can be read without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Get Gesture
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        mVoiceAlarm = VoiceAlarm.getInstance();
        permissionManager = new PermissionManager(this);
        // Reset on each creation. mPause is static, so a value left by an earlier instance would
        // otherwise make onStart skip scheduling the finisher.
        mPause = false;

        // Bitmaps are decoded only once per process; the array, the preferences and the play
        // images stay in static fields for later instances.
        if (mBitmapIcons == null) {
            // Load bitmaps
            mBitmapIcons = new Bitmap[27];
            mBitmapIcons[0] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_travaux_title);
            mBitmapIcons[1] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_trafic_title);
            mBitmapIcons[2] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_speed_title);
            mBitmapIcons[3] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_travaux_a_title);
            mBitmapIcons[4] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_trafic_a_title);
            mBitmapIcons[5] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_speed_a_title);
            mBitmapIcons[6] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_col_title);
            mBitmapIcons[7] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_2);
            mBitmapIcons[8] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_3);
            mBitmapIcons[9] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_4);
            mBitmapIcons[10] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_5);
            mBitmapIcons[11] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_6);
            mBitmapIcons[12] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_7);
            mBitmapIcons[13] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_8);
            mBitmapIcons[14] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_9);
            mBitmapIcons[15] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_10);
            mBitmapIcons[16] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_11);
            mBitmapIcons[17] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_12);
            mBitmapIcons[18] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_13);
            mBitmapIcons[19] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_14);
            mBitmapIcons[20] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_15);
            mBitmapIcons[21] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_16);
            mBitmapIcons[22] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_17);
            mBitmapIcons[23] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_18);
            mBitmapIcons[24] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_19);
            mBitmapIcons[25] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_20);
            mBitmapIcons[26] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.symb_multi_plus20);

            mPrefs = PreferencesUtil.getPreferences(getApplicationContext());
            mImgPlay = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.btreplay);
            mImgStopPlay = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.btstopsnd);
        }

        // Any exception in this block sets mFatalError, and onStart then finishes the activity.
        // Examples are a non-numeric type or eveid extra, or a missing txt extra, which makes
        // txt.trim() throw.
        try {

            // The extras are read as CharSequence and cast to String, so callers must supply them
            // as strings; parseInt throws when type is missing or not numeric.
            mType = Integer.parseInt((String) getIntent().getCharSequenceExtra("type"));
            mEveid = (String) getIntent().getCharSequenceExtra("eveid");
            mEveids = (String) getIntent().getCharSequenceExtra("eveids");
            if (LOG) Log.e("IDMOBILE", "InfoMapTxtActivity type=" + mType + " mEveid=" + mEveid);
            String title = (String) getIntent().getCharSequenceExtra("title");
            String txt = (String) getIntent().getCharSequenceExtra("txt");
            String hash = (String) getIntent().getCharSequenceExtra("hash");
            String init = (String) getIntent().getCharSequenceExtra("init");

            if( txt != null ) {
                TextView tview = findViewById(R.id.info_map_txt);
                if (tview != null) {
                    tview.setText(txt);
                    // The font size is kept as a string preference in sp, default 20, shared with
                    // changeFontSize.
                    tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(mPrefs.getString("FONT_SIZE", "20")));
                    // Returning true consumes the touch. Every event is still fed to the gesture
                    // detector so that it can recognise a double tap.
                    tview.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View arg0, MotionEvent event) {
                            mGestureDetector.onTouchEvent(event);

                            return true;
                        }
                    });
                }
            }

            View view = findViewById(R.id.TINFO_LinearLayoutScrollView);
            // The same forwarding on the surrounding scroll area, so a double tap anywhere on the
            // card closes it.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent event) {
                    mGestureDetector.onTouchEvent(event);

                    return true;
                }
            });

            final ImageButton buttonFontBig = findViewById(R.id.bt_font_big);
            buttonFontBig.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    buttonFontBig.startAnimation(AnimationUtils.loadAnimation(InfoMapTxtActivity.this.getApplicationContext(), R.anim.fade_button));
                    changeFontSize(true);
                }
            });
            final ImageButton buttonFontSmall = findViewById(R.id.bt_font_small);
            buttonFontSmall.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    buttonFontSmall.startAnimation(AnimationUtils.loadAnimation(InfoMapTxtActivity.this.getApplicationContext(), R.anim.fade_button));
                    changeFontSize(false);
                }
            });
            mTxtShare = txt.trim();
            mTitleShare = "Swiss Traffic Info";
            // Blocks separated by a blank line are separate events. For example, "A\nB\n\nC" gives
            // two items, so isMultiple is true.
            final String[] items = txt.split("\n\n");
            isMultiple = items.length > 1;

            if (title != null) {
                TextView tview = findViewById(R.id.info_map_title);
                if (tview != null) {
                    tview.setText(title);
                }
            }

            ImageView iview = findViewById(R.id.info_map_ico);
            if (isMultiple) {
                int idx = items.length;
                // Icon index: a count of 2 maps to mBitmapIcons[7] and 20 to [25]; any count above
                // 20 is capped at 21, which selects [26].
                idx = ( idx > 20 )?21:idx;// Max 21 icons
                iview.setImageBitmap(mBitmapIcons[idx + 5]);
            } else {
                // For a single event the type is used directly as the index, so it must fall
                // within the array.
                iview.setImageBitmap(mBitmapIcons[mType]);
            }
            // Share with Facebook
            if( !isMultiple ) {
                mTxtShare = mTxtShare.replaceAll("\n"," ");
                mTxtShare = mTxtShare.trim() + " " + getEventUrl(Integer.parseInt(mEveid));
            }
            final ImageButton buttonshare = findViewById(R.id.bt_share);
            buttonshare.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Records user interaction so the delayed finisher leaves the screen open.
                    mSkipExit = true;
                    buttonshare.startAnimation(AnimationUtils.loadAnimation(InfoMapTxtActivity.this.getApplicationContext(), R.anim.fade_button));
                    // With several events the user picks one; the chosen index selects both the
                    // text block and the matching id from mEveids.
                    if( isMultiple ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(InfoMapTxtActivity.this);
                        builder.setTitle(R.string.SHARE_CHOOSE_EVENT);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(
                                DialogInterface dialog,
                                int item
                            ) {
                                // Example: with txt "A\n\nB" and eveids "12,34", picking the
                                // second item shares "B" with the URL for 34.
                                mTxtShare = items[item].replaceAll("\n"," ");
                                mTxtShare = mTxtShare.trim() + " " + getEventUrl(Integer.parseInt(mEveids.split(",")[item]));
                                shareEvent(Integer.parseInt(mEveids.split(",")[item]), mTitleShare, mTxtShare);
                            }
                        });
                        builder.create().show();
                    } else {
                        shareEvent(Integer.parseInt(mEveid), mTitleShare, mTxtShare);
                    }
                }
            });

            mButtonPlay = findViewById(R.id.bt_replay);
            mButtonPlay.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mSkipExit = true;
                    mButtonPlay.startAnimation(AnimationUtils.loadAnimation(InfoMapTxtActivity.this.getApplicationContext(), R.anim.fade_button));
                    // Works as a toggle: it stops current playback, or else plays this event's
                    // message. When the phone is muted only a notice is shown; when the VOCAL
                    // preference (default true) is off, nothing happens at all.
                    if (mVoiceAlarm.isVoicePlaying()) {
                        mVoiceAlarm.stopVoice();
                    } else {
                        if (mVoiceAlarm.isPhoneMuteMode()) {
                            showMessage(InfoMapTxtActivity.this.getResources().getString(R.string.PHONE_IS_MUTE));
                            return;
                        }
                        if (!mPrefs.getBoolean("VOCAL", true)) return;
                        // Passes this activity to VoiceAlarm; the activity implements the notifier
                        // interface through which notifyPlaying and notifyPlayEnd are reached.
                        mVoiceAlarm.playVoice(mType, mEveid, InfoMapTxtActivity.this);
                        showMessage(InfoMapTxtActivity.this.getResources().getString(R.string.WAIT));
                    }
                }
            });

            // Report traffic signal
            boolean traffic_signal = getIntent().getBooleanExtra("not", false);
            double lon = getIntent().getDoubleExtra("lon", 0);
            double lat = getIntent().getDoubleExtra("lat", 0);
            double bea = getIntent().getDoubleExtra("dir", 0);
            double alt = getIntent().getDoubleExtra("alt", 0);
            double spe = getIntent().getDoubleExtra("spe", 0);
            long tfi = getIntent().getLongExtra("tfi", 0);
            // Show report traffic button
            final ImageButton buttonsnd = findViewById(R.id.bt_signal);
            buttonsnd.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mSkipExit = true;
                    buttonsnd.startAnimation(AnimationUtils.loadAnimation(InfoMapTxtActivity.this.getApplicationContext(), R.anim.fade_button));
                    Util.callIR(InfoMapTxtActivity.this, PermissionManager.PERMISSION_REQUEST_CALL_PHONE);
                }
            });

        } catch (Exception e) {
            // onCreate carries on after this, so the brightness and the ALERT flag are still read.
            // The activity is then finished in onStart before any timer or audio work.
            mFatalError = true;
            // Will be managed by onStart
        }

        // A positive stored brightness overrides the window brightness; zero or less keeps the
        // system value.
        if (STCore.getBrightness() > 0) {
            WindowManager.LayoutParams awp = getWindow().getAttributes();
            awp.screenBrightness = STCore.getBrightness();
            getWindow().setAttributes(awp);
        }

        // True when the activity starts as an alert. Audio then keeps playing through onStart and
        // onPause, and the end of playback closes the card.
        mMustPlayAudio = getIntent().getBooleanExtra("ALERT", false);

        // a failed creation finishes in onStart, and its event id may not parse
        if (!mFatalError) {
            loadUser();
        }
    }

    /**
     * Set only by the catch in onCreate; onStart reads it to close the activity.
     */
    private boolean mFatalError = false;

    /**
     * Builds the event link. For example, id 42 gives EVENT_URL followed by "?e=42&l=" and the
     * current language.
     */
    private String getEventUrl(int eventId) {
        return MogoRoadMain.EVENT_URL + "?e=" + eventId + "&l=" + AppLocale.getLang();
    }

    /**
     * Hands the event link, text and subject to Sharer, with the app id from the facebook_app_id
     * resource. For single and chosen events the text already ends with the same link.
     */
    private void shareEvent(int eventId, String subject, String text) {
        String appId = getString(R.string.facebook_app_id);
        Sharer sharer = new Sharer();
        sharer.share(InfoMapTxtActivity.this, null, getEventUrl(eventId), text, subject, appId);
    }

    /**
     * Reads the stored size, steps it by one sp and saves it back, so the new size also applies
     * the next time a card opens. Growing has no upper bound; shrinking stops at 15, so 16 becomes
     * 15 and 15 stays 15.
     */
    private void changeFontSize(boolean bigger) {
        if (bigger) {
            TextView tview = findViewById(R.id.info_map_txt);
            if (tview != null) {
                int fontsize = Integer.parseInt(mPrefs.getString("FONT_SIZE", "20"));
                fontsize++;
                tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
                Editor edit = mPrefs.edit();
                edit.putString("FONT_SIZE", "" + fontsize);
                // If the synchronous commit fails, the error is logged and reported, then the same
                // edit is retried asynchronously with apply.
                if (edit.commit() == false) {
                    if (LOG)
                        Log.e("IDMOBILE", "InfoMapTxtActivity.changeFontSize: Exception saving size");
                    Analytics.getInstance(this).onError("update_commit");
                    edit.apply();
                }
            }
        } else {
            TextView tview = findViewById(R.id.info_map_txt);
            if (tview != null) {
                int fontsize = Integer.parseInt(mPrefs.getString("FONT_SIZE", "20"));
                fontsize--;
                if (fontsize < 15) fontsize = 15;
                tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
                Editor edit = mPrefs.edit();
                edit.putString("FONT_SIZE", "" + fontsize);
                if (edit.commit() == false) {
                    if (LOG)
                        Log.e("IDMOBILE", "InfoMapTxtActivity.changeFontSize: Exception saving size");
                    Analytics.getInstance(this).onError("update_commit");
                    edit.apply();
                }
            }
        }
    }

    /**
     * The order of steps matters. A failed creation finishes before anything else runs. Audio from
     * an earlier alert is stopped unless this card is itself an alert. A return from a pause keeps
     * the finisher that is already scheduled instead of posting another.
     */
    public void onStart() {
        super.onStart();

        if (mFatalError) {
            finish();
            return;
        }

        if (mVoiceAlarm != null && !mMustPlayAudio) {
            mVoiceAlarm.stopVoice();
        }

        if (LOG) Log.e("*** infoMap activity", "on start");

        // mPause is only true after an onPause that was not finishing, so the finisher posted by
        // the earlier onStart is still pending.
        if (mPause) {
            if (LOG) Log.e("*** infoMap activity", "on start was in pause return");
            mPause = false;
            return; // Nothing to refresh
        }

        if (mMustPlayAudio) {
            // Get notified of the audio playback
            if (mVoiceAlarm != null) {
                // Registers for playback callbacks only in alert mode, so that notifyPlayEnd can
                // close the card when the message ends.
                mVoiceAlarm.setNotifier(this);
            }
        }

        // Starts the 60 second countdown; mFinisher checks mForceExit and mSkipExit itself before
        // it finishes the activity.
        mHandler.postDelayed(mFinisher, DELAY);
    }

    @Override
    protected void onResume() {
        if (LOG) Log.v("IDMOBILE", this + ".onResume");
        super.onResume();
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper()
                .onActivityResumed(this);
        // The location permission is checked every time the activity returns to the foreground.
        permissionManager.checkLocationPermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending finisher so it cannot run against a destroyed activity.
        mHandler.removeCallbacks(mFinisher);
    }

    @Override
    public void onPause() {
        if (LOG) Log.i("IDMOBILE", this + ".onPause");
        // A pause that is not a finish, such as another screen opening on top, only sets mPause.
        // When finishing, non-alert playback is stopped.
        if (!isFinishing()) {
            mPause = true;
            if (LOG) Log.e("*** infoMap activity", "on pause=true");
        } else {
            if (mVoiceAlarm != null && !mMustPlayAudio) {
                mVoiceAlarm.stopVoice();
            }
        }
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper()
                .onActivityPaused(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        setResult(RESULT_OK);
        // Once the activity is finishing, mForceExit blocks further audio and the automatic exit.
        // Clearing mVoiceAlarm ends the polling loop started in notifyPlaying.
        if( isFinishing() ) {
            mForceExit = true;
            mVoiceAlarm = null;
        }
        // Cleared on every stop, whether or not the activity is finishing.
        STCore.clearBusyFlag();
        if (LOG) Log.e("*** infoMap activity", "on stop mForceExit=true");
    }

    /**
     * A double tap anywhere on the text or the scroll area closes the card.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            InfoMapTxtActivity.this.finish();
            return true;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code 29607 matches the one passed to Util.callIR. With the permission
        // granted the number is called directly; otherwise the dialer opens. If no app can call
        // or dial, the user sees a toast.
        if (requestCode == PermissionManager.PERMISSION_REQUEST_CALL_PHONE) {
            // The number to call comes from a string resource, so it can vary with the resource
            // configuration.
            String phoneNo = getResources().getString(R.string.INFO_ROUTE_NO);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    startActivity(new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + phoneNo)
                    ));
                    Analytics.getInstance(InfoMapTxtActivity.this).onEvent("call-calling");
                } catch( ActivityNotFoundException anfe ) {
                    Toast.makeText(this, R.string.no_telephony, Toast.LENGTH_LONG).show();
                    Analytics.getInstance(InfoMapTxtActivity.this).onEvent("call-unavailable");
                }
            } else {
                try {
                    startActivity(new Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:" + phoneNo)
                    ));
                    Analytics.getInstance(InfoMapTxtActivity.this).onEvent("call-dialing");
                } catch( ActivityNotFoundException anfe ) {
                    Toast.makeText(this, R.string.no_telephony, Toast.LENGTH_LONG).show();
                    Analytics.getInstance(InfoMapTxtActivity.this).onEvent("call-unavailable");
                }
            }
        } else {
            // Any other request code goes to the default handling first and then to
            // PermissionManager.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionManager.handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Set in onStop when finishing and in notifyPlayEnd.
     */
    private boolean mForceExit = false; // Used to prevent the next voice alarm and the automatic exit

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * the worker threads below run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Finishes the card only if neither a forced exit nor a user interaction has happened since it
     * was scheduled.
     */
    private final Runnable mFinisher = new Runnable() {
        @Override
        public void run() {
            if (!mForceExit) {
                if( !mSkipExit ) {
                    InfoMapTxtActivity.this.finish();
                }
            }
        }
    };

    /**
     * Plays the alert form of the message through playVoiceAlert, whereas the replay button uses
     * playVoice. Does nothing after a forced exit or once onStop has cleared mVoiceAlarm, and
     * shows the mute notice instead of playing when the phone is muted.
     */
    public void fetchAndPlayAudio() {
        if (mForceExit) {
            return;
        }
        // Test mute mode
        if (mVoiceAlarm != null && mVoiceAlarm.isPhoneMuteMode()) {
            showMessage(InfoMapTxtActivity.this.getResources().getString(R.string.PHONE_IS_MUTE));
            return; // Mute mode => no playing
        }
        if (mVoiceAlarm == null) {
            return;
        }
        mVoiceAlarm.playVoiceAlert(mType, mEveid, this);
        showMessage(InfoMapTxtActivity.this.getResources().getString(R.string.WAIT));
    }

    /**
     * Closes the card when playback ends, but only in alert mode. Setting mForceExit first stops
     * the pending finisher and any further audio from acting.
     */
    public void notifyPlayEnd() {
        if (mMustPlayAudio) {
            mForceExit = true;
            InfoMapTxtActivity.this.finish();
        }
    }

    /**
     * Switches the replay button to the stop image, then polls every 500 ms on a background thread
     * until playback ends or mVoiceAlarm is cleared, and restores the play image. Both image
     * changes go through mButtonPlay.post so they run on the UI thread.
     */
    public void notifyPlaying() {
        mButtonPlay.post( new Runnable() {
            public void run() {
                mButtonPlay.setImageBitmap(mImgStopPlay);
                mButtonPlay.invalidate();
            }
        });
        new Thread() {
            public void run() {
                while (mVoiceAlarm != null && mVoiceAlarm.isVoicePlaying()) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ie) {
                    }
                }
                mButtonPlay.post( new Runnable() {
                    public void run() {
                        mButtonPlay.setImageBitmap(mImgPlay);
                        mButtonPlay.invalidate();
                    }
                });
            }
        }.start();
    }

    /**
     * Three cases: a group of events hides the rating row, a loaded event with votes shows it, and
     * anything else hides it. This must run on the UI thread, so callers post it through mHandler.
     */
    private void refreshVotes() {
        if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.refreshVotes: event:" + event);
        if( isMultiple ) {
            findViewById(R.id.rating_layout).setVisibility(View.GONE);
        } else if (event != null && event.getVotes() != null) {
            findViewById(R.id.rating_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.upvote_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.upvote_count).setVisibility(View.VISIBLE);
            findViewById(R.id.downvote_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.downvote_count).setVisibility(View.VISIBLE);

            // Recomputed from the event here, so the display follows whichever event object was
            // stored last.
            voted = event.getVotedValueByUser(login);
            deleted = event.getDeletedByUser(login);
            int upvoteCount = event.getUpvoteCount();
            int downvoteCount = event.getDownvoteCount();
            if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.refreshVotes: voted:" + voted + " deleted:" + deleted + " upvoteCount:" + upvoteCount + " downvoteCount:" + downvoteCount + " hideDelete:" + hideDelete);
            // Enable/disable delete
            if (hideDelete) {
                findViewById(R.id.delete_icon).setVisibility(View.GONE);
                findViewById(R.id.delete_label).setVisibility(View.GONE);
            } else {
                findViewById(R.id.delete_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_label).setVisibility(View.VISIBLE);
                if (deleted != null && deleted) {
                    findViewById(R.id.delete_icon).setAlpha(1f);
                    findViewById(R.id.delete_label).setAlpha(1f);
                    ((TextView) findViewById(R.id.delete_label)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    ((TextView) findViewById(R.id.delete_label)).setText(R.string.to_delete);
                } else {
                    findViewById(R.id.delete_icon).setAlpha(0.5f);
                    findViewById(R.id.delete_label).setAlpha(0.5f);
                    ((TextView) findViewById(R.id.delete_label)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    ((TextView) findViewById(R.id.delete_label)).setText(R.string.delete);
                }
            }
            // Enable/disable vote
            if (voted == null || voted == 0) { // no vote
                findViewById(R.id.upvote_icon).setAlpha(0.5f);
                findViewById(R.id.upvote_count).setAlpha(0.5f);
                findViewById(R.id.downvote_icon).setAlpha(0.5f);
                findViewById(R.id.downvote_count).setAlpha(0.5f);
                ((TextView) findViewById(R.id.upvote_count)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                ((TextView) findViewById(R.id.downvote_count)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            } else if (voted == 1) { // upvote
                findViewById(R.id.upvote_icon).setAlpha(1f);
                findViewById(R.id.upvote_count).setAlpha(1f);
                findViewById(R.id.downvote_icon).setAlpha(0.5f);
                findViewById(R.id.downvote_count).setAlpha(0.5f);
                ((TextView) findViewById(R.id.upvote_count)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                ((TextView) findViewById(R.id.downvote_count)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            } else if (voted == -1) { // downvote
                findViewById(R.id.upvote_icon).setAlpha(0.5f);
                findViewById(R.id.upvote_count).setAlpha(0.5f);
                findViewById(R.id.downvote_icon).setAlpha(1f);
                findViewById(R.id.downvote_count).setAlpha(1f);
                ((TextView) findViewById(R.id.upvote_count)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                ((TextView) findViewById(R.id.downvote_count)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            ((TextView) findViewById(R.id.upvote_count)).setText("+" + upvoteCount);
            ((TextView) findViewById(R.id.downvote_count)).setText("-" + downvoteCount);
        } else {
            findViewById(R.id.rating_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Runs the user lookup off the main thread, then posts loadVotes, so the vote request starts
     * only after user and hideDelete are set. The login is read from preferences once and then
     * kept; a null login is still passed to getUser.
     */
    private void loadUser() {
        if (!userLoading) {
            userLoading = true;
            if (login == null) {
                login = mPrefs.getString("login", null);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    user = UserRepository.getInstance().getUser(login);
                    hideDelete = user == null || !user.isEventDeleteAllowed();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadVotes();
                        }
                    });

                    // Cleared after loadVotes has been posted, so a later loadUser call can start
                    // a new lookup.
                    userLoading = false;
                }
            }).start();
        }
    }

    /**
     * Fetches the event for the parsed mEveid on a worker thread, then posts refreshVotes. A call
     * made while votesLoading is set is ignored.
     */
    private void loadVotes() {
        if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.loadVotes: votesLoading:" + votesLoading);
        if (!votesLoading) {
            votesLoading = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int eventId = Integer.parseInt(mEveid);
                    event = EventRepository.getInstance(InfoMapTxtActivity.this).getEventById(eventId);
                    // without the event (no network, or deleted meanwhile) the rating stays hidden
                    if (event != null) {
                        deleted = event.getDeletedByUser(login);
                        voted = event.getVotedValueByUser(login);
                    }
                    if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.loadVotes: eventId:" + eventId + " deleted:" + deleted + " voted:" + voted);

                    // Cleared before refreshVotes runs, so vote clicks are accepted as soon as the
                    // fetch returns.
                    votesLoading = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshVotes();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Toggles the up vote: it sends 0 when the user has already voted up, and 1 otherwise, so a
     * down vote switches straight to up. It needs a loaded user with vote rights and no request in
     * flight. The rating row only becomes visible through refreshVotes once event is non-null.
     */
    public void onClickOnUpvote(View view) {
        if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.onClickOnUpvote: votesLoading:" + votesLoading + " user:" + user);
        mSkipExit = true;
        if (!votesLoading && user != null && user.isEventVoteAllowed()) {
            votesLoading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int vote = ((voted != null && voted == 1) ? 0 : 1);
                    Event updatedEvent = EventRepository.getInstance(InfoMapTxtActivity.this).setVote(event.getId(), login, vote);
                    // Cleared whether or not the request succeeded; on failure the display keeps
                    // its previous state.
                    votesLoading = false;
                    if (updatedEvent != null) {
                        event = updatedEvent;
                        voted = event.getVotedValueByUser(login);
                        if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.onClickOnUpvote: event:" + event + " voted:" + voted);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshVotes();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Mirror of onClickOnUpvote: it sends -1 unless the current vote is already -1, in which case
     * it sends 0 to clear it.
     */
    public void onClickOnDownvote(View view) {
        if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.onClickOnDownvote: votesLoading:" + votesLoading + " user:" + user);
        mSkipExit = true;
        if (!votesLoading && user != null && user.isEventVoteAllowed()) {
            votesLoading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int vote = ((voted != null && voted == -1) ? 0 : -1);
                    Event updatedEvent = EventRepository.getInstance(InfoMapTxtActivity.this).setVote(event.getId(), login, vote);
                    votesLoading = false;
                    if (updatedEvent != null) {
                        event = updatedEvent;
                        voted = event.getVotedValueByUser(login);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshVotes();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Sends the opposite of the current delete mark. If the returned event has the deleted status,
     * the card puts the id in its result as deletedEvent and closes; otherwise only the rating row
     * is redrawn.
     */
    public void onClickOnDelete(View view) {
        if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.onClickOnDelete: votesLoading:" + votesLoading);
        mSkipExit = true;
        if (!votesLoading && user != null && user.isEventDeleteAllowed()) {
            votesLoading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Event updatedEvent = EventRepository.getInstance(InfoMapTxtActivity.this).setDelete(event.getId(), login, !deleted);
                    if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.onClickOnDelete: updatedEvent:" + updatedEvent);
                    votesLoading = false;
                    if (updatedEvent != null) {
                        event = updatedEvent;
                        deleted = event.getDeletedByUser(login);
                        if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.onClickOnDelete: event:" + event + " deleted:" + deleted);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The status check and finish run on the UI thread, posted through
                                // mHandler.
                                if (updatedEvent.getStatus() == Event.EVENT_STATUS_DELETED) { // Event was deleted
                                    if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.onClickOnDelete: event status deleted");
                                    Toast.makeText(InfoMapTxtActivity.this, "The event was deleted", Toast.LENGTH_LONG).show();
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("deletedEvent", updatedEvent.getId());
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                } else {
                                    if(LOG) Log.d("IDMOBILE", "InfoMapTxtActivity.onClickOnDelete: event status not deleted");
                                    refreshVotes();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    // Calls the traffic info phone number
    public void onClickOnCall(View view) {
        Util.callIR(this, PermissionManager.PERMISSION_REQUEST_CALL_PHONE);
    }
}
