/*
 * Plays spoken traffic alerts: an optional pair of beeps from a bundled sound, then a voice clip
 * downloaded through a VoiceLoader. The downloaded bytes come back in postProcess, are written to
 * a cache file and played by a shared MediaPlayer. initInstance creates the single instance, which
 * holds the context, the audio manager and the call listener, while the players, volume settings
 * and global mute flag are static. Playback is blocked by a non-normal ringer mode, the global
 * mute flag and a per-call mute flag set from telephony callbacks. When gain adjustment is on, the
 * music stream is raised to maximum, and the earlier level is kept so restoreMusicVolume can put
 * it back.
 */
package com.ixdalio.mogoroad;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.common.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Implements IHttpLoader so the voice download reports back through postProcess and
 * notifyLoadingStatus.
 */
public class VoiceAlarm implements IHttpLoader {

	private static final boolean LOG	= SwissTrafficApplication.LOG;
	
	private static final String TAG		= "IDMOBILE";

	/**
	 * notifyPlaying is called when the voice player starts, and also from postProcess when the
	 * clip is only prepared while muted; notifyPlayEnd is only called from the alert thread.
	 */
	public interface IVoiceAlarmPlayingNotifier {
		public void notifyPlaying();
		public void notifyPlayEnd();
	}
	
	/**
	 * Replaced by every initInstance call; getInstance returns null before the first one.
	 */
	@SuppressWarnings("ALL")
	private static VoiceAlarm mInstance = null;
	
	private Context mContext;

	/**
	 * mPlayerVoice holds the downloaded clip and is null whenever the next fetch must download;
	 * mPlayerNewInfo plays the bundled alert beep and is created by the constructor.
	 */
	private static MediaPlayer mPlayerVoice;
	private static MediaPlayer mPlayerNewInfo;
	private AudioManager mAudioManager;
	private IVoiceAlarmPlayingNotifier mNotifier;
	/**
	 * The running alert sequence; set to null by stopVoice after an interrupt, or by the thread
	 * itself when it ends.
	 */
	private Thread mThreadPlayAlert;
	/**
	 * Set false when the alert thread starts and true at the end of every postProcess call, so the
	 * thread can wait for the download to finish.
	 */
	private boolean mEndVoiceReq = true;
	private boolean mMuteDuringCall;
	private boolean listenerRegistered = false;
	private static boolean mMute;
	private static boolean mPlayAlertBip = true;
	private static boolean mSynthTwice = true;
	/**
	 * -1 means no saved volume. The constructor saves one only while it is -1, so later instances
	 * keep the first saved level until clean resets it.
	 */
	private static int mDeviceVolume = -1;
	/**
	 * Factors from 0 to 1 taken from percentage preferences, e.g. 75 becomes 0.75f.
	 */
	private static float mVoiceVolume;
	private static float mAlertVolume;
	private static boolean mAdjustGain = true;
	private static boolean mForceSpeaker = false;
	private static SharedPreferences mPrefs;
	/**
	 * The current clip's type and event id; both go into the download URL, and playVoice compares
	 * them to decide whether to reuse the loaded clip.
	 */
	private int mType;
	private String mEveID;
	private TelephonyCallback telephonyCallback;
	private PhoneStateListener phoneStateListener;

	/**
	 * Each call replaces the instance, removing the old one's call listener, and creates new
	 * players. The static state is shared across instances.
	 */
	public static void initInstance(Context context) {
		if (mInstance != null) {
			mInstance.unregisterStateCallback(mInstance.mContext);
		}
		mInstance = new VoiceAlarm(context);		
	}
	
	// stop the players and release the sound data
	public static void clean() {
		if (LOG) Log.i(TAG, "VoiceAlarm.clean");
		if (mInstance != null) {
			mInstance.unregisterStateCallback(mInstance.mContext);
		}
		if (mPlayerVoice != null) {
			try {
				if (mPlayerVoice.isPlaying()) {
					mPlayerVoice.stop();
				}
				if (mPlayerNewInfo.isPlaying()) {
					mPlayerNewInfo.stop();
				}
			} catch (Exception e) {
				if (LOG) Log.e(TAG, "VoiceAlarm.clean: Exception, " + e, e);
			}
			mPlayerVoice.release();
		}
		if (mPlayerNewInfo != null) {
			mPlayerNewInfo.release();
		}
		mPlayerVoice 	= null;
		mPlayerNewInfo 	= null;
		mDeviceVolume 	= -1;
	}

