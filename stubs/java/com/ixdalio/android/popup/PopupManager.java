/*
 * Stand-in for the popup service: there are no popups. load() starts nothing and returns false,
 * so the caller goes on by itself and the listener is never called.
 */
package com.ixdalio.android.popup;

import android.app.Activity;

import com.ixdalio.android.TaskListener;

public class PopupManager {

	public PopupManager(Activity activity, int appId, String language, boolean test) {
	}

	public boolean load(boolean force, TaskListener listener) {
		return false;
	}

	public int incrementPopupCount(int type) {
		return 0;
	}

	public Popup getStartPopup(int count) {
		return null;
	}

	public boolean shouldPopupAtStart(Popup popup, int count) {
		return false;
	}

	public void updateLastPopupTime(int type) {
	}

	public void abort() {
	}
}
