/*
 * Walks a route on a background thread and collects the road-info items that lie along it. Either
 * the constructor or newInstanceFromGeoPoints starts the thread at once. run merges all containers
 * into one list, asks GoogleHighwayChecker about the first point and waits up to five seconds for
 * notifyStatusChanged, then takes each segment between consecutive points. Server points near the
 * segment start are fetched again whenever the walk has moved more than 25 km from the last fetch,
 * and the thread polls until postProcess clears mInReq. proceedStep samples each segment about
 * every 20 m and keeps the items in range, filtered by road kind and direction, and the progress
 * and final list go to the IPathInfoDetectionResult callback from the worker thread.
 */
package com.ixdalio.mogoroad.geocoding;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.ixdalio.mogoroad.GoogleHighwayChecker;
import com.ixdalio.mogoroad.IHttpLoader;
import com.ixdalio.mogoroad.MapInfo;
import com.ixdalio.mogoroad.MapInfoContainer;
import com.ixdalio.mogoroad.MogoRoadDataFetcher;
import com.ixdalio.mogoroad.MogoRoadSecureHttpLoader;
import com.ixdalio.mogoroad.StGeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class PathInfoDetection implements Runnable, IHttpLoader,
		GoogleHighwayChecker.IGoogleHighwayChecker {
	private final static boolean LOG = false;
	private static final String TAG = "IDMOBILE";

	private IPathInfoDetectionResult mParent;
	private Thread mThread;
	private Context mContext;
	/**
	 * Set by stopProgress, by a failed request or by a failed step; run checks it between segments
	 * and after each wait, then still delivers the items found so far.
	 */
	private volatile boolean mStopProcess;
	public interface IPathInfoDetectionResult {
		public void setResult(Vector<MapInfo> mapInfos);
		public void setProgress(int max, int cur);
	}
	
	/**
	 * Nearest matching type-2 server point; once set it stays for later steps and segments, and
	 * while it is set it decides the filtering instead of mGoogleCheckType.
	 */
	private StGeoPoint mCurMarker;
	/**
	 * Status from the first highway check, 0 until one arrives; 1 drops item types 3 and 4, and 2
	 * drops types 0 and 1.
	 */
	private int mGoogleCheckType;
	/**
	 * True only while run waits for the first highway status; notifyStatusChanged ignores statuses
	 * that arrive outside that window.
	 */
	private volatile boolean mWait1stGCheck;
	/**
	 * Raised before each server request and cleared by postProcess, which releases run's polling
	 * loop.
	 */
	private volatile boolean mInReq = false;
	Vector<StGeoPoint>serverPoints = new Vector<StGeoPoint>();
	/**
	 * Scratch output for distanceBetween inside proceedStep; index 0 holds metres.
	 */
	private float mresults[]=new float[10];
	
	private Vector<MapInfo>mapInfos;
	/**
	 * Result list; the contains check in proceedStep keeps each item in it at most once.
	 */
	private Vector<MapInfo>mapInfosResult;
	ArrayList<LatLng> mGeoPts;
	private Vector<MapInfoContainer>mInfos;

	private PathInfoDetection() {

	}
	
	public static PathInfoDetection newInstanceFromGeoPoints(
			Context context, 
			IPathInfoDetectionResult parent,
			ArrayList<LatLng> geoPts,
			Vector<MapInfoContainer> infos) {
		
		PathInfoDetection ret = new PathInfoDetection();

		ret.mContext = context;
		ret.mParent = parent;
		ret.mGeoPts = geoPts;
		ret.mInfos = infos;

		ret.serverPoints = new Vector<StGeoPoint>();
		
		ret.mapInfos = new Vector<MapInfo>();
		ret.mapInfosResult = new Vector<MapInfo>();
		ret.mThread = new Thread(ret);
		ret.mThread.start();

		return ret;
	}

	
	public PathInfoDetection(
			Context context, 
			IPathInfoDetectionResult parent,
			ArrayList<LatLng> geoPts,
			Vector<MapInfoContainer> infos) {

		mContext = context;
		mParent = parent;
		mGeoPts = geoPts;
		
		mInfos = infos;
		
		serverPoints = new Vector<StGeoPoint>();
		mapInfos = new Vector<MapInfo>();
		mapInfosResult = new Vector<MapInfo>();

		mThread = new Thread(this);
		mThread.start();
	}

	/**
	 * Interrupting the thread cuts a current sleep short; the thread field is dropped, so
	 * inProgress reports false from then on, even while the worker is still finishing.
	 */
	public void stopProgress() {
		mStopProcess = true;
		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
			mThread = null;
		}
	}

	public boolean inProgress() {
		if (mThread != null)
			return mThread.isAlive();
		else
			return false;
	}

	@Override
	public void run() {

		try {
			for(int i=0; i < mInfos.size(); i++) {
				MapInfoContainer curCont = mInfos.elementAt(i);
				mapInfos.addAll(Arrays.asList(curCont.getList()));
			}
		
			float[] results = new float[10];
			
			String reqUrl = "";
			mWait1stGCheck = false;

			long tWaitCheckStart = 0;
			long tWaitCheckCur = 0;
			
			// The five-second limit counts from the start of run, not from the check request.
			tWaitCheckStart = System.currentTimeMillis();
			
			double lastFirstGeoPtLng = 0.0d, lastFirstGeoPtLat = 0.0d;
			float distFromLastFirstGeoPtReqKm = 0.0f;

			for (int k = 0; k < mGeoPts.size(); k++) {
				if (mStopProcess) {
					break;
				}
				
				if (k == 0) {
			
					GoogleHighwayChecker.getInstance().setEnabled(true);
					GoogleHighwayChecker.getInstance().setHighwayNotifier(this);
					double curLat, curLng;
					curLat = mGeoPts.get(0).latitude;
					curLng = mGeoPts.get(0).longitude;
					// Only the first point is checked; its status applies to the whole route
					// whenever no server marker matches.
					GoogleHighwayChecker.getInstance().setLocation(0.0f, curLat, curLng);
					
					mWait1stGCheck = true;
					
					while(mWait1stGCheck == true){
						tWaitCheckCur = System.currentTimeMillis();
						// Polls every 500 ms; if no status comes within 5 s, mGoogleCheckType
						// keeps its value.
						if (tWaitCheckCur - tWaitCheckStart >= 5000) {
							break;
						}
						try {
							Thread.sleep(500);
						} catch (Exception e) { }
					}
					mWait1stGCheck = false;
					if (mStopProcess) {
						break;
					}
				}
				
			
				double ptStartLat, ptStartLng;
				double ptEndLat, ptEndLng;
				
				if (k > 0) {
					ptStartLat = mGeoPts.get(k-1).latitude;
					ptStartLng = mGeoPts.get(k-1).longitude;
					ptEndLat = mGeoPts.get(k).latitude;
					ptEndLng = mGeoPts.get(k).longitude;
					
					// Zero coordinates mean no request has been made yet; the request at k == 1
					// always sets them.
					if (lastFirstGeoPtLat != 0.0d && lastFirstGeoPtLng != 0.0d) {
						Location.distanceBetween(lastFirstGeoPtLat, lastFirstGeoPtLng, ptStartLat, ptStartLng, results);
						//calc distance in KM since last request
						distFromLastFirstGeoPtReqKm = results[0] / 1000;
					}

					//request data around the first point
					if (k == 1 || distFromLastFirstGeoPtReqKm > 25) {
						// Query fields for the segment start; altitude, direction and speed are
						// sent as zero.
						reqUrl= "&lat="+ptStartLat+"&lon="+ptStartLng+"&alt=0&dir=0&spe=0&tfi=0";
						mInReq = true;
						new MogoRoadSecureHttpLoader(mContext, 1,
								"https://api.roadinfo.example/n/",
								"cmd=" + 8 + "&"
										+ MogoRoadDataFetcher.commonUrl+reqUrl		
										+ "&h=0", this);
						
						lastFirstGeoPtLng = ptStartLng;
						lastFirstGeoPtLat = ptStartLat;
						
						// Blocks until postProcess has parsed the reply or reported a failure, so
						// serverPoints is complete before sampling starts.
						while (mInReq) {
							try {
								Thread.sleep(200);
							} catch (Exception e) { }
						}
						if (mStopProcess == true) {
							break;
						}
					
					}
					
					double dist;// number of 20 m steps
					
					// A 50 m segment gives dist 2.5, which proceedStep turns into three steps
					// after the start.
					Location.distanceBetween(ptStartLat, ptStartLng, ptEndLat, ptEndLng, results);
					dist = results[0] / 20.0;
					
					try {
						proceedStep(dist, ptStartLat, ptStartLng, ptEndLat, ptEndLng);
					} catch (Exception e) {
						// A failed step ends the whole walk rather than skipping the segment.
						mStopProcess = true;
					}
					// k runs from 1 to size minus 1, so the last value reported is one below max.
					mParent.setProgress(mGeoPts.size(), k);
				}
			}
			mParent.setResult(mapInfosResult);

		} catch (Exception e) {
		}
	}

	private void proceedStep(double dist, double ptStartLat, double ptStartLng,
			double ptEndLat, double ptEndLng)
			throws Exception {
		
		double ptMidLat, ptMidLng;
		
		double distBetweenStartEndPts = 0.0d;
		// A segment under 20 m is treated as one step, so its end point is still sampled.
		if (dist < 1.0d) {
			distBetweenStartEndPts = 1.0d;
		} else {
			distBetweenStartEndPts = dist;
		}

		//maxStep is the number of steps between the two points
		long maxStep = (long) distBetweenStartEndPts + 1;
		// With dist 2.5, maxStep is 3 and each step covers 0.4 of the segment, so samples fall at
		// 0, 0.4, 0.8 and 1.2 of its length.
		double latStep = (ptEndLat - ptStartLat)/distBetweenStartEndPts;
		double lngStep = (ptEndLng - ptStartLng)/distBetweenStartEndPts;
		
		long step = 0;
		ptMidLat = 0;
		ptMidLng = 0;
		
		while (true) {
			// Stops early when a sample lands exactly on the end point.
			if (ptMidLat == ptEndLat && ptMidLng == ptEndLng) {
				break;
			}
			// The start sample only sets the position; bearings and matching need a previous
			// sample, so they begin at step 1.
			if (step == 0) {
				ptMidLat = ptStartLat;
				ptMidLng = ptStartLng;
			} else {
				double prevLat = ptMidLat, prevLng = ptMidLng;
				ptMidLat = ptMidLat + latStep; // steps for lat
				ptMidLng = ptMidLng + lngStep; // steps for lng
			
				double dir;
				
				// Heading of travel between the two samples, in degrees from north.
				dir = getAzimuthBearing(prevLat, prevLng, ptMidLat, ptMidLng);
				
				boolean needAdd = false;
				boolean needAdd1 = false, needAdd2 = false;
				
				double curStMinDist = 99999.0f;
				int curSz = serverPoints.size();
				for(int i = 0; i < curSz; i++) {
					StGeoPoint curStGeoPt = serverPoints.elementAt(i);
					Location.distanceBetween(ptMidLat, ptMidLng, curStGeoPt.latitude, curStGeoPt.longitude, mresults);
					double curStDist = mresults[0] / 1000.0f;
							
					if (curStGeoPt.type == 2) {
						// Only type-2 server points within 20 m count, and only if one of their
						// directions is within 30 degrees of the heading; the difference wraps
						// around, so 350 and 10 are 20 apart.
						if (curStDist >= 0.0 && curStDist <= 0.02) {
							// direction between map object and detected point

							double diff1 = Math.abs(dir - curStGeoPt.direc1);
							diff1 = Math.min(diff1, 360.0 - diff1);
							
							needAdd1 = diff1 < 30.0f;
							needAdd2 = false;
							// -1 marks a point with no second direction.
							if (curStGeoPt.direc2 != -1.0) {
								double diff2 = Math.abs(dir - curStGeoPt.direc2);
								diff2 = Math.min(diff2, 360.0 - diff2);
								needAdd2 = diff2 < 30.0f;
							}
							
							needAdd = needAdd1 || needAdd2;
							if (needAdd) {
								if (curStDist < curStMinDist) {
									mCurMarker = curStGeoPt;
									curStMinDist = curStDist;
								}
							}
						}
					}
				}

				float fRay;
				MapInfo curInfo;
				
				for (int w = 0; w < mapInfos.size(); w++) {
					curInfo = mapInfos.elementAt(w);
					needAdd = false;
					Location.distanceBetween(ptMidLat, ptMidLng, curInfo.getLatitude(), curInfo.getLongitude(), mresults);
					// The radius field is in tenths of a kilometre, so 5 gives 500 m.
					fRay = curInfo.getGpsRayon() / 10.0f * 1000.0f;
					
					if ((mresults[0] <= fRay&& mCurMarker != null)) {
						
						// With a server marker, highway 2 drops types 0 and 1 and highway 1 drops
						// types 3 and 4; any other item is kept unless its cardinal value is above
						// zero and differs from the marker's.
						if (mCurMarker.highway == 2 && (curInfo.getType() == 1 || curInfo.getType() == 0)
								|| (mCurMarker.highway == 1 && (curInfo.getType() == 4 || curInfo.getType() == 3))){
								needAdd = false;
						} else {
							needAdd = true;
							needAdd = (curInfo.getCard() > 0 && (mCurMarker.cardinal != curInfo.getCard())) ? false : true;
						}
						
					} else if ((mresults[0] <= fRay)){
						
						// Without a marker, the first highway status applies the same type
						// exclusions, and status 0 keeps every item in range.
						if (mGoogleCheckType > 0) {
							if (mGoogleCheckType == 2 && (curInfo.getType() == 1 || curInfo.getType() == 0)) {
								
								continue;
							}
							if (mGoogleCheckType == 1 && (curInfo.getType() == 4 || curInfo.getType() == 3)) {
							
								continue;
							}
						}
						
						needAdd = true;
					}
					
					if (needAdd && !mapInfosResult.contains(curInfo)) {
						mapInfosResult.add(curInfo);
					}
				}
			
			}
			
			if (step >= maxStep) {
				break;
			}
			step++;
		}
	}
	
	/**
	 * Initial great-circle bearing from point 1 to point 2, with X as latitude and Y as longitude
	 * in degrees, shifted into 0 up to 360, so going due east along the equator gives 90.
	 */
	private double getAzimuthBearing(double P1X, double P1Y, double P2X, double P2Y) {
	 	double delX = ((P2Y*(PI/180))-(P1Y*(PI/180)));
	 	double y = (sin(delX)*cos(P2X*(PI/180)));
	 	double x = (cos(P1X*(PI/180))*sin(P2X*(PI/180)) - sin(P1X*(PI/180))*cos(P2X*(PI/180))*cos(delX));
	 	double bearFrom0 = ((atan2(y, x) * (180.0 / PI))+360.0)%360.0;
	 	return  bearFrom0;
	}

	@Override
	public void notifyLoadingStatus(int status) {
	}

	@Override
	public void postProcess(int status, Exception e, final String s, byte[] data) {
		// A failed request stops the walk and releases the waiting thread.
		if (e != null) {
			mStopProcess = true;
			mInReq = false;
			return;
		}
		try {
			// An empty reply leaves the previous server points in place; any other reply replaces
			// them.
			if (s.length() > 0) {
				String[] array;
				int n, k;
				serverPoints.removeAllElements();

				// A reply of 0 means no points nearby and leaves the list empty.
				if (s.equals("0")) {
					mInReq = false;
					return;
				} else {
					StGeoPoint pt;
					array = s.split("\\$");
					// Each record has 9 fields separated by $, and fields that do not fill a whole
					// record are ignored, so 20 fields give 2 records.
					n = array.length / 9;
					int cpt = 0;
					for (k = 0; k < n; k++) {
						int type;
						double lat, lng, dir1;
						int road_type, add_size, direction, extra;

						type = Integer.parseInt(array[cpt]);
						lat = Double.parseDouble(array[cpt+1]);
						lng = Double.parseDouble(array[cpt+2]);
						dir1 = Double.parseDouble(array[cpt+3]);

						//get optionnal second direction
						double dir2 = -1.0f;
						// An empty or non-numeric second direction leaves -1, which proceedStep
						// treats as absent.
						try {
							dir2 = Double.parseDouble(array[cpt+4]);
						} catch (Exception e1) {
						}

						add_size = Integer.parseInt(array[cpt+5]);
						direction = Integer.parseInt(array[cpt+6]);
						road_type = Integer.parseInt(array[cpt+7]);
						extra = Integer.parseInt(array[cpt+8]);
						cpt += 9;
						// The constructor takes longitude before latitude.
						pt = new StGeoPoint(type, lng, lat, dir1, dir2, add_size, direction, road_type, extra);
						serverPoints.addElement(pt);
					}
				}

			}
		} catch (Exception e1) {
		}
		// Cleared on every path out of this method, so a malformed reply, which keeps only the
		// records parsed before it, never leaves run blocked.
		mInReq = false;
	}

	@Override
	public void notifyStatusChanged(int status) {

		// Only the first status during run's initial wait is kept.
		if (!mWait1stGCheck) {
			return;
		} else {
			mWait1stGCheck = false;
		}
		
		mGoogleCheckType = status;
		// The checker is switched off after one answer, because only the first point is checked.
		GoogleHighwayChecker.getInstance().setEnabled(false);
		GoogleHighwayChecker.getInstance().clean();
	}

}
