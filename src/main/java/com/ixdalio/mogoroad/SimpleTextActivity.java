/*
 * Shows a title and body taken from the intent extras "title" and "txt", with links in the body
 * made clickable, and closes when OK is tapped. setText can replace either text later; a null
 * argument leaves that view unchanged.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdalio.android.util.ViewUtil;

public class SimpleTextActivity extends Activity  {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is set before the layout is inflated.
		AppLocale.setLocale(this);
		ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
		setContentView(R.layout.simpletext);
		ViewUtil.applyWindowInsets(findViewById(R.id.st_LinearLayout01));
		// Both extras must be plain Strings; another CharSequence type makes the cast throw.
		String ptitle = (String) this.getIntent().getCharSequenceExtra("title");
		String ptext = (String) this.getIntent().getCharSequenceExtra("txt");
		if (ptitle != null ) {
			TextView title = findViewById(R.id.TitleViewText);
			if (title != null) {
				title.setText(ptitle);
			}
		}
		if (ptext != null ) {
			TextView text = findViewById(R.id.TextViewText);
			// Linkify.ALL turns recognised web addresses, email addresses and phone numbers in the
			// body into links.
			text.setAutoLinkMask(Linkify.ALL);
			text.setClickable(true);
			if (text != null) {
				text.setText(ptext);
			}
		}

		Button validButton = findViewById(R.id.st_ButtonOk);
		validButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SimpleTextActivity.this.finish();
			}
		});

	}


	/**
	 * Unlike onCreate, this does not enable link detection on the body.
	 */
	public void setText(String ptitle, String ptext) {
		if (ptitle != null ) {
			TextView title = findViewById(R.id.TitleViewText);
			if (title != null) {
				title.setText(ptitle);
			}
		}
		if (ptext != null ) {
			TextView text = findViewById(R.id.TextViewText);
			if (text != null) {
				text.setText(ptext);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
	}
	
	@Override
	protected void onPause() {
		SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
		super.onPause();
	}

	
}
