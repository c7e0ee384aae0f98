/*
 * Classifies the road at the current position as highway, ordinary road or unknown from a
 * reverse-geocoded address, and reports changes to a single notifier. A shared instance receives
 * positions through setLocation and starts a check only while the status is unknown. A check
 * notifies TYPE_CHECK and then looks up the address on a background thread, at most once per 20
 * seconds. The thread stores the result in the volatile status and notifies only confirmed road or
 * highway results.
 */
package com.ixdalio.mogoroad;

import com.ixdalio.mogoroad.geocoding.Address;
import com.ixdalio.mogoroad.geocoding.AddressProvider;

public class GoogleHighwayChecker {

	public interface IGoogleHighwayChecker {
        void notifyStatusChanged(int status);
	}

	private IGoogleHighwayChecker mParentNotif;

	
	private double mLat, mLon;
	private static GoogleHighwayChecker mInstance = null;
	private long mCheckTime;

	public static final int TYPE_CHECK = 0;
	public static final int TYPE_ROAD_CONFIRMED = 1;
	public static final int TYPE_HIGHWAY_CONFIRMED = 2;
	public static final int TYPE_UNKNOWN = -1;

	public static final int GOOGLEAPI_TIMEOUT = 4000;
	
	private Address mAddress;
	private boolean mEnabled = true;
	
	private static final boolean LOG = false;
	private String mShortName = "";
	
	private volatile int mStatus = TYPE_UNKNOWN;
	
	/**
	 * Only the first notifier is kept; later calls are ignored until clean() clears it.
	 */
	public synchronized void setHighwayNotifier(IGoogleHighwayChecker parent) {
		if (mParentNotif == null) mParentNotif = parent;
	}

	/**
	 * Singleton implementation.
	 */	
	public static synchronized GoogleHighwayChecker getInstance() {
		if (mInstance == null) {
			mInstance = new GoogleHighwayChecker();
		}
		
		return mInstance;		
	}
	
	
	private final synchronized void setNewStatus(int status) {
		mStatus = status;

		if (mParentNotif != null) 
		    mParentNotif.notifyStatusChanged(status);

		if (mStatus == TYPE_CHECK) {
			doGoogleCheck();
		}
	}
	
	public synchronized void setLocation(float speed, double lat, double lon)
	{
		mLat = lat;
		mLon = lon;
	

        if (!mEnabled) {
        	mStatus = TYPE_UNKNOWN;
        	return;
        }		
	
        // Once a check is running or a type is confirmed, further positions start nothing until
        // the status returns to unknown.
        if (mStatus != TYPE_UNKNOWN) return;
	
        setNewStatus(TYPE_CHECK);
    }
		
	private final void doGoogleCheck() {
		if (mParentNotif == null) {
			mStatus = TYPE_UNKNOWN;
			return;
		}

		// Throttle: within 20 seconds of the last started check, the status drops back to unknown
		// without a lookup, so a later setLocation call retries.
		if (System.currentTimeMillis() - mCheckTime < 20000) {
			mStatus = TYPE_UNKNOWN;
			return;
		}
		mCheckTime = System.currentTimeMillis();
		
		// Look up the road type of the current location in the background
		new Thread() {
			public void run() {
				mAddress = null;
				
				int status;
				try {
					status = getRoadType(mLat, mLon);
				} catch(Exception e) { e.printStackTrace(); 
					status = TYPE_UNKNOWN;
				}

				mStatus = status;
				IGoogleHighwayChecker notif = mParentNotif;
				// An unknown result (-1) is stored without notifying, which lets the next
				// setLocation call start another check.
				if (status > 0 && notif != null) notif.notifyStatusChanged(status);
			}
		}.start();
	}

	/**
	 * Only addresses of type route can be highways: the short names A1.1, 20, 16 and 10, or any
	 * name of up to three characters starting with A or E. For example, A12 and E25 qualify but
	 * A123 does not. Other addresses count as roads, and a null address gives unknown.
	 */
	public static int getRoadType(double lat, double lon) {
		Address address = AddressProvider.getAddress(lat, lon, AppLocale.getLang());
        if (address != null) {
	        if (address.mType.equals("route")) {
	        	if (address.mShortName.equals("A1.1")) 
	        		return TYPE_HIGHWAY_CONFIRMED;
	            if (address.mShortName.equals("20")) 
	            	return TYPE_HIGHWAY_CONFIRMED;
	           if (address.mShortName.equals("16")) 
	    	        return TYPE_HIGHWAY_CONFIRMED;
	           if (address.mShortName.equals("10")) 
    	        return TYPE_HIGHWAY_CONFIRMED;
	            if (address.mShortName.startsWith("A") && address.mShortName.length() <= 3) 
	            	return TYPE_HIGHWAY_CONFIRMED;
	            if (address.mShortName.startsWith("E") && address.mShortName.length() <= 3) 
	            	
	            	return TYPE_HIGHWAY_CONFIRMED;
	        }

		    return TYPE_ROAD_CONFIRMED;
        }

        return TYPE_UNKNOWN;
    }
	
	/**
	 * Whether no instance has been created yet.
	 * @return boolean
	 */
	public static boolean isNull() {
		return mInstance == null;
	}
	
	/**
	 * Releases the notifier and the singleton instance.
	 */
	public void clean() {
		// Clearing the static instance makes the next getInstance() build a new checker, while
		// references already held keep the old one.
		mParentNotif = null;
		
		// We set the variables to null
		mInstance = null;
	}

	public String getShortName() {
		return mShortName;
	}
	
	public int getStatus() {
		return mStatus;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
