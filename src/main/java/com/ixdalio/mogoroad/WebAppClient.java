/*
 * Shows an HTML page in a WebView and turns the page's mogo: links into calls on MogoRoadMain. The
 * page string holds the HTML followed by §-separated fields after its closing html tag. showPage
 * extracts an item id, lets ImagesCache rewrite the markup, installs the link-handling client and
 * loads the result. While mWaitDownload is set by notifyDownloadInProgress and not yet cleared by
 * notifyFinished, a polling thread defers display and onPageFinished holds back the ready
 * notification. mDataPage also tracks liveness: destroy nulls it and isDestroyed tests it.
 */
package com.ixdalio.mogoroad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.ImagesCache;
import com.ixdalio.common.webapp.WebAppLoader;

public class WebAppClient extends WebView implements ImagesCache.IImagesCacheNotify {

	private static final String TAG = "IDMOBILE";
	private static final boolean LOG = false;

	private String mPageName;
	private Context mContext;
	private String mDataPage;
	private volatile boolean mWaitDownload;
	
	final class JavaScriptInterface {
		@JavascriptInterface
		public void process() {
			// Page scripts call this as webviewReloadPage.process(), and WebView delivers such
			// calls on a background thread, not the UI thread.
			MogoRoadMain.getInstance().reloadWebView(WebAppClient.this, mPageName);
		}
	}
	
	public WebAppClient(Context context, String pageName, String data) {
		super(context);
		
		mPageName = pageName;
		mDataPage = data;
		mContext = context;
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		clearCache(false);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		// Page scripts reach JavaScriptInterface under the name webviewReloadPage.
		this.addJavascriptInterface(new JavaScriptInterface(), "webviewReloadPage");
		
		setBackgroundColor(Color.BLACK);
		
		showPage(context, pageName, data);
	}

	
	public void reloadPage(final Context context, final String pageName, final String data) {
		
		// post queues the update on this view's UI thread, so reloadPage can be called from any
		// thread.
		post(new Runnable() {
			@Override
			public void run() {
				mDataPage = data;
				showPage(context, pageName, data);
			}
		});
	}
	
	public void destroy() {
		mDataPage = null;
		super.destroy();
	}
	
	public void setPhone(String phone) {
		// The argument is spliced into the script text verbatim, so a number works as is, while
		// text must already carry its own quotes.
		this.loadUrl("javascript:" + "setPhone(" + phone + ")");
	}
	
	public void setOrientationChanged(String rotation) {
		this.loadUrl("javascript:" + "_mogoPageRotate(" + rotation + ")");		
	}
	
