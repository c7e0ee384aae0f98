/*
 * Shows a web page listing other apps in a WebView, with a URL built from a page parameter plus
 * the locale, the app version code and the OS release. Navigation inside the page is blocked, and
 * links carrying an external-link marker are opened with a view intent, after which the activity
 * closes. Resume and pause are reported to the background service helper.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.ViewUtil;

public class ListApps extends Activity {

	public static final String PAGE_PARAMETER = "param";
	
	private Toast mToast;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
		setContentView(R.layout.moreapp);
		ViewUtil.applyWindowInsets(findViewById(R.id.root));

        // One toast with the wait message is created and shown when the screen opens.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	mToast.setText(getResources().getString(R.string.WAIT));
    	mToast.show();
		
	    WebView webView;
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // external link
                if (url.contains("mogo:extlink:")) {
                    try {
                        // Drops the first 13 characters, which is the length of the marker, so the
                        // marker must begin the URL: mogo:extlink:X yields X. Launch failures are
                        // ignored and the activity stays open.
                        String link = url.substring(13);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(link));
                        startActivity(i);
                        finish();
                    } catch (Exception e) {}
                }

                return true;
            }
        });

        String languageRAW= getResources().getConfiguration().locale.getLanguage();
        // The two-letter ISO language code, for example "es" (the first two letters of "spa"
        // would give "sp").
        languageRAW = languageRAW.substring(0, 2);

        String countryRAW= getResources().getConfiguration().locale.getCountry();
        String ver = AppUtil.getVersionCode(this);
        String page = getIntent().getStringExtra(PAGE_PARAMETER);
        Log.d("ROADAPP", "ListApps.onCreate: page:"+page);
        // With no page extra the default page is used; in both cases the query parameters are
        // appended, for example lang=fr and country=CH for a French-Swiss locale.
        if (page == null) page = "p0=android-moreapps"; // Default display
        page = page.trim() + "&lang="+languageRAW+"&country="+countryRAW+"&app=comidmobilemogoroad&ver="+ver+"&dev=android&free=1&os="+ android.os.Build.VERSION.RELEASE;

        String url = "https://moreapps.example/ourapps/multipage/index.php?"+ page;
        if (SwissTrafficApplication.LOG) Log.d("ROADAPP", "ListApps.onCreate: url="+url);
        webView.loadUrl(url);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
         // The helper hears of resume after the framework's onResume, and of pause before
         // super.onPause.
         SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
	}

	@Override
    protected void onPause() {
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
        super.onPause();
	}
		
}
