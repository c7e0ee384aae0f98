/*
 * Posts form data from a background thread and hands the response text back to an IHttpLoader. The
 * constructor stores the request, appends client parameters to the body and starts the thread at
 * once. run clears the HTTP proxy properties, opens a POST stream through NetworkUtil, reads the
 * body as gzip or, if that fails, as raw bytes, and decodes it as ISO-8859-1. In its finally block
 * run closes the stream and, when a parent is set, sends STATUS_ENDLOADING and then postProcess
 * with the request id, any exception and the text. getSocketFactory builds a TLS socket factory
 * whose only trusted authority is a certificate read from a raw resource.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ixdalio.android.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class MogoRoadSecureHttpLoader extends Thread	{

	private String							mCurUrl;
	private String							mCurData;
	/**
	 * Handed back unchanged in postProcess so the parent can tell its requests apart.
	 */
	private int								mReqId;

	
	/**
	 * Receives both callbacks; it is cleared after they run, so each loader reports at most once.
	 */
	private IHttpLoader					mParent;

	private Context context;

	private static final boolean LOG= SwissTrafficApplication.LOG;
	private static final String TAG= "IDMOBILE";
	
	private static final int CONNEC_TIMEOUT_MILLS= 10000;
	
	public MogoRoadSecureHttpLoader(Context context, int reqId, String url, String data, IHttpLoader parent)
	{
		this.context= context;
		mCurUrl = url;
		// The body always gets the free flag and the OS release appended; for data "cmd=5" on
		// release "13" it becomes "cmd=5&free=1&os=13". A null data would be concatenated as the
		// text "null".
		mCurData = data + "&free=1&os=" + Build.VERSION.RELEASE;
		mParent = parent;
		mReqId = reqId;
		// The thread starts as soon as the object exists, so callers only construct it; calling
		// start again would throw IllegalThreadStateException.
		start();
	}
	
	private static SSLSocketFactory getSocketFactory(Context context) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, KeyManagementException {

	    // Chargement de votre Certificat SSL
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    Certificate ca;
	    
	    // The raw resource is parsed as one X.509 certificate and stored under the alias "ca" in a
	    // key store that was loaded empty just before.
	    InputStream caInput= new BufferedInputStream(context.getResources().openRawResource(R.raw.pro_swiss_traffic_com_crt));
	    ca = cf.generateCertificate(caInput);

	    // Création d'un KeyStore utilisant le type de certificat
	    String keyStoreType = KeyStore.getDefaultType();
	    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	    keyStore.load(null, null);
	    keyStore.setCertificateEntry("ca", ca);

	    // Création d'un TrustManager disant de faire confiance au AC
	    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	    tmf.init(keyStore);

	    // Créer un SSLContext et l'initialise avec le TrustManager créé précédemment
	    SSLContext contextSsl = SSLContext.getInstance("TLS");
	    // No key managers or random source are given, so the context uses its defaults for those
	    // and trusts only the store built above.
	    contextSsl.init(null, tmf.getTrustManagers(), null);

	    return contextSsl.getSocketFactory();
	}

	private static InputStream getInputStream(Context context, String url, String data, boolean post) throws IOException {
		// Forwards to NetworkUtil with the 10-second connection timeout; run calls this with post
		// set to true.
		return NetworkUtil.getInputStreamUsingURLConnection(url, data, post, null, null, 
				CONNEC_TIMEOUT_MILLS);
	}

    public void run()	{
    	byte[] data= null;
    	Exception exception= null;
		// Stays empty when the request fails, so postProcess then receives an empty string
		// together with the exception.
		StringBuffer str= new StringBuffer();
		InputStream inputStream= null;
    	try {
        	// Clear the "http.proxyHost/Port" system properties.
    		try {
	    		// System properties are process-wide, so this clears any HTTP proxy setting for
	    		// the whole app, not just for this request.
	    		System.setProperty("http.proxyHost", "");
	        	System.setProperty("http.proxyPort", "");
        	} catch (Exception e) {
				// ignore
			}
    		try {
        		inputStream= getInputStream(context, mCurUrl, mCurData, true);
			} catch (Exception e) {
				// The return still passes through the finally blocks below, so the parent is told
				// about the failure.
				exception= e;
	    		return;
			} finally {
	    		if (inputStream != null) {
		        	try {
		    			boolean ok= true;
		    			ByteArrayOutputStream buffer= null;
		        		try {
			    			buffer= new ByteArrayOutputStream();
			    			// A body that is not gzip data makes the GZIPInputStream constructor
			    			// or read throw IOException, which switches to the raw read below.
			    			GZIPInputStream zip= new GZIPInputStream(inputStream);
			    			int b;
			    			while ((b= zip.read()) != -1) {
			    				buffer.write(b);
			    			}
			    			data= buffer.toByteArray();
			    			zip.close();
			    			buffer.close();
		        		} catch (IOException e) {
		        			ok= false;
		        		}
		        		if (!ok) {
		        			// Not gzipped: read the raw stream
		        			try {
				    			// reset rewinds to the stream's mark so the raw read starts again
				    			// from the first byte; if reset or the read throws, the error is
				    			// only logged and data keeps its previous value.
				    			inputStream.reset();
			    				buffer= new ByteArrayOutputStream();
				    			int b;
				    			while ((b= inputStream.read()) != -1) {
				    				buffer.write(b);
				    			}
				    			data= buffer.toByteArray();
				    			buffer.close();
				    			inputStream.close();
		        			} catch (IOException e) {
		        				if (LOG) {
		        					Log.i(TAG, "MogoRoadSecureHttpLoader.run: IOException "+e.getMessage(), e);
		        				}
		        			}
		        		}
		    			// ISO-8859-1 maps every byte to one char, so any body decodes without
		    			// error; if both reads failed and data is null, the constructor throws and
		    			// the catch below reports that as the exception.
		    			String res= new String(data, "ISO-8859-1");
		    			if (res.startsWith("OK:")) {
		    				// A reply "OK:123" becomes "123"; a reply without the prefix is kept
		    				// whole.
		    				res= res.substring(3);
		    			}
		    			str.append(res);
		        	} catch(Exception e) {
		    			exception= e;
		    		}
	    		}
	    	}
			return;
    	} finally {
    		try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				// Ignore
			}
    		// Both callbacks run on this loader thread, not the UI thread. STATUS_ENDLOADING is always sent
    		// before postProcess.
    		if(mParent != null)	{
    			mParent.notifyLoadingStatus(IHttpLoader.STATUS_ENDLOADING);
    			mParent.postProcess(mReqId, exception, str.toString(), null);
    		}
    		// Dropping the parent after the callbacks releases the reference to it once the
    		// request is done.
    		mParent = null;
    	}
    }

	public void setContext(Context context) {
		this.context = context;
	}
    
    
}
