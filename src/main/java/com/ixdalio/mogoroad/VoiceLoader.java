/*
 * Downloads one URL on a background thread and hands the bytes to an IHttpLoader callback. The
 * constructor adds query parameters and starts the thread at once. run fetches the body and
 * gunzips it when Content-Length exceeds 10. It then reports back through notifyLoadingStatus and
 * postProcess, also after an exception or a non-200 status.
 */
package com.ixdalio.mogoroad;

import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

/**
 * This class is used to load the data at the given URL. You must call the constructor to start
 * the loading and once the loading is finish it calls the method postProcess of the IHttpLoader
 * interface
 * @see IHttpLoader
 */
public class VoiceLoader extends Thread {

	private static final boolean LOG = true;
	
	private IHttpLoader mParent;
	private String mCurUrl;
	private int mReqId = 1;
	
	private final int CONNEC_TIMEOUT_MILLS = 10000;

	private static Thread mLock = null;
	
	public VoiceLoader(String url, IHttpLoader parent) {
		// The url must already carry a query string, since the extra parameters are appended with
		// '&' rather than '?'.
		mCurUrl = url + "&free=1&os=" + Build.VERSION.RELEASE;
		if (LOG) Log.d("IDMOBILE","VoiceLoader.new: url:"+url);
		mParent = parent;
		// The thread starts here, so every field run reads must be assigned before this call.
		start();
	}
	
	public void run() {

		AndroidHttpClient client = null;
		HttpEntity entity = null;
		byte[] byteData = null;
		Exception error = null;
		
		try {
			if (LOG) Log.d("IDMOBILE","VoiceLoader.run: mCurUrl:"+mCurUrl);
			try {
				// These are process-wide system properties, so the change outlasts this request; a
				// failure to set them is ignored.
				System.setProperty("http.proxyHost", "");
				System.setProperty("http.proxyPort", "");
			} catch (Exception e) {
			}
			try {
				HttpGet request = new HttpGet(mCurUrl);
				client = AndroidHttpClient.newInstance("Android");
				HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNEC_TIMEOUT_MILLS);
				HttpConnectionParams.setSoTimeout(client.getParams(), CONNEC_TIMEOUT_MILLS);

				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// Returning here still runs both finally blocks, so for a non-200 status the
					// parent gets postProcess with a null error and null data.
					return;
				}
				entity = response.getEntity();
				Header hContentLength = response.getFirstHeader("Content-Length");
				
				int contentLength = 0;
				try {
					// A missing header gives a null Header. The resulting exception leaves
					// contentLength at 0, so the body is read raw.
					contentLength = Integer.parseInt(hContentLength.getValue());
				} catch (Exception e) {
				}

				// a body longer than 10 bytes is read as GZIP data
				InputStream is = entity.getContent();
				if (contentLength > 10) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPInputStream gzin = new GZIPInputStream(is);
					int b;
					while ((b = gzin.read()) != -1) {
						baos.write(b);
					}
					byteData = baos.toByteArray();
					gzin.close();
					baos.close();
				} else  {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int b;
					while ((b = is.read()) != -1) {
						baos.write(b);
					}
					byteData = baos.toByteArray();
					baos.close();
				}
				

			} catch (Exception e) {
				error = e;
			} finally {
				try {
					if (entity != null) {
						entity.consumeContent();
					}
				} catch (Exception f) {
				}
				if (client != null) {
					client.close();
				}
			}

		} finally {
			if (this.mParent != null) {
				// Callers see ENDLOADING before postProcess, and the request id passed is always
				// 1.
				this.mParent.notifyLoadingStatus(IHttpLoader.STATUS_ENDLOADING);
				if (LOG) Log.d("IDMOBILE","VoiceLoader.run: END, mCurUrl:"+mCurUrl);
				this.mParent.postProcess(mReqId, error, null, byteData);
			}
			// Clearing the parent drops the reference once the callback has been delivered.
			this.mParent = null;
		}
	}
	
}
