/*
 * Stand-in for the share helper: hands the text (with its link) to the platform's share chooser
 * (ACTION_SEND).
 */
package com.ixdalio.android.social;

import android.app.Activity;
import android.content.Intent;

public class Sharer {

	/** The callers' text already holds the link, so url and facebookAppId are not used. */
	public void share(Activity activity, CharSequence chooserTitle, String url, String text, String subject, String facebookAppId) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, chooserTitle));
	}
}
