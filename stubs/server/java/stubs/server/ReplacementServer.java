/*
 * Stand-in replacement server for tests and the start command: answers, on this machine, the HTTPS
 * hosts the app calls (stubs/server/hosts maps them to 127.0.0.1 through -Djdk.net.hosts.file), from
 * its data folder stubs/server/data. Its key is target/server.p12 (stubs/server/make-cert.sh), which
 * the client JVM also takes as trust store. Paths are relative to the project root (the working
 * directory). Port 443 of 127.0.0.1 by default (-Dstubs.server.port=N and -Dstubs.server.address=A, with a
 * hosts file naming A, let several runs share a machine).
 */
package stubs.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ReplacementServer {

	public static final File DATA = new File("stubs/server/data");
	public static final File KEYSTORE = new File("target/server.p12");
	public static final String PASSWORD = "changeit";

	private static final DateTimeFormatter VALIDITY = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
	private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/** Separator of the web-app page trailer fields. */
	private static final String SEP = "\u00a7";

	private static final int PORT = Integer.getInteger("stubs.server.port", 443);
	private static final String ADDRESS = System.getProperty("stubs.server.address", "127.0.0.1");
	private static Process sProcess;

	/** One account: the device that created it and its validity (dd.MM.yyyy HH:mm:ss). */
	private record Account(String deviceUid, String validity) {}

	// State; the handlers all run on the server's one dispatcher thread.
	private final Map<String, Account> mAccounts = new HashMap<>();
	/** Web-app session fragment ("sid=...") by account token. */
	private final Map<String, String> mSessions = new HashMap<>();
	/** Acknowledged news, "<uid> <news id>". */
	private final List<String> mNewsAcks = new ArrayList<>();
	private final SecureRandom mRandom = new SecureRandom();
	private final String mValidity;
	/** The traffic events: map data, reports, speed points, audio and the web app's event endpoints. */
	private final EventService mEvents;
	private final HttpsServer mServer;

	/**
	 * Starts the server once, in a JVM of its own (inside Robolectric's sandbox the JDK's TLS server
	 * completes no handshake), and waits until it listens; later calls do nothing. It ends with
	 * this JVM.
	 */
	public static synchronized void start() throws Exception {
		if (sProcess != null) {
			return;
		}
		sProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
				"-Dstubs.server.port=" + PORT, "-Dstubs.server.address=" + ADDRESS, ReplacementServer.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/server.log"))).start();
		Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket(ADDRESS, PORT)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("the replacement server did not start");
	}

	public static void main(String[] args) throws Exception {
		ReplacementServer server = new ReplacementServer(PORT);
		System.out.println("ReplacementServer: listening on " + server.mServer.getAddress());
	}

	private ReplacementServer(int port) throws Exception {
		Properties defaults = new Properties();
		try (InputStream in = new FileInputStream(new File(DATA, "defaults.properties"))) {
			defaults.load(in);
		}
		mValidity = defaults.getProperty("validity");
		// the app must run as expired: the client shifts the date by up to 2 h, so keep a day's margin
		if (!LocalDateTime.parse(mValidity, VALIDITY).isBefore(LocalDateTime.now().minusDays(1))) {
			throw new IllegalStateException("validity in defaults.properties must lie in the past");
		}
		mEvents = new EventService(defaults, login -> mAccounts.containsKey(login) ? mAccounts.get(login).deviceUid() : null);
		if (!KEYSTORE.exists() && new ProcessBuilder("bash", "stubs/server/make-cert.sh").inheritIO().start().waitFor() != 0) {
			throw new IOException("make-cert.sh failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress(ADDRESS, port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// one handler per path, whatever the host; paths without a context get 404
		mServer.createContext("/n/", this::command);
		mServer.createContext("/app/", this::webApp);
		mServer.createContext("/ourapps/multipage/index.php", this::moreApps);
		mServer.createContext("/maps/api/", new GeoService()::handle);
		mServer.createContext("/update/", UpdateService::update);
		mServer.createContext("/adm/srvcmd.php", UpdateService::notice);
		mServer.start();
	}

	/**
	 * The "n/" POST protocol: the body is form-encoded but not percent-encoded; the reply is gzip,
	 * ISO-8859-1, with no Content-Encoding header. Dispatched by cmd (the Host header is there for
	 * commands whose meaning depends on the host).
	 */
	private void command(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		// cmd=9 (audio) is a GET with its parameters in the query
		Map<String, String> p = params(body.isEmpty() ? ex.getRequestURI().getRawQuery() : body);
		String reply = null;
		if (ex.getRequestURI().getPath().equals("/n/")) {
			switch (String.valueOf(p.get("cmd"))) {
			case "0": reply = newAccount(p); break;
			case "1": reply = login(p); break;
			case "3": reply = newsAck(p); break;
			default: reply = mEvents.command(p, ex.getRequestHeaders().getFirst("Host"));
			}
		}
		if (reply == null) {
			send(ex, 404, new byte[0], null);
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(reply.getBytes(ISO_8859_1));
			}
			send(ex, 200, out.toByteArray(), "text/plain; charset=ISO-8859-1");
		}
	}

	/** cmd=0, body "v=<versionCode>&s=<versionCode>:<deviceUID>": creates an account, "OK:<token>". */
	private String newAccount(Map<String, String> p) {
		String s = p.get("s");
		if (s == null || s.indexOf(':') < 0) {
			return null;
		}
		String token = random(30);
		mAccounts.put(token, new Account(s.substring(s.indexOf(':') + 1), mValidity));
		return "OK:" + token;
	}

	/** cmd=1: "<serverTimeMillis>$v:<validity>" for a known uid, else "UNA". */
	private String login(Map<String, String> p) {
		Account account = mAccounts.get(p.get("uid"));
		return account == null ? "UNA" : System.currentTimeMillis() + "$v:" + account.validity();
	}

	/** cmd=3: news "id" delivered to "uid". */
	private String newsAck(Map<String, String> p) {
		mNewsAcks.add(p.get("uid") + " " + p.get("id"));
		return "OK:";
	}

	/**
	 * The web app: page.php?name=&uid=&lang=[&sid=] sends data/pages/<name>.html followed by the
	 * trailer "<session>§<version>§<name>" (after its "</html>"); img/<file> sends data/pages/img/<file>;
	 * EventService answers the event endpoints.
	 */
	private void webApp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/app/page.php")) {
			Map<String, String> p = params(ex.getRequestURI().getQuery());
			String name = String.valueOf(p.get("name"));
			File file = new File(DATA, "pages/" + name + ".html");
			if (!mAccounts.containsKey(p.get("uid"))) {
				send(ex, 403, new byte[0], null);
			} else if (!name.matches("\\w+") || !file.isFile()) {
				send(ex, 404, new byte[0], null);
			} else {
				String html = Files.readString(file.toPath());
				String session = mSessions.computeIfAbsent(p.get("uid"), uid -> "sid=" + random(20));
				String data = html.substring(0, html.lastIndexOf("</html>")) + "</html>" + session + SEP
						+ Integer.toHexString(html.hashCode()) + SEP + name;
				send(ex, 200, data.getBytes(UTF_8), "text/html; charset=UTF-8");
			}
		} else if (path.matches("/app/img/[\\w.-]+") && new File(DATA, "pages/img/" + path.substring(9)).isFile()) {
			send(ex, 200, Files.readAllBytes(new File(DATA, "pages/img/" + path.substring(9)).toPath()), URLConnection.guessContentTypeFromName(path));
		} else if (!mEvents.webApp(ex)) {
			send(ex, 404, new byte[0], null);
		}
	}

	/**
	 * The more-apps pages (both hosts): index.php?p0=<page>[&p1=...]&lang=.. sends
	 * data/moreapps/<p0>.html, 404 for an unknown page.
	 */
	private void moreApps(HttpExchange ex) throws IOException {
		String page = String.valueOf(params(ex.getRequestURI().getQuery()).get("p0"));
		File file = new File(DATA, "moreapps/" + page + ".html");
		if (page.matches("[\\w-]+") && file.isFile()) {
			send(ex, 200, Files.readAllBytes(file.toPath()), "text/html; charset=UTF-8");
		} else {
			send(ex, 404, new byte[0], null);
		}
	}

	private static Map<String, String> params(String s) {
		Map<String, String> p = new HashMap<>();
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		return p;
	}

	private String random(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(TOKEN_CHARS.charAt(mRandom.nextInt(TOKEN_CHARS.length())));
		}
		return sb.toString();
	}

	static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
