/*
 * Fetches a URL with HTTP GET on its own background thread and hands the body to a caller-supplied
 * callback. The constructor appends query parameters, stores the request id and output mode, then
 * starts the thread, so run() begins without any further call. run() reports STATUS_LOADING, reads
 * the body (gunzipping it when Content-Length exceeds 10), and in its finally block reports
 * STATUS_ENDLOADING and calls postProcess with either text or raw bytes, when a parent was given.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class MogoRoadHttpLoader extends Thread {
	static private Thread mLock=null;
	final static private boolean LOG = true;
	private IHttpLoader mParent;
	private int mReqId;
	private String mCurUrl;
	private final int CONNEC_TIMEOUT_MILLS = 10000;
	private boolean mForceBinary = false;

	/**
	 * Both methods are called on the loader thread; postProcess gets a null exception on success
	 * plus either a string or a byte array, depending on forceBinaryOut.
	 */
	public interface IHttpLoader {
		/* At very the beginning and end of a HTTP loading */
		public int STATUS_LOADING = 1;
		public int STATUS_ENDLOADING = 2;
		public void notifyLoadingStatus(int status); 
		public void postProcess(int reqId, Exception e, String result, byte[] rawdata);
	}

	public MogoRoadHttpLoader(int reqid, String url, IHttpLoader parent,
			boolean forceBinaryOut) {
		super();
		//add free=1&os=os_name_and_version at the end of the url
		mCurUrl = url + "&free=1" + "&os=" + Build.VERSION.RELEASE;
		Log.d("IDMOBILE", "MogoRoadHttpLoader.new: url:" + url);

		mParent = parent;
		mReqId = reqid;
		mForceBinary = forceBinaryOut;
		// start() comes last so run() sees every field already set.
		this.start();
	}

	@Override
	public void run() {
		StringBuffer hout = new StringBuffer();
		byte[] rawdata = null;
		Exception exception = null;
		HttpEntity responseEntity = null; 
		AndroidHttpClient client = null;

		if(LOG)Log.d("IDMOBILE", "MogoRoadHttpLoader.run: mCurUrl:" + mCurUrl);
		if(mParent!=null) mParent.notifyLoadingStatus(IHttpLoader.STATUS_LOADING);

		try  {
			if(LOG) System.setProperty("http.proxyHost", "");
			if(LOG) System.setProperty("http.proxyPort", "");			
		} catch (Exception e) {}

		try {
			HttpGet httpGet=new HttpGet(mCurUrl);
			HttpResponse response;

			client = AndroidHttpClient.newInstance("Android");
			HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNEC_TIMEOUT_MILLS);
			HttpConnectionParams.setSoTimeout(client.getParams(), CONNEC_TIMEOUT_MILLS);			
			response = client.execute(httpGet);
			
			// Any other status leaves rawdata null and hout empty with no exception, so the
			// callback gets null bytes or an empty string.
			if (response.getStatusLine().getStatusCode() == 200) {
				responseEntity = response.getEntity(); 
				Header contentLength = response.getFirstHeader("Content-Length");
				int len = 0;
				try {
					// A missing header makes getFirstHeader return null; the exception is
					// swallowed and len stays 0, choosing the plain copy.
					len = Integer.parseInt(contentLength.getValue());
				} catch (Exception e) {}
				
				InputStream is = responseEntity.getContent(); 
				if (len>10) {
					// a known length means the body is gzip-compressed
					ByteArrayOutputStream baos = new ByteArrayOutputStream ();								
					GZIPInputStream zipis = new GZIPInputStream (is);
					int ch;
					while ((ch = zipis.read()) != -1) {
						baos.write (ch);
					}
					rawdata = baos.toByteArray();
					zipis.close();
					baos.close();
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream ();
					int ch;
					while ((ch = is.read()) != -1) {
						baos.write (ch);
					}
					rawdata = baos.toByteArray();
					baos.close();
				}
				if(!mForceBinary) {
					// ISO-8859-1 maps each byte to one char, so no byte is lost; for example
					// "OK:42" becomes "42".
					String rawStr = new String(rawdata, "ISO-8859-1");
					if (rawStr.startsWith("OK:")) {
						rawStr = rawStr.substring(3);
					}
					hout.append(rawStr);
				}
			}
		} catch (Exception e) {
			exception = e;
		} finally {
			if (responseEntity != null) {
				try {
					responseEntity.consumeContent();
				} catch (Exception e) {}
			}
			if (client!=null) client.close();
			
			/* At very the beginning and end of a HTTP loading */
			if(mParent!=null) {
				// Sent even on failure or a non-200 status.
				mParent.notifyLoadingStatus(IHttpLoader.STATUS_ENDLOADING);
				Log.d("IDMOBILE",
						"MogoRoadHttpLoader.run: END, mCurUrl:" + mCurUrl);
				if(mForceBinary) {
					mParent.postProcess(mReqId, exception, null, rawdata);
				} else {
					mParent.postProcess(mReqId, exception, hout.toString(), null);		
				}
			}
			// Cleared so the finished thread no longer holds the callback.
			mParent = null;
		}
	}

}
