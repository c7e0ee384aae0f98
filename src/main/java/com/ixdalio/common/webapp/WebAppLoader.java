package com.ixdalio.common.webapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the web-app pages. A page comes back as "<html>...</html>f0§f1§itemId": f0 is the
 * session fragment ("name=value") that replaces **sessname=sessid** in the pages, f1 the page
 * version, itemId the page name.
 */
public class WebAppLoader {

	private static final int TIMEOUT_MILLIS = 10000;

	/** Web-app root, ending with "/"; relative page links and images resolve against it. */
	public static String MAIN_URL;

	private static volatile String mSession = "";

	public static void init(String mainUrl) {
		MAIN_URL = mainUrl;
	}

	/** The current session fragment, "" before the first page. */
	public static String getSessionString() {
		return mSession;
	}

	/** Blocking GET of a page; keeps the session fragment the server sends in the trailer. */
	public static String loadPage(String pageName, String login, String lang) throws IOException {
		String url = MAIN_URL + "page.php?name=" + URLEncoder.encode(pageName, "UTF-8") + "&uid=" + URLEncoder.encode(String.valueOf(login), "UTF-8")
				+ "&lang=" + URLEncoder.encode(String.valueOf(lang), "UTF-8") + (mSession.length() > 0 ? "&" + mSession : "");
		String data = new String(get(url), "UTF-8");
		int idx = data.indexOf("</html>");
		if (idx == -1) {
			throw new IOException("no page data");
		}
		String session = data.substring(idx + 7).split("§")[0];
		if (session.length() > 0) {
			mSession = session;
		}
		return data;
	}

	/** Body of a GET on url; an HTTP error status throws. */
	static byte[] get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT_MILLIS);
		con.setReadTimeout(TIMEOUT_MILLIS);
		try {
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}
}
