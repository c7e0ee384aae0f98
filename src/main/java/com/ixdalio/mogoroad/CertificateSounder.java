/*
 * Checks whether an HTTPS request to the web app succeeds and reports the outcome through a
 * callback. testHttpsLoading runs the request on a new thread and posts one of three callbacks
 * back through a Handler created on the calling thread. It reports recognized when a response
 * arrives, unrecognized on an SSL handshake or protocol failure, and error on any other I/O
 * failure.
 */
package com.ixdalio.mogoroad;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class CertificateSounder {

    public static final String TEST_FILE = "img/new/menu3-2_fr.png";

    public interface CertificateSounderCallback {
        public void onAuthorityUnrecognized();

        public void onAuthorityRecognized();

        public void onError(Exception e);
    }

    public void testHttpsLoading(final CertificateSounderCallback callback) {
        if (SwissTrafficApplication.LOG) Log.i("ROADAPP", "CertificateSounder.testHttpsLoading");

        // Created on the caller's thread, so that thread needs a Looper, and every callback runs
        // on it rather than on the worker thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = MogoRoadMain.WEBAPP_URL + TEST_FILE;

                if (SwissTrafficApplication.LOG) Log.d("ROADAPP", "CertificateSounder.testHttpsLoading:" + url);

                try {
                    // Clears the process-wide HTTP proxy host and port system properties before
                    // the request; any failure in doing so is ignored.
                    System.setProperty("http.proxyHost", "");
                    System.setProperty("http.proxyPort", "");
                } catch (Exception e) {}

                try {
                    HttpGet req = new HttpGet(url);
                    AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                    HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
                    // Any HTTP response counts as recognized whatever its status code, since the
                    // status is not inspected.
                    client.execute(req);
                    if (SwissTrafficApplication.LOG) Log.v("ROADAPP", "CertificateSounder.testHttpsLoading: certificate recognized");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAuthorityRecognized();
                        }
                    });
                } catch (final SSLHandshakeException e) {
                    if (SwissTrafficApplication.LOG) Log.d("ROADAPP", "CertificateSounder.testHttpsLoading: SSLHandshakeException, e="+e,e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAuthorityUnrecognized();
                        }
                    });
                } catch (final SSLProtocolException e) {
                    if (SwissTrafficApplication.LOG) Log.d("ROADAPP", "CertificateSounder.testHttpsLoading: SSLProtocolException, e="+e,e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAuthorityUnrecognized();
                        }
                    });
                } catch (final IOException e) {
                    if (SwissTrafficApplication.LOG) Log.d("ROADAPP", "CertificateSounder.testHttpsLoading: IOException, e="+e,e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();

        if (SwissTrafficApplication.LOG) Log.d("ROADAPP", "CertificateSounder.testHttpsLoading: started");
    }
}
