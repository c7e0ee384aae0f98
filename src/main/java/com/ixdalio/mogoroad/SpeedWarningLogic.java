/*
 * Raises speed-limit alerts for a moving device by matching its GPS position and heading against a
 * list of geo points. setActualPosition stores each fix under mLock and, when the speed alarm is
 * on, compares the speed with the current limit. A background loop started by startScan calls
 * process every 100 ms, but only after setPoints has supplied points. process picks the type-2
 * marker the device is standing at and facing, looks for warning points ahead along the heading,
 * and leaves the chosen limit in mRoadSpeedLimit for getCurSpeedLimit. init must run first,
 * because it creates the point list and the sound player that both paths use.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.location.Location;
import android.media.MediaPlayer;
import android.util.Log;

import com.ixdalio.android.util.AppUtil;

import java.util.Vector;

public class SpeedWarningLogic {
	public static final int TYPE_MARKER = 2;
	public static final double DIFF_DEG = 30.0;
	public static boolean LOG = false;
	/**
	 * Wait times in milliseconds: 20 s between any two sounds, 3 min between over-speed alarms
	 * from setActualPosition, and 30 min before one warning point can be announced again.
	 */
	private final long MIN_DELAY_NEXT_ALARM = 20000;
	private final long MIN_DELAY_MARKER_SPEED_WARNING = 180000;
	private final long MIN_DELAY_SPEED_WARNING_ALARM = 1800000;
	/**
	 * Over-speed alarm margin of 10%: with a limit of 50 the alarm needs more than 55 km/h.
	 */
	private final float SPEED_PCT_KM_MARGIN = 1.1f;
	private final long MILLS_DELAY_OVER_SPEED = 5000;
	/**
	 * Altitude gap in metres beyond which a point is treated as lying on a different level and
	 * skipped.
	 */
	private final double ALTITUDE_DIFF_SKIP = 100.0;
	private final int TYPE_WARNING = 1;

	private static boolean SHOW_TOAST = false;

	private static SpeedWarningLogic mInstance;
	private static Vector<StGeoPoint> m_vPoints = null;
	private static MediaPlayer mPlayer = null;
	private static double m_curDeg = 0;
	private boolean mInitDone;
	private long mLastAlarmTime;

	private long mSpeedAlarmLstNotified;

	private long mOverSpeedSince;
	
	private final Object mLock = new Object(); 
	
	/**
	 * Radii in kilometres: 1 km for markers and for the view at high speed, 200 m for the
	 * slow-speed alarm, and 0.5 km for the view at 60 km/h or less.
	 */
	private final double RAYON_DIST = 1.0;
	private final double RAYON_DIST_ALARM = 0.2;

	private final double RAYON_DISZOOMED = 0.5;
	private final int m_squareSize = 1000;
	private Thread mThread;
	private boolean mRun;
	private float m_kmh;
	private double m_degree = 0;
	/**
	 * Reused output buffer for Location.distanceBetween, whose element 0 holds the distance in
	 * metres.
	 */
	private final float[] mresults = new float[10];
	private double m_curLat;
	private double m_curLon;
	private double m_curAlt;

	private boolean m_fix;
	private int mRoadSpeedLimit;
	public static SpeedWarningLogic getInstance() {
		if (mInstance == null)
			mInstance = new SpeedWarningLogic();
		return mInstance;
	}

	private float mSpeedProcessed;
	/**
	 * Road category, where 1 and 2 are the values compared with point.highway; it is -1 until a
	 * type is set or a marker supplies one.
	 */
	private volatile int mRoadType = -1;
	private float mVolume;
	private StGeoPoint mCurMarker;
	private boolean mSpeedAlarm;
	private final float mKmhViewChange = 60.0f;
	private boolean mWarningFound;
	private Activity activity;

	public void init(Activity activity) {
		if (LOG)
			Log.e("IDMOBILE", "SpeedWarningLogic.init");
		
		this.activity = activity;
		
		// Uses OR-assignment, so once toasts are turned on by one device check they stay on for
		// later init calls.
		SHOW_TOAST |= AppUtil.isIdmobileDevice(activity);

		if (m_vPoints == null)
			m_vPoints = new Vector<StGeoPoint>();
		if (mPlayer == null)
			mPlayer = MediaPlayer.create(activity, R.raw.rf2);
	}

	public void setVolume(float v) {
		if (LOG)
			Log.e("IDMOBILE", "SpeedWarningLogic.setVolume: v=" + v);
		
		mVolume = v;
	}

	public void setGoogleRoadType(int type) {
		if (LOG)
			Log.e("IDMOBILE", "SpeedWarningLogic.setGoogleRoadType: type="
					+ type);
		
		mRoadType = type;
	}

	public void clean() {
		mRun = false;
		mThread = null;
	}

	public double getDirection() {
		return m_degree;
	}

	public double getLatitude() {
		return m_curLat;
	}

	public double getLongitude() {
		return m_curLon;
	}

	public int getRoadType() {
		return mRoadType;
	}

	public boolean isFix() {
		return m_fix;
	}

	public boolean isWarningDetected() {
		return mWarningFound;
	}

	/*
	 * if GPS speed > mRoadSpeedLimit (or mCurMarker.roadSpeed)
	 */
	public boolean isUpLimitedSpeed() {
		// Near-zero speeds never count, and a margin of 1 km/h applies: with a limit of 50, a
		// speed of 51 is not over the limit but 51.5 is.
		if (m_kmh <= 1)
			return false;
		if (mRoadSpeedLimit != 0 && (m_kmh > mRoadSpeedLimit + 1))
			return true;
		return mCurMarker != null && (mCurMarker.roadSpeed > 1)
				&& (m_kmh > mCurMarker.roadSpeed + 1);
	}

	/**
	 * A value of 0 means no limit is known; an active limit from a warning point takes priority
	 * over the current marker's limit.
	 */
	public int getCurSpeedLimit() {
		if (mRoadSpeedLimit != 0)
			return mRoadSpeedLimit;
		else
			return (mCurMarker != null ? mCurMarker.roadSpeed : 0);
	}

	public int getCardinal() {
		if (mCurMarker == null)
			return 0;
		return mCurMarker.cardinal;
	}

	public void startScan() {
		// Prevents a second loop from starting. clean clears mRun and mThread, and the old loop
		// ends on its next pass.
		if (mThread != null)
			return;
		mRun = true;
		mThread = new Thread() {
			public void run() {
				if (LOG)
					Log.e("IDMOBILE",
							"SpeedWarningLogic.startScan: thread started");
				while (mRun) {
					if (mInitDone) {
						// process holds mLock for the whole pass, so setActualPosition and
						// setPoints wait until the pass is finished rather than changing the
						// position or the list partway through.
						synchronized (mLock) {
							try {
								// Takes a snapshot of the speed so that one pass uses one value
								// throughout.
								mSpeedProcessed = m_kmh;
								process();
							} catch (Exception e) {
							}
						}
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
				if (LOG)
					Log.e("IDMOBILE", "SpeedWarningLogic.startScan: thread ended");
			}
		};
		mThread.start();
	}

	public synchronized Vector<StGeoPoint> getPoints() {
		return m_vPoints;
	}

	public synchronized void setPoints(Vector<StGeoPoint> points) {
		// Setting this flag is what lets the scan loop start calling process.
		mInitDone = true;
		
		if  (LOG)
			Log.e("IDMOBILE", "SpeedWarningLogic.setPoints: received Points size:" + points.size());
		
		synchronized (mLock) {
			m_vPoints = points;
		}
	}

	public void process() {
		StGeoPoint p = null;
		int bestId = -1;
		int roadSpeed = -1;
		int idSpeed = -1;
		boolean foundSpeedW = false;
		double closestSpeedW = 9999;
		double closestPoint = 9999;
		double closestSpeed = 9999;
		// More than 1 km from the current marker, its limit and direction no longer apply; the
		// road type stays the last known.
		if (mCurMarker != null) {
			Location.distanceBetween(m_curLat, m_curLon, mCurMarker.latitude, mCurMarker.longitude, mresults);
			if (mresults[0] / 1000.0f > RAYON_DIST)
				mCurMarker = null;
		}
		for (int i = 0; i < m_vPoints.size(); i++) {
			p = m_vPoints.elementAt(i);
			Location.distanceBetween(m_curLat, m_curLon, p.latitude,
					p.longitude, mresults);
			double distPoint = mresults[0] / 1000.0f;
			if (p.type == TYPE_MARKER) {
				// A fallback limit comes from the closest marker within 1 km whose road category
				// matches mRoadType. This is only considered while no marker is current.
				if (mCurMarker == null && distPoint <= RAYON_DIST
						&& distPoint < closestSpeedW) {
					if ((p.highway == 1 && mRoadType == 1)
							|| (p.highway == 2 && mRoadType == 2))
					{
						closestSpeedW = distPoint;
						roadSpeed = p.roadSpeed;
					}
				}
				// A marker can become current only within 20 m of the device.
				if (distPoint >= 0 && distPoint <= 0.02) {
					double diffAltitude = Math.abs(p.altitude - m_curAlt);
					if (m_curAlt > 0 && diffAltitude > ALTITUDE_DIFF_SKIP) {
						if (LOG) {
							Log.e("IDMOBILE",
									"SpeedWarningLogic.process: Marker skip diff altitude > 100.0 m, dalt="
											+ diffAltitude);
						}
						continue;
					}
					double diff = Math.abs(m_degree - p.direc1);
					// Finds the shortest angle around the circle: a heading of 350 and a direc1 of
					// 10 give min(340, 20) = 20, which is under 30, so they match.
					diff = Math.min(diff, 360.0 - diff);
					boolean found = diff < DIFF_DEG;

					// A direc2 of -1 means the marker has only one direction.
					if (p.direc2 != -1.0) {
						diff = Math.abs(m_degree - p.direc2);
						diff = Math.min(diff, 360.0 - diff);
						found |= diff < DIFF_DEG;
					}
					if (found) {
						if (LOG) {
							Log.e("IDMOBILE",
									"SpeedWarningLogic.process: MARKER FOUND, roadSpeed="
											+ p.roadSpeed + " lat="
											+ p.latitude + " lon="
											+ p.longitude + " direc1="
											+ p.direc1);
						}
						if (!GoogleHighwayChecker.isNull()) {
							GoogleHighwayChecker.getInstance()
									.setEnabled(false);
						}
						// When several markers match, the nearest one becomes current and sets the
						// road category.
						if (distPoint < closestPoint) {
							mRoadType = p.highway;
							mCurMarker = p;
							closestPoint = distPoint;
							bestId = i;
						}
					}
					
				}
			} else {
				boolean warning = false;
				// Skips warning points on the other road category, checked against the current
				// marker if there is one, or otherwise against mRoadType.
				if (mCurMarker == null) {
					if ((p.highway == 1 && mRoadType == 2)
							|| (p.highway == 2 && mRoadType == 1))
						continue;
				} else {
					if ((p.highway == 1 && mCurMarker.highway == 2)
							|| (p.highway == 2 && mCurMarker.highway == 1))
						continue;
				}
				// The closest warning point within 1 km is kept as a fallback limit, even if it is
				// behind the device or facing the other way.
				if (distPoint <= RAYON_DIST && distPoint < closestSpeed) {
					closestSpeed = distPoint;
					idSpeed = i;
				}
				// Above 60 km/h the view covers 1 km; otherwise it covers 0.5 km.
				if (mSpeedProcessed > mKmhViewChange ? distPoint > RAYON_DIST
						: distPoint > RAYON_DISZOOMED)
					continue;
				double diffAltitude = Math.abs(p.altitude - m_curAlt);
				if (m_curAlt > 0 && diffAltitude > ALTITUDE_DIFF_SKIP) {
					if (LOG) {
						Log.e("IDMOBILE",
								"SpeedWarningLogic.process: Marker skip diff altitude > 100.0 m, dalt="
										+ diffAltitude);
					}
					continue;
				}
				// Splits the offset into an east-west part (same latitude) and a north-south part
				// (same longitude), each scaled so that the view radius equals 1.
				Location.distanceBetween(m_curLat, m_curLon, m_curLat,
						p.longitude, mresults);
				double xDist = mresults[0]
						/ (mSpeedProcessed > mKmhViewChange ? 1000.0f : 500.0f);
				Location.distanceBetween(m_curLat, m_curLon, p.latitude,
						m_curLon, mresults);
				double yDist = mresults[0]
						/ (mSpeedProcessed > mKmhViewChange ? 1000.0f : 500.0f);
				// Converts the offset to a 1000-unit square centred on the device, with x positive
				// to the east and y negative to the north, as on a screen.
				int x1 = (int) (xDist * m_squareSize / 2.0);
				int y1 = (int) (yDist * -1.0 * m_squareSize / 2.0);

				if (m_curLon > p.longitude)
					x1 = x1 * -1;
				if (m_curLat > p.latitude)
					y1 = y1 * -1;
				// rotate the point offset into the current heading frame
				double ang = (360 - m_degree) * (Math.PI / 180);
				double x2 = x1 * Math.cos(ang)
						- (y1) * Math.sin(ang);
				double y2 = x1 * Math.sin(ang)
						+ (y1) * Math.cos(ang);
				double rayonA = Math.sqrt(Math.abs(x2 * x2) + Math.abs(y2 * y2));
				double sinusA = Math.abs(y2) / rayonA;
				double angleRadA = Math.asin(sinusA);
				// Gives the point's angle away from the forward/backward axis; 0 means dead ahead
				// or dead behind. A point at the centre is given 0, which also avoids dividing by
				// a zero radius.
				double angleDegA = (Math.PI / 2 - angleRadA) * 180 / Math.PI;
				if ((int) x2 == 0 && (int) y2 == 0) {
					angleDegA = 0;
				}
				double diff = Math.abs(m_degree - p.direc1);
				diff = Math.min(diff, 360.0 - diff);
				boolean sameDir = diff < DIFF_DEG;
				if (p.direc2 != -1.0) {
					diff = Math.abs(m_degree - p.direc2);
					diff = Math.min(diff, 360.0 - diff);
					sameDir |= diff < DIFF_DEG;
				}
				// The device's heading must match the point's direction, and the point must also
				// lie within 30 degrees of the device's axis.
				if (sameDir && angleDegA > DIFF_DEG)
					sameDir = false;

				p.sameDir = sameDir;
				double speed = mSpeedProcessed;
				// The point must be ahead of the device (y2 at most 0) and closer to straight
				// ahead than to the side.
				if (p.sameDir && y2 <= 0
						&& Math.abs(y2) - Math.abs(x2) >= 0) {
					boolean verif = false;
					// At 50 km/h or less the point must be within 200 m. Faster than that, it must
					// be reached within 15 s: at 90 km/h (25 m/s), 0.3 km takes 12 s, so the check
					// passes.
					if (speed <= 50.0) {
						if (distPoint <= RAYON_DIST_ALARM)
							verif = true;
					} else {
						double speedCond = (speed * 1000.0) / 3600.0;
						double time = (distPoint * 1000.0) / speedCond;
						if (time <= 15.0)
							verif = true;
					}
					if (LOG)
						Log.d("IDMOBILE",
								"SpeedWarningLogic.process: nearSpeedWarning="
										+ verif);
					boolean speedW = false;
					if (LOG)
						Log.d("IDMOBILE",
								"SpeedWarningLogic.process: p.roadSpeed="
										+ p.roadSpeed + " speed=" + speed);

					if (verif && p.roadSpeed > 0 && speed > p.roadSpeed)
						speedW = true;
					if (LOG)
						Log.d("IDMOBILE", "SpeedWarningLogic.process: alert="
								+ speedW);

					if (verif) {
						if (LOG)
							Log.e("IDMOBILE",
									"SpeedWarningLogic.process: FOUND SPEED WARNING, roadSpeed="
											+ p.roadSpeed);
						// A warning point near enough sets the active limit even when the speed is
						// below it; only speedW triggers the sound.
						mRoadSpeedLimit = p.roadSpeed;
						foundSpeedW = true;
					}
					warning = speedW;
				}
				// Each point is announced at most once in 30 minutes, and its announced flag
				// clears only after that time has passed.
				if (p.sameDir && !p.announced && warning) {
					if (System.currentTimeMillis() - p.announcedTime > MIN_DELAY_SPEED_WARNING_ALARM) {
						p.announced = true;
						p.announcedTime = System.currentTimeMillis();
						if (LOG)
							Log.e("IDMOBILE",
									"SpeedWarningLogic.process: play speed alert from warning point");

						if (SHOW_TOAST) {
							STCore.showToast(activity,
									"Warning point, p.roadSpeed="
											+ p.roadSpeed);
						}
						playSpeedAlert();
					}
				} else if (p.announced) {
					if (System.currentTimeMillis() - p.announcedTime > MIN_DELAY_SPEED_WARNING_ALARM)
						p.announced = false;
				}
			}
		}
		// At a marker the limit is reset to 0, so getCurSpeedLimit falls back to the marker's
		// roadSpeed; mWarningFound keeps its earlier value in this case.
		if (bestId != -1) {
			mRoadSpeedLimit = 0;
			return;
		}
		mWarningFound = foundSpeedW;

		if (foundSpeedW) {
			return;
		}
		mRoadSpeedLimit = 0;
		if (mCurMarker == null) {
			// With no current marker, the limit comes from whichever is closer: the matching
			// marker found within 1 km, or the closest warning point.
			if (closestSpeedW != 9999 && closestSpeed != 9999) {
				if (closestSpeedW < closestSpeed)
					mRoadSpeedLimit = roadSpeed;
				else
					mRoadSpeedLimit = m_vPoints.elementAt(idSpeed).roadSpeed;
			} else if (closestSpeedW != 9999)
				mRoadSpeedLimit = roadSpeed;
			else if (closestSpeed != 9999) {
				mRoadSpeedLimit = m_vPoints.elementAt(idSpeed).roadSpeed;
			}
		}
	}

	private void playSpeedAlert() {
		// Any two sounds are spaced at least 20 s apart, whichever path asked for them.
		if (System.currentTimeMillis() - mLastAlarmTime < MIN_DELAY_NEXT_ALARM)
			return;

		mLastAlarmTime = System.currentTimeMillis();

		ScreenWake.wakeUp();

		// When muted, the screen is still woken and the timestamp is still updated, but no sound
		// plays.
		if (!VoiceAlarm.getInstance().isMute()) {
			mPlayer.seekTo(0);
			try {
				mPlayer.setVolume(mVolume, mVolume);
			} catch (Exception e) {
			}
			mPlayer.start();
		}
	}

	public void setActualPosition(double latitude, double longitude,
			double altitude, double degree, float kmh, boolean fix) {
		synchronized (mLock) {
			m_fix = fix;
			m_kmh = kmh;
			// Speed and fix status are always stored, but position and heading change only when
			// there is a fix, so process keeps using the last fixed position.
			if (fix) {
				m_curLat = latitude;
				m_curLon = longitude;
				m_curAlt = altitude;
				m_degree = degree;
			}
			if (LOG)
				Log.e("IDMOBILE",
						"SpeedWarningLogic.setActualPosition: RF setActual pos, fix="
								+ fix);
		}
		
		if (!mSpeedAlarm)
			return;
		int curSpeedLimit = getCurSpeedLimit();

		// Needs real movement and a known positive limit.
		if (!(kmh > 1) || curSpeedLimit <= 0)
			return;
		if (System.currentTimeMillis() - mSpeedAlarmLstNotified < MIN_DELAY_MARKER_SPEED_WARNING)
			return;

		if (kmh > curSpeedLimit * SPEED_PCT_KM_MARGIN) {
			// The first sample over the limit only starts the timer; the alarm sounds on a later
			// sample taken at least 5 s after it.
			if (mOverSpeedSince == 0) {
				mOverSpeedSince = System.currentTimeMillis();
				return;
			}
			if (System.currentTimeMillis() - mOverSpeedSince < MILLS_DELAY_OVER_SPEED)
				return;

			mSpeedAlarmLstNotified = System.currentTimeMillis();
			
			// The sound is started on its own thread, so the caller of setActualPosition does not
			// wait for it.
			new Thread() {
				@Override
				public void run() {
					if (LOG)
						Log.e("IDMOBILE",
								"SpeedWarningLogic.setActualPosition: play speed alert, curSpeedLimit="
										+ curSpeedLimit);
					playSpeedAlert();
					if (SHOW_TOAST)
						STCore.showToast(activity, "curSpeedLimit="
								+ curSpeedLimit);
				}
			}.start();
		} else {
			// Dropping to or below the margin resets the timer. After an alarm the timer is not
			// reset, so if the speed is still too high after the 3-minute wait, the next alarm
			// fires at once.
			mOverSpeedSince = 0;
		}

	}

	public void setSpeedAlarm(boolean active) {
		mSpeedAlarm = active;
	}

	public String getKmh() {
		// The speed is truncated, not rounded: 59.9 km/h becomes "59".
		return (int) m_kmh + "";
	}

	public static boolean isNull() {
		return null == mInstance;
	}

}
