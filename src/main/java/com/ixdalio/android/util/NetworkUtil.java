package com.ixdalio.android.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP requests over HttpURLConnection. Each response body is read completely and the connection
 * closed, so the returned streams need no network and support mark/reset.
 */
public final class NetworkUtil {

	private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

	private NetworkUtil() {
	}

	/**
	 * GETs the URL and returns the response body. A failed connection or an HTTP error status
	 * throws IOException.
	 */
	public static InputStream getInputStreamForUrl(String url) throws IOException {
		return getInputStreamUsingURLConnection(url, null, false, null, null, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Sends data, a query string such as "cmd=5&free=1", as a form POST body or appended to the URL
	 * for a GET, and returns the response body.
	 *
	 * @param socketFactory for https, the socket factory to use (e.g. one trusting a pinned
	 *            certificate); null for the default
	 * @param hostnameVerifier for https, the verifier to use; null for the default
	 * @param timeoutMillis connect and read timeout
	 */
	public static InputStream getInputStreamUsingURLConnection(String url, String data, boolean post,
			SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier, int timeoutMillis) throws IOException {
		if (!post && data != null && data.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + data;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection instanceof HttpsURLConnection) {
				if (socketFactory != null) {
					((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
				}
				if (hostnameVerifier != null) {
					((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
				}
			}
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			if (post) {
				byte[] body = (data == null ? "" : data).getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			// getInputStream throws IOException for an HTTP error status.
			InputStream in = connection.getInputStream();
			try {
				return new ByteArrayInputStream(readAll(in));
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Downloads the URL into the file. The file appears only once the download is complete, so an
	 * existing file is always whole.
	 *
	 * @return true if the file was written
	 */
	public static boolean downloadFile(String url, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			InputStream in = getInputStreamForUrl(url);
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] bytes = new byte[8192];
				int count;
				while ((count = in.read(bytes)) != -1) {
					out.write(bytes, 0, count);
				}
			} finally {
				out.close();
			}
			if (tmp.renameTo(file)) {
				return true;
			}
			Log.e("IDMOBILE", "NetworkUtil.downloadFile: cannot rename " + tmp + " to " + file);
		} catch (IOException e) {
			Log.e("IDMOBILE", "NetworkUtil.downloadFile: failed to download " + url + " to " + file + ", " + e);
		}
		tmp.delete();
		return false;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[8192];
		int count;
		while ((count = in.read(bytes)) != -1) {
			buffer.write(bytes, 0, count);
		}
		return buffer.toByteArray();
	}
}
