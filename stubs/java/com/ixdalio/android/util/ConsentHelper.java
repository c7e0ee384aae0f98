/*
 * Stand-in for the ad-consent form: no consent is needed, so checkConsent() runs the
 * "logic compliant" runnable at once and shows nothing.
 */
package com.ixdalio.android.util;

import android.app.Activity;

public class ConsentHelper {

	private final Runnable logicCompliantRunnable;

	/** consentCompliantRunnable re-applies the screen after a form; no form is shown, so it is not run. */
	public ConsentHelper(Activity activity, Runnable consentCompliantRunnable, Runnable logicCompliantRunnable) {
		this.logicCompliantRunnable = logicCompliantRunnable;
	}

	public void checkConsent() {
		logicCompliantRunnable.run();
	}
}
