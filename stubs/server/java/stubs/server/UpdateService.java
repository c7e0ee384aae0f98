/*
 * Stand-in for the maker's update server (update.roadinfo.example, asked by UpdateManager) and its
 * post-update notice server (notify.example, asked by OnUpdate), part of ReplacementServer. Both
 * answer from data/update.properties, keyed by the app package the request names.
 */
package stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;

final class UpdateService {

	private UpdateService() {
	}

	/**
	 * /update/version?app=PACKAGE: "VERSIONCODE VERSIONNAME" of the current version;
	 * /update/apk?app=PACKAGE&v=VERSIONCODE: that version's APK, here a small zip naming the package
	 * and version. 404 for an unknown app or a version that is not the current one.
	 */
	static void update(HttpExchange ex) throws IOException {
		Map<String, String> p = query(ex);
		Properties data = data();
		String app = p.get("app");
		String code = data.getProperty(app + ".versionCode");
		String name = data.getProperty(app + ".versionName");
		String path = ex.getRequestURI().getPath();
		if (code == null) {
			ReplacementServer.send(ex, 404, new byte[0], null);
		} else if (path.equals("/update/version")) {
			ReplacementServer.send(ex, 200, (code + " " + name).getBytes(UTF_8), "text/plain; charset=UTF-8");
		} else if (path.equals("/update/apk") && code.equals(p.get("v"))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("version.txt"));
				zip.write((app + " " + code + " " + name + "\n").getBytes(UTF_8));
			}
			ReplacementServer.send(ex, 200, out.toByteArray(), "application/vnd.android.package-archive");
		} else {
			ReplacementServer.send(ex, 404, new byte[0], null);
		}
	}

	/**
	 * /adm/srvcmd.php?cmd=getappnotif&app=&lang=&v=[&prev=][&country=]: the notice shown after an
	 * update, a JSON object with "version" (the new version), "delay", "title" and "text";
	 * the texts in the asked language, else "en", with {v} replaced by the new version.
	 */
	static void notice(HttpExchange ex) throws IOException {
		Map<String, String> p = query(ex);
		Properties data = data();
		String key = p.get("app") + ".notice.";
		String lang = data.containsKey(key + "title." + p.get("lang")) ? p.get("lang") : "en";
		String title = data.getProperty(key + "title." + lang);
		String text = data.getProperty(key + "text." + lang);
		if (!"getappnotif".equals(p.get("cmd")) || p.get("v") == null || title == null || text == null) {
			ReplacementServer.send(ex, 404, new byte[0], null);
			return;
		}
		String json = "{\"version\":" + string(p.get("v")) + ",\"delay\":" + Integer.parseInt(data.getProperty(key + "delay", "0"))
				+ ",\"title\":" + string(title.replace("{v}", p.get("v")))
				+ ",\"text\":" + string(text.replace("{v}", p.get("v"))) + "}";
		ReplacementServer.send(ex, 200, json.getBytes(UTF_8), "application/json; charset=UTF-8");
	}

	private static Properties data() throws IOException {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(new File(ReplacementServer.DATA, "update.properties"))) {
			data.load(in);
		}
		return data;
	}

	/** The decoded query parameters. */
	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getQuery();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		return p;
	}

	/** A JSON string literal. */
	private static String string(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
