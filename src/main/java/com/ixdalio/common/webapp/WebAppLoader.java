package com.ixdalio.common.webapp;

import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Downloads the web-app pages. A page comes back as "<html>...</html>f0§f1§itemId": f0 is the
 * session fragment ("name=value") that replaces **sessname=sessid** in the pages, f1 the page
 * version, itemId the page name.
 */
public class WebAppLoader {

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
		String data = StringUtil.getString(NetworkUtil.getInputStreamForUrl(url));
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
}