	public static void setMute(boolean flag) {
		if (LOG) Log.i(TAG, "VoiceAlarm.setMute: flag=" + flag);
		mMute = flag;
	}

	public boolean isMute() {
		return isPhoneMuteMode() | (mMuteDuringCall | mMute);
	}
	// restore device music volume to the value saved at creation
	public void restoreMusicVolume() {
		if (LOG) Log.d(TAG, "VoiceAlarm.restoreMusicVolume: mAdjustGain=" + mAdjustGain + " mDeviceVolume=" + mDeviceVolume + " mAudioManager=" + mAudioManager);
		// Skips when nothing was saved (-1), for example when gain adjustment was off at
		// construction; flag 0 shows no volume UI.
		if (mAdjustGain && mAudioManager != null && mDeviceVolume != -1) {
			if (LOG) Log.d(TAG, "VoiceAlarm.restoreMusicVolume: calling setStreamVolume, mDeviceVolume=" + mDeviceVolume);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mDeviceVolume, 0);
		}
	}
	// play click sound effect
	public void playSoundEffect() {
		if (LOG) Log.i(TAG, "VoiceAlarm.playSoundEffect: playing CLICK, mAudioManager=" + mAudioManager);
		if (mAudioManager != null) {
			mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	}
	// update volumes based on preferences, and try to adjust audio device gain
	public void updateVolume() {
		if (mPrefs != null) {
			// With the default 100 the factor is 1.0; a stored 50 gives 0.5f.
			mAlertVolume 	= mPrefs.getInt("VOLUME_ALERT", 100)/100.0f;
			mVoiceVolume 	= mPrefs.getInt("VOLUME_VOCAL", 100)/100.0f;
			mPlayAlertBip 	= mPrefs.getBoolean("ALERT_TWICE", true);
			mSynthTwice 	= mPrefs.getBoolean("SYNTH_TWICE", true);
			mAdjustGain		= mPrefs.getBoolean("VOLUME_GAIN", true);
			mForceSpeaker	= mPrefs.getBoolean("FORCE_SPEAKER", false);
			if (LOG) Log.d(TAG, "VoiceAlarm.updateVolume: from preferences, mAlertVolume=" + mAlertVolume + " mVoiceVolume=" + mVoiceVolume + " mAdjustGain=" + mAdjustGain);
		}
		// Runs after the preferences are read, so a change to VOLUME_GAIN takes effect here.
		if (mAudioManager != null && mAdjustGain) {
			// set to device max volume (restored by restoreMusicVolume)
			int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (LOG) Log.d(TAG, "VoiceAlarm.updateVolume: calling setStreamVolume, maxVol=" + maxVol);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
		}
	}
	/**
	 * Order matters: the music volume is saved before updateVolume raises the stream to maximum,
	 * otherwise the saved value would be the maximum. mAdjustGain here is the static value left by
	 * an earlier updateVolume, or its default true.
	 */
	private VoiceAlarm(Context context) {
		mContext = context;
		mPrefs = PreferencesUtil.getPreferences(context);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mPlayerNewInfo = MediaPlayer.create(context, R.raw.alert);
		mMuteDuringCall = false;
		// Every new instance clears the global mute flag.
		mMute = false;
		// remember the current music volume if gain adjustment is enabled
		if (LOG) Log.d(TAG, "VoiceAlarm.new: mAdjustGain=" + mAdjustGain + " mDeviceVolume=" + mDeviceVolume);
		if (mAdjustGain && mDeviceVolume == -1) {
			mDeviceVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		if (LOG) Log.d(TAG, "VoiceAlarm.new: mDeviceVolume=" + mDeviceVolume);
		// update with user sound preferences
		updateVolume();
		try {
			// mForceSpeaker was just loaded by updateVolume, so this must stay after that call.
			if (mForceSpeaker) {
				mPlayerNewInfo.setAudioStreamType(AudioManager.STREAM_RING);
			}
		} catch (Exception ex) {
			if (LOG) Log.e(TAG, "VoiceAlarm.new: exception setting audio stream, e=" + ex, ex);
		}
		registerStateCallback(context);
	}

	/**
	 * On Android 12 (S) and later the callback is registered only if READ_PHONE_STATE is granted;
	 * without it calls never mute playback and listenerRegistered stays false. Older versions use
	 * PhoneStateListener. The callback runs on the main executor.
	 */
	private void registerStateCallback(Context context) {
		if (!listenerRegistered) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					telephonyCallback = new TelephonyListener(this);
					tm.registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
					listenerRegistered = true;
				}
			} else {
				tm.listen(phoneStateListener = new PhoneStateListener() {
					@Deprecated
					@Override public void onCallStateChanged(int state, String incomingNumber) {
						VoiceAlarm.this.onCallStateChanged(state);
					}
				}, PhoneStateListener.LISTEN_CALL_STATE);
				listenerRegistered = true;
			}
		}
	}

	private void unregisterStateCallback(Context context) {
		if (listenerRegistered) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				tm.unregisterTelephonyCallback(telephonyCallback);
			} else {
				tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
		// Cleared in every case, so a repeated unregister does nothing.
		listenerRegistered = false;
	}

	/**
	 * Kept as a static nested class holding an explicit reference, and forwards each call state to
	 * that instance.
	 */
	public static class TelephonyListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
		public VoiceAlarm voiceAlarm;
		TelephonyListener(VoiceAlarm voiceAlarm) {
			this.voiceAlarm = voiceAlarm;
		}
		@Override
		public void onCallStateChanged(int state) {
			voiceAlarm.onCallStateChanged(state);
		}
	}

	/**
	 * Acts only while ALARM_PHONE is true (default true); otherwise mMuteDuringCall keeps its last
	 * value. Ringing or off-hook mutes and stops playback. Idle only unmutes and does not resume
	 * an interrupted alert.
	 */
	private void onCallStateChanged(int state) {
		try {
			if (mPrefs.getBoolean("ALARM_PHONE", true)) {
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						mMuteDuringCall = false;
						break;
					case TelephonyManager.CALL_STATE_RINGING:
					case TelephonyManager.CALL_STATE_OFFHOOK:
						mMuteDuringCall = true;
						stopVoice();
						break;
				}
			}
		} catch (Exception ex) {
			if (LOG) Log.e(TAG, "VoiceAlarm.onCallStateChanged: exception handling state, e=" + ex, ex);
		}
	}
	
	public synchronized void setNotifier(IVoiceAlarmPlayingNotifier notifier) {
		if (LOG) Log.i(TAG, "VoiceAlarm.setNotifier: notifier=" + notifier);
		mNotifier = notifier;
	}
	// play alert bips, then the voice fetched from network
	public synchronized void playVoiceAlert(int type, String eveID, IVoiceAlarmPlayingNotifier notifier) {	
		if (LOG) Log.i(TAG, "VoiceAlarm.playVoiceAlert: type=" + type + " eveid=" + eveID);
		// Interrupts any running alert thread before the new sequence starts.
		stopVoice();
		// Forces a fresh download for the new alert; the previous player is released.
		if (mPlayerVoice != null) {
			mPlayerVoice.release();
		}
		mPlayerVoice = null;
		mType = type;
		mEveID = eveID;
		mNotifier = notifier;
		playAlert();
	}
	// read voice from network, and play it
	public synchronized void playVoice(int type, String eveID, IVoiceAlarmPlayingNotifier notifier) {
		if (LOG) Log.i(TAG, "VoiceAlarm.playVoice: type=" + type + " eveid=" + eveID);
		if (mPlayerVoice == null 
				|| type != mType 
				|| !eveID.equals(mEveID)) {
			mType = type;
			mEveID = eveID;
			mNotifier = notifier;
			if (mPlayerVoice != null) {
				mPlayerVoice.release();
			}
			mPlayerVoice = null;
			fetchAndPlayAudio();
		} else {
			fetchAndPlayAudio();
		}
	}

	public boolean isVoicePlaying() {
		return mPlayerVoice != null && mPlayerVoice.isPlaying();
	}
	
	/**
	 * Pauses and rewinds rather than stopping, so the player stays prepared and fetchAndPlayAudio
	 * can start it again. The interrupt wakes the alert thread from its sleep with an
	 * InterruptedException, which its run method catches.
	 */
	public synchronized void stopVoice() {
		if (mPlayerVoice != null && mPlayerVoice.isPlaying()) {
			if (LOG) Log.d(TAG, "VoiceAlarm.stopVoice: pausing MediaPlayer");
			mPlayerVoice.pause();
			mPlayerVoice.seekTo(0);
		}
		if (LOG) Log.d(TAG, "VoiceAlarm.stopVoice: mThreadPlayAlert=" + mThreadPlayAlert);
		if (mThreadPlayAlert != null) {
			try {
				if (LOG) Log.d(TAG, "VoiceAlarm.stopVoice: calling mThreadPlayAlert interrupt");
				mThreadPlayAlert.interrupt();
			} catch(Exception e) {
				if (LOG) Log.e(TAG, "VoiceAlarm.stopVoice: Exception calling interrupt, " + e, e);
			}
			mThreadPlayAlert = null;
		}
	}
	// return true if the ringer mode is not normal or mute is set, where audio shall not be played
	public boolean isPhoneMuteMode() {
		// Silent and vibrate ringer modes count as mute here; the per-call flag is checked
		// separately by callers.
		if (mAudioManager != null && (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || mMute)) {
			if (LOG) Log.d(TAG, "VoiceAlarm.isPhoneMuteMode: return true, mMute=" + mMute + " ringerMode=" + mAudioManager.getRingerMode() + " RINGER_MODE_NORMAL=2");
			return true;
		}
		if (LOG) Log.d(TAG, "VoiceAlarm.isPhoneMuteMode: return false, mMute=" + mMute);
		return false;
	}

	/**
	 * When muted, no thread is started, so the notifier never receives notifyPlayEnd for this
	 * request.
	 */
	private void playAlert() {
		if (LOG) Log.i(TAG, "VoiceAlarm.playAlert");
		if (isPhoneMuteMode()) {
			return;
		}
		ScreenWake.wakeUp();
		mThreadPlayAlert = new Thread() {
			@Override	
			public void run() {
				try {
					mEndVoiceReq = false;
					if (mPlayAlertBip) {
						// Two beeps, each waiting for the previous one to finish and followed by a
						// 2 s pause, so about 4 s plus the sound length pass before the voice. If
						// muted meanwhile, the beeps are skipped but the pauses remain.
						for (int i = 0; i < 2; i++) {
							while (mPlayerNewInfo.isPlaying()) {
								Thread.sleep(200);
							}
							if (!mMuteDuringCall && !mMute) {
								mPlayerNewInfo.seekTo(0);
								try {
									if (LOG) Log.d(TAG, "VoiceAlarm.playAlert.run: mAlertVolume=" + mAlertVolume);
									mPlayerNewInfo.setVolume(mAlertVolume, mAlertVolume);   
								} catch(Exception e) {
									if (LOG) Log.e(TAG, "VoiceAlarm.playAlert.run: Exception setting volume", e);
								}
								mPlayerNewInfo.start();
							}
							Thread.sleep(2000);
						}
					}
					// fetched after the bips, as the voice plays as soon as it is loaded
					if (LOG) Log.e(TAG, "VoiceAlarm.playAlert.run: 1 fetchAndPlayAudio");
					fetchAndPlayAudio();
					// wait until loading is done
					long ts = System.currentTimeMillis();
					// Waits up to 60 s for postProcess. If no download was started (muted, VOCAL
					// off or no data fetcher), nothing sets the flag and the full 60 s pass.
					while (!mEndVoiceReq && System.currentTimeMillis() - ts < 60000) {
						if (LOG) Log.v(TAG, "VoiceAlarm.playAlert.run: waiting loading");
						Thread.sleep(500);
					}
					while (mPlayerVoice != null && mPlayerVoice.isPlaying()) {
						if (LOG) Log.v(TAG, "VoiceAlarm.playAlert.run: 1 waiting voice ending");
						Thread.sleep(500);
					}
					if (LOG) Log.d(TAG, "VoiceAlarm.playAlert.run: mSynthTwice=" + mSynthTwice);
					// The second pass replays the loaded player from the start. If the first
					// download failed, a new download starts, and the loop below does not wait for
					// it.
					if (!mSynthTwice) {
						if (mNotifier != null) {
							mNotifier.notifyPlayEnd();
						}
						return;
					} else {	
						if (LOG) Log.v(TAG, "VoiceAlarm.playAlert.run: waiting 2s");
						Thread.sleep(2000);
						if (LOG) Log.d(TAG, "VoiceAlarm.playAlert: 2 fetchAndPlayAudio");
						fetchAndPlayAudio();
						while (mPlayerVoice != null && mPlayerVoice.isPlaying()) {
							if (LOG) Log.v(TAG, "VoiceAlarm.playAlert.run: 2 waiting voice ending");
							Thread.sleep(100);
						}
						if (mNotifier != null) { 
							mNotifier.notifyPlayEnd();
						}
					}
				} catch (Exception ex) {
					if (LOG) Log.e(TAG, "VoiceAlarm.playAlert.run: exception " + ex.getMessage(), ex);
					ex.printStackTrace();
				} finally {
					// Also clears the field when the thread ends early by interrupt or exception.
					mThreadPlayAlert = null;
				}
				if (LOG) Log.d(TAG, "VoiceAlarm.playAlert: end mThreadPlayAlert thread!");
			}
		};
		mThreadPlayAlert.start();		
	}

	/**
	 * Play the connection lost message in the app language, if enabled in preferences.
	 */
	public void playConnecLost() {
		// Needs both VOCAL and PREF_VOCAL_CON_LOST, with the language defaulting to "de". Any
		// other language leaves mp null and nothing plays. Each call creates a new player.
		if (mPrefs != null && mPrefs.getBoolean("VOCAL", true)) {
			if (mPrefs.getBoolean("PREF_VOCAL_CON_LOST", false)) {
				String lang = mPrefs.getString("APP_LANG", "de");
				MediaPlayer mp = null;
				if (lang.equals("en")) {
					mp = MediaPlayer.create(mContext, R.raw.con_lost_de);
				}
				if (lang.equals("de")) {
					mp = MediaPlayer.create(mContext, R.raw.con_lost_de);
				}
				if (lang.equals("fr")) {
					mp = MediaPlayer.create(mContext, R.raw.con_lost_fr);
				}
				if (lang.equals("it")) {
					mp = MediaPlayer.create(mContext, R.raw.con_lost_it);
				}
				try {
					if (LOG) Log.d(TAG, "VoiceAlarm.playConnecLost: mVoiceVolume=" + mVoiceVolume);
					mp.setVolume(mVoiceVolume, mVoiceVolume);
				} catch (Exception e) {
					if (LOG) Log.e(TAG, "VoiceAlarm.playConnecLost: Exception setting volume", e);
				}
				if (mp != null && !mMuteDuringCall && !mMute) {
					mp.start();
				}
			}
		}
	}

    /**
     * With no player it starts a download whose result arrives in postProcess; the URL sends
     * mType+1, so type 0 is sent as t=1. With a loaded player that is not playing and not muted,
     * it rewinds, applies volume and stream, starts and notifies. A clip already playing is left
     * alone.
     */
    private void fetchAndPlayAudio() {
		if (LOG) Log.i(TAG, "VoiceAlarm.fetchAndPlayAudio");
		if (isPhoneMuteMode()) {
			return;
		}
		if (!mPrefs.getBoolean("VOCAL", true)) {
			return;
		}
		if (mPlayerVoice == null) {
			MogoRoadDataFetcher dataFetcher = MogoRoadDataFetcher.getInstance();
			if (dataFetcher != null) {
				String uid				= dataFetcher.getUID();
				String appVersionName	= AppUtils.getInstance(mContext).getVersionCode();
				new VoiceLoader("https://audio.service.example/n/?cmd=9&uid="+uid+"&v="+appVersionName+"&t="+(mType+1)+"&id="+mEveID, this);
			}
		} else if (!mMuteDuringCall && !mMute && !mPlayerVoice.isPlaying()){
			ScreenWake.wakeUp();
			try {
				mPlayerVoice.seekTo(0);
				try {
					if (LOG) Log.d(TAG, "VoiceAlarm.fetchAndPlayAudio: mVoiceVolume=" + mVoiceVolume);
					mPlayerVoice.setVolume(mVoiceVolume, mVoiceVolume);
				} catch(Exception e) {
					if (LOG) Log.e(TAG, "VoiceAlarm.fetchAndPlayAudio: Exception setting volume", e);
				}
				try {
					if (mForceSpeaker) {
						mPlayerVoice.setAudioStreamType(AudioManager.STREAM_RING);
					}
				} catch(Exception e) {
					if (LOG) Log.e(TAG, "VoiceAlarm.fetchAndPlayAudio: Exception setting audioStreamType", e);
				}
				mPlayerVoice.start();
				if (mNotifier != null) {
					mNotifier.notifyPlaying();
				}
			} catch (Exception e) {
				if (LOG) Log.e(TAG, "VoiceAlarm.fetchAndPlayAudio: Exception, " + e, e);
			}
		}
    }
    @Override
	public void postProcess(int requestId, Exception exCaught, @SuppressWarnings("RedundantSuppression") String result, byte[] bytesResult) {
    	if (LOG) Log.e(TAG, "VoiceAlarm.postProcess: reqId=" + requestId + " exception=" + exCaught);
    	if (requestId == 1) {
    		if (exCaught == null && mPlayerVoice == null) {
	    		if (bytesResult != null && bytesResult.length > 5){
					try {
						mPlayerVoice = new MediaPlayer();
						try {
							if (mForceSpeaker) {
								mPlayerVoice.setAudioStreamType(AudioManager.STREAM_RING);
							}
						} catch (Exception e) {
							if (LOG) Log.e(TAG, "VoiceAlarm.postProcess: exception setting STREAM_RING, e=" + e, e);
						}
						ScreenWake.wakeUp();
						// Every download overwrites the same cache file; FileOutputStream
						// truncates it even when createNewFile finds it already there.
						File outputFile = new File(mContext.getCacheDir(), "audio.mp3");
						outputFile.createNewFile();
						FileOutputStream outputStream = new FileOutputStream(outputFile);
						outputStream.write(bytesResult, 0, bytesResult.length);
						outputStream.close();
						FileInputStream fis = new FileInputStream(outputFile);
						try {
							mPlayerVoice.setDataSource(fis.getFD());
						} finally {
							fis.close();
						}
						// While muted, the player is prepared but not started, so a later replay can
						// start it. The notifier is still told it is playing.
						mPlayerVoice.prepare();
						if (!mMuteDuringCall && !mMute) {
							try {
								if (LOG) Log.d(TAG, "VoiceAlarm.postProcess: mVoiceVolume=" + mVoiceVolume);
								mPlayerVoice.setVolume(mVoiceVolume, mVoiceVolume);
							} catch(Exception e) {
								if (LOG) Log.e(TAG, "VoiceAlarm.postProcess: Exception setting volume", e);
							}
							try {
								if (mForceSpeaker) {
									mPlayerVoice.setAudioStreamType(AudioManager.STREAM_RING);
								}
							} catch (Exception e) {
								if (LOG) Log.e(TAG, "VoiceAlarm.postProcess: exception setting STREAM_RING, e=" + e, e);
							}
							mPlayerVoice.start();
						}
						if (mNotifier != null) {
							mNotifier.notifyPlaying();
						}
					} catch (Exception e){
						if (LOG) Log.e(TAG, "VoiceAlarm.postProcess: Exception playing, " + e, e);
						mPlayerVoice = null;
					}
				}
    		}
    	}
    	// Set whatever the outcome, which ends the alert thread's wait for the download.
    	mEndVoiceReq = true;
	}
	@Override
	public void notifyLoadingStatus(int status) {
		if (LOG) Log.i(TAG, "VoiceAlarm.notifyLoadingStatus: status=" + status);
	}

	public static VoiceAlarm getInstance() {		
		return mInstance;
	}

	/**
	 * Returns the music volume saved at construction, or -1 if none was saved.
	 */
	public int getDeviceMusicVolume() {
		return mDeviceVolume;
	}
}
