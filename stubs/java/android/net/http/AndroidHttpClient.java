/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient (absent from android-all): the
 * members the app calls, on HttpURLConnection (Apache httpclient's own client clashes with the old
 * org.apache.http.conn classes that android-all carries). Like the platform class it sets the user
 * agent, follows no redirects and does not unzip responses.
 */
package android.net.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

	private final String mUserAgent;
	private final HttpParams mParams = new BasicHttpParams();
	private HttpURLConnection mConnection;

	private AndroidHttpClient(String userAgent) {
		mUserAgent = userAgent;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	/** Timeouts set here apply to the next execute. */
	public HttpParams getParams() {
		return mParams;
	}

	/** Sends the request (without body); the response's entity streams the reply until close. */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		mConnection = (HttpURLConnection) request.getURI().toURL().openConnection();
		mConnection.setRequestMethod(request.getMethod());
		mConnection.setInstanceFollowRedirects(false);
		mConnection.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(mParams));
		mConnection.setReadTimeout(HttpConnectionParams.getSoTimeout(mParams));
		mConnection.setRequestProperty("User-Agent", mUserAgent);
		int status = mConnection.getResponseCode();
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, mConnection.getResponseMessage());
		for (Map.Entry<String, List<String>> header : mConnection.getHeaderFields().entrySet()) {
			for (String value : header.getKey() == null ? List.<String>of() : header.getValue()) {
				response.addHeader(header.getKey(), value);
			}
		}
		BasicHttpEntity entity = new BasicHttpEntity();
		entity.setContent(status < 400 ? mConnection.getInputStream() : mConnection.getErrorStream());
		entity.setContentLength(mConnection.getContentLengthLong());
		response.setEntity(entity);
		return response;
	}

	public void close() {
		if (mConnection != null) {
			mConnection.disconnect();
		}
	}
}