	private void showPage(final Context context, final String pageName, final String data) {

		// A null page shows nothing and leaves the current content in place.
		if (data == null) {
			return;
		}

		try {
			
			int idx = data.indexOf("</html>");
			if (idx == -1) {
				return;
			}
			
			// Skips the 7 characters of the closing tag and takes the third §-separated field. For
			// a tail of "a§b§42" the item id is "42". With fewer than three fields this throws,
			// and the outer catch leaves the page unshown.
			String itemId = data.substring(idx+7).split("§")[2];
			String content = data.substring(0, idx);
			
			if (LOG) Log.d(TAG,"WebAppCache.showPage: itemId:"+itemId);

			final String html = ImagesCache.getInstance().checkImages(itemId, content, this).replace("**sessname=sessid**", WebAppLoader.getSessionString());
			// The client is installed before any loadDataWithBaseURL call, so the first load
			// already routes links through it.
			setWebviewContent(html, pageName);
	        
			// while images are still downloading, wait (at most 40 s) before displaying the page
			if (mWaitDownload) {
				// The thread sleeps 100 ms between checks and gives up after 40000 ms, about 400
				// polls. On timeout the page is still loaded, possibly with mWaitDownload still
				// true.
				final long time = System.currentTimeMillis();
				
				Thread t = new Thread() {
					public void run() {
						
						if (LOG) Log.d(TAG, "WebAppCache.showPage: Download start. waiting");
						
						while (mWaitDownload) {
							if (System.currentTimeMillis() - time >= 40000) {
								if (LOG) Log.d(TAG, "WebAppCache.showPage: Download waiting TIME_OUT*********");
								break;
							}
							try {
								sleep(100);
							} catch (Exception e) {
							}
						}
						if (LOG) Log.d(TAG, "WebAppCache.showPage: Download. wakeup -> display");
						
						// loadDataWithBaseURL must run on the UI thread, hence the hop back from
						// the polling thread.
						AppUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									loadDataWithBaseURL(WebAppLoader.MAIN_URL, html, "text/html", "UTF-8", null); 
								} catch (Exception e) {
								}
							}
						});
					}
				};
				t.start();
			} else {
				// With no download pending, the page loads at once on the calling thread.
				loadDataWithBaseURL(WebAppLoader.MAIN_URL, html, "text/html", "UTF-8", null); 
			}
			
		} catch (Exception e) {
		}
	}
	
	private void setWebviewContent(final String html, final String pageName) {
		try {
			
			this.getSettings().setJavaScriptEnabled(true);
			this.getSettings().setAllowFileAccess(true);

			setBackgroundColor(Color.BLACK);
			setVerticalScrollbarOverlay(true);
			
			setWebViewClient(new WebViewClient() {
				// Every path returns true, so the WebView never navigates by itself. URLs are
				// matched with contains, so the order of the tests decides which branch wins.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					if (LOG) Log.d(TAG, "WebAppClient.shouldOverrideUrlLoading"+ url);
					
					if (url.contains("mogo:extlink:")) {
						// Drops the 13-character mogo:extlink: prefix, which assumes the URL
						// starts with it, and opens the rest externally.
						String newUrl = url.substring(13);
						MogoRoadMain.getInstance().exitAndOpenUrl(newUrl);
						return true;
					} else if (url.contains("http://")) {
				        MogoRoadMain.getInstance().exitAndOpenUrl(url);
						return true;
					} else if (url.contains("mogo:down") || url.contains("mogo:flat")) {
						// For mogo:down:home, parts[2] is "home". The page's _mogoPageStop hook
						// runs first when its HTML defines it.
						String[] parts = url.split(":");
						if (html.contains("_mogoPageStop()")) {
							WebAppClient.this.loadUrl("javascript:_mogoPageStop()");
						}
						MogoRoadMain.getInstance().showView(parts[2], url.contains("mogo:flat"));
						return true;
				    } else if (url.contains("mogo:native:moreapps")) {
				    	MogoRoadMain.getInstance().viewMoreApps();
				    } else if (url.contains("mogo:native:itinerary")) {
				    	MogoRoadMain.getInstance().viewItinerary();
				    } else if (url.contains("mogo:native:mroadshop")) {
						String udid = AppUtils.getInstance().getSimSerialNumber();
						String lang = AppUtils.getInstance().getIsoLanguageForData();
						final String url2 = MogoRoadMain.BASE_URL + "/profil/mobilepay/?h="+udid+"&lang="+lang+"&free=1&os="+android.os.Build.VERSION.RELEASE;
						MogoRoadMain.getInstance().exitAndOpenUrl(url2);
						return true;
				    } else if (url.contains("mogo:alert")) {
				        // Expects mogo:alert:title:message. Both parts are URL-decoded, so a colon
				        // inside them must be percent-encoded to keep the split intact.
				        String[] parts = url.split(":");				        
				        new AlertDialog.Builder(MogoRoadMain.getInstance())
				        	.setIcon(R.drawable.icondial)
				        	.setTitle(AppUtils.URLDecode(parts[2]))
				        	.setMessage(AppUtils.URLDecode(parts[3]))
				        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        		public void onClick(DialogInterface dialog, int whichButton) {
				        		}
				        	})
				        	.create()
				        	.show();
			        	return true;
			        } else if (url.contains("mogo:native:mroad")) {
				    	MogoRoadMain.getInstance().switchPage(MogoRoadMain.PAGE_MAP);
					} else if (url.contains("mogo:native:depech")) {
				    	MogoRoadMain.getInstance().showDepechePage();
					} else if (url.contains("mogo:native:settings")) {
				    	MogoRoadMain.getInstance().showPrefsPage();
					} else if (url.contains("mogo:native:loginmroad")) {
				    	return true;
					} else if (url.contains("mogo:reboot")) {
				    	MogoRoadMain.getInstance().restartApp();
				    } else if (url.contains("mogo:problem")){
				    	try {
			 				// Builds a bug-report mail with app version, locale, device fields and
			 				// the stored login value, then lets the user pick a mail app. The
			 				// chooser is started with FLAG_ACTIVITY_NEW_TASK because mContext need
			 				// not be an Activity.
			 				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "appsupport@vendor.example" });
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
									"bug report: "+mContext.getString(R.string.app_name));

							StringBuffer sb = new StringBuffer("\n\n-----------------\n");
							sb.append(mContext.getString(R.string.app_name)).append(" version: ").append(AppUtil.getVersionName(mContext)).append(" (").append(AppUtil.getVersionCode(mContext)).append(")\n");
							sb.append("locale: ").append(getResources().getConfiguration().locale.toString()).append("\n");
							sb.append("MANUFACTURER: ").append(Build.MANUFACTURER).append("\n");
							sb.append("MODEL: ").append(Build.MODEL).append("\n");
							sb.append("OS: ").append(Build.VERSION.RELEASE).append("\n");
							sb.append("BUILD: ").append(Build.DISPLAY).append("\n");
							sb.append("HASH: ").append(PreferencesUtil.getPreferences(mContext).getString("login", ""));

							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

							final Intent chooser = Intent.createChooser(
									emailIntent, "Mail");
							chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							mContext.startActivity(chooser);
				    	} catch (Exception e) {
				    	}
				    }else if (url.contains("mogo:")){
				    	// other mogo: links are ignored
				    }
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (LOG) Log.d(TAG, "WebAppClient.onPageFinished");
			    	// While a download is pending, the ready notification and the page's JS hooks
			    	// are skipped for this load.
			    	if (mWaitDownload) {
			    		return;
			    	}
					MogoRoadMain.getInstance().notifyWebPageReady(pageName);
					callJS();
		         }
			});
		} catch (Exception ex) {
		}
	}
	
	private void callJS() {
		// Each hook is invoked only when the page source names it, so pages without the function
		// get no script call.
		if (mDataPage != null && mDataPage.contains("_mogoPageReady()")) {
			this.loadUrl("javascript:_mogoPageReady()");
		}
		if (mDataPage != null && mDataPage.contains("_mogoPageRotate")) {
			int orientationDeg = MogoRoadMain.getInstance().getCurrentOrientationDeg();
			
			this.loadUrl("javascript:_mogoPageRotate("+orientationDeg+")");
		}
	}
	
	public void showWebPage(boolean show) {
		if (show) {
			// The hooks run again each time the page is shown, so _mogoPageRotate receives the
			// orientation current at that moment.
			callJS();
			try {
				requestFocus();
			} catch (Exception ex) {					
			}
		}
	}
	
	public synchronized void notifyFinished() {
		// Clearing the flag lets the polling thread in showPage display the page within about 100
		// ms.
		mWaitDownload = false;
	}

	public synchronized void notifyDownloadInProgress() {
		if (LOG) Log.d(TAG, "WebAppClient.notifyDownloadInProgress");
		mWaitDownload = true;
	}

	public String getPageName() {
		return mPageName;
	}

	public boolean isDestroyed() {
		return mDataPage == null;
	}
	
	public boolean isStillLoading() {
		return mWaitDownload;
	}
}
