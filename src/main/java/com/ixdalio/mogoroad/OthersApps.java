/*
 * Shows a remote page listing other apps in a WebView and turns its custom mogo: links into app
 * actions. onCreate builds the page URL from the locale, the app version and the OS release and
 * loads it. The WebViewClient intercepts each navigation: extlink returns the target URL to the
 * caller as the activity result and finishes, down opens ListApps, share opens a Sharer, and mail
 * and problem open an email chooser. shouldOverrideUrlLoading returns true on every path, so the
 * WebView itself never follows a link. Resume and pause are reported to the background service
 * helper.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixdalio.android.social.Sharer;
import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.common.utils.AppUtils;

import java.util.Locale;

/**
 * Shows the other apps page in a web view
 */

public class OthersApps extends Activity {

	private static final String EMAIL_TO= "support@vendor.example";

	private static final boolean LOG = SwissTrafficApplication.LOG;

	private Toast									mToast;
	private BackgroundServiceHelper backgroundServiceHelper = SwissTrafficApplication.getInstance().getBackgroundServiceHelper();
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
		ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
		
        setContentView(R.layout.moreapp);
		ViewUtil.applyWindowInsets(findViewById(R.id.root));
		
		// The toast is created with empty text, then given the wait text and shown while the page
		// loads.
		mToast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setText(getResources().getString(R.string.WAIT));
		mToast.show();

		WebView webview = findViewById(R.id.webview);

		webview.setBackgroundColor(Color.BLACK);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				if (url.contains("mogo:extlink:")) {
					try {
						final String extUrl = url.substring(13);
						Intent resultIntent = new Intent();
						resultIntent.putExtra("url", extUrl);
				        setResult(Activity.RESULT_OK, resultIntent);
						OthersApps.this.finish();
					} catch (Exception e) {
						// ignore
					}
				}
				if (url.startsWith("mogo:down:")) {					
					// "mogo:down:" is 10 characters; the rest of the URL is passed to ListApps as
					// its page parameter.
					final String param = url.substring(10);
					Intent intent= new Intent(getApplicationContext(), ListApps.class);
					intent.putExtra(ListApps.PAGE_PARAMETER, param);
					startActivity(intent);
					return true;
				}
				if (url.contains("mogo:share:")) {
					String message= getString(R.string.share_app) + " " + "http://dl.vendor.example/roadapp";
					String facebookAppId= getString(R.string.facebook_app_id);
					Sharer sharer= new Sharer();
					sharer.share(OthersApps.this, null, "http://dl.vendor.example/roadapp", message, null, facebookAppId);
					return true;
				}
				if (url.contains("mogo:mail:")) {
					// The text after "mogo:mail:" is split on colons into address, subject and
					// body. "mogo:mail:to:Hi:Text" gives "to", "Hi" and "Text"; missing parts stay
					// empty and any parts after the third are dropped.
					String[] s = url.substring(10).split(":");
					String address ="";
					String subject="";
					String content="";
					try {address=s[0];} catch (Exception e2) {}
					try {subject=s[1];} catch (Exception e2) {}
					try {content=s[2];} catch (Exception e2) {}

					String []addressA = { address };
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL, addressA);
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, content);
					startActivity(Intent.createChooser(intent, "Mail"));

					return true;
				}
				if (url.contains("mogo:problem")) {
					try {
						final Intent sendIntent= new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { EMAIL_TO });
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report: "+getString(R.string.app_name));
						// The leading blank lines leave room for the user's text above the
						// separator. Below it go the version name and code, locale, device maker,
						// model, OS release, build display and the stored login, which is empty
						// when none is saved.
						StringBuffer content= new StringBuffer("\n\n-----------------\n");
						content.append(getString(R.string.app_name)).append(" version: ")
							.append(AppUtil.getVersionName(OthersApps.this)).append(" (").append(AppUtil.getVersionCode(OthersApps.this)).append(")\n");
						content.append("locale: ").append(getResources().getConfiguration().locale.toString()).append("\n");
						content.append("MANUFACTURER: ").append(Build.MANUFACTURER).append("\n");
						content.append("MODEL: ").append(Build.MODEL).append("\n");
						content.append("OS: ").append(Build.VERSION.RELEASE).append("\n");
						content.append("BUILD: ").append(Build.DISPLAY).append("\n");
						SharedPreferences settings= PreferencesUtil.getPreferences(getBaseContext());
						String token= settings.getString("login", "");
						content.append("HASH: ").append(token);
						
						
						sendIntent.putExtra(Intent.EXTRA_TEXT, content.toString());
						startActivity(Intent.createChooser(sendIntent, "Mail"));
					} catch (Exception e2) {}
				}
				// Returning true for every URL keeps the WebView from loading any link itself,
				// unrecognised ones included.
				return true;
			}
		});
		Locale loc = getResources().getConfiguration().locale;
		// The two-letter ISO language code is used, for example "es" (not "sp" from "spa").
		String moreAppsUrl= "https://moreapps.vendor.example/ourapps/multipage/index.php?" +
				"p0=android-swisstraffic-header-New" +
				"&p1=android-moreapps-New2" +
				"&lang="+loc.getLanguage().substring(0,2) +
				"&country="+getResources().getConfiguration().locale.getCountry() +
				"&app=com.ixdalio.mogoroad"+
				"&ver="+AppUtils.getInstance(this).getVersionCode()+
				"&dev=android"+
				"&free=1&os=" + Build.VERSION.RELEASE;
		
		if(LOG) Log.d("IDMOBILE", "OthersApps.onCreate: url="+moreAppsUrl);
		webview.loadUrl(moreAppsUrl);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		backgroundServiceHelper.onActivityResumed(this);
	}
	
	@Override
	protected void onPause() {
		// The helper is told before super.onPause, the reverse of onResume, where it is told after
		// super.
		backgroundServiceHelper.onActivityPaused(this);
		super.onPause();
	}
    
}
