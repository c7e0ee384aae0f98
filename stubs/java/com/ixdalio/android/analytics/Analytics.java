/* Stand-in for the analytics service: events and errors go to the log only, nothing is sent. */
package com.ixdalio.android.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {

	private static final String TAG = "Analytics";
	private static final Analytics INSTANCE = new Analytics();

	/** context may be null. */
	public static Analytics getInstance(Context context) {
		return INSTANCE;
	}

	public static void setAnalyticsCollectionEnabled(boolean enabled) {
		Log.d(TAG, "collection enabled=" + enabled);
	}

	public void onEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public void onError(String error) {
		Log.d(TAG, "error " + error);
	}

	public void onStartSession() {
		Log.d(TAG, "start session");
	}

	public void onEndSession() {
		Log.d(TAG, "end session");
	}
}
