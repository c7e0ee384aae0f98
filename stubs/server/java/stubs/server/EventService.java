/*
 * Stand-in for the traffic-event services of the app's servers, part of the replacement server:
 * the "n/" commands B (map data), 5 (reports), 7 (speed points around the car), 8 (points along an
 * itinerary) and 9 (audio), and the web app's JSON endpoints and images under /app/. Its data,
 * data/events.properties, is loaded once; reports, votes, reposts and posts change the events in
 * memory, and the next cmd=B shows them.
 */
package stubs.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

class EventService {

	/** Languages of the texts, in the data file's order; the first is the default. */
	private static final List<String> LANGS = List.of("de", "fr", "it", "en");
	private static final List<String> RIGHTS = List.of("post_allowed", "vote_allowed", "delete_allowed", "repost_allowed", "create_allowed", "write_allowed");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Colour of each internal event type 0..6 in the static maps. */
	private static final int[] COLORS = {0xE08000, 0xD02020, 0x2060D0, 0xE08000, 0xD02020, 0x2060D0, 0x606060};
	private static final Pattern MAP = Pattern.compile("/app/img/events/map-(\\d+)\\.png");
	private static final Pattern POI = Pattern.compile("/app/img/poi/(icon|image)-(\\d+)-\\w+\\.png");

	/** One event: type is the internal 0..6, radius in tenths of km, status 9 = deleted, heading -1 = none. */
	private static final class Event {
		int id, type, alt, radius, card, validity, section, speed, status = 1, cause = -1;
		double lat, lon, heading = -1;
		long time;
		boolean reverse;
		String canton, place, place2 = "", street = "", from = "", to = "", highway = "";
		String[] text;
		/** By login: {value -1|0|1, delete 0|1}. */
		final Map<String, int[]> votes = new LinkedHashMap<>();
	}

	private final TreeMap<Integer, Event> mEvents = new TreeMap<>();
	/** Speed points: type, lat, lon, heading, second heading (-1: none), limit, alt, highway, cardinal. */
	private final List<double[]> mPoints = new ArrayList<>();
	private final Map<String, String[]> mCities = new HashMap<>();
	private final TreeMap<Integer, String[]> mSegments = new TreeMap<>();
	private final TreeMap<Integer, String[]> mPois = new TreeMap<>();
	private final Map<Integer, String[]> mLabels = new HashMap<>();
	/** Language of each login, from its last web-app request. */
	private final Map<String, String> mLangs = new HashMap<>();
	private final Properties mDefaults;
	private final Function<String, String> mDevice;
	private final Predicate<String> mKnown;

	/**
	 * device: the device id of a login's account, null when the login is no account; defaults: the
	 * get_user.php keys every account has ("rights"), or those made on a device have ("rights.<device id>").
	 */
	EventService(Properties defaults, Function<String, String> device) throws IOException {
		System.setProperty("java.awt.headless", "true");
		mDevice = device;
		mKnown = login -> device.apply(login) != null;
		mDefaults = defaults;
		Properties data = new Properties();
		try (Reader in = Files.newBufferedReader(new File(ReplacementServer.DATA, "events.properties").toPath(), UTF_8)) {
			data.load(in);
		}
		long now = System.currentTimeMillis();
		for (String key : data.stringPropertyNames()) {
			String[] f = data.getProperty(key).split("\\|", -1);
			String name = key.substring(key.indexOf('.') + 1);
			switch (key.substring(0, key.indexOf('.'))) {
			case "event" -> {
				if (!name.endsWith(".text")) {
					Event e = new Event();
					e.id = Integer.parseInt(name);
					e.type = Integer.parseInt(f[0]);
					e.lat = Double.parseDouble(f[1]);
					e.lon = Double.parseDouble(f[2]);
					e.alt = Integer.parseInt(f[3]);
					e.radius = Integer.parseInt(f[4]);
					e.card = Integer.parseInt(f[5]);
					e.time = now - Long.parseLong(f[6]) * 60000;
					e.validity = Integer.parseInt(f[7]);
					e.canton = f[8];
					e.place = f[9];
					e.place2 = f[10];
					e.from = f[11];
					e.to = f[12];
					e.highway = f[13];
					e.section = Integer.parseInt(f[14]);
					e.speed = Integer.parseInt(f[15]);
					e.heading = Double.parseDouble(f[16]);
					for (String vote : f[17].isEmpty() ? new String[0] : f[17].split(",")) {
						e.votes.put(vote.split(":")[0], new int[] {Integer.parseInt(vote.split(":")[1]), 0});
					}
					e.text = data.getProperty(key + ".text").split("\\|");
					mEvents.put(e.id, e);
				}
			}
			case "point" -> mPoints.add(Arrays.stream(f).mapToDouble(s -> s.isEmpty() ? -1 : Double.parseDouble(s)).toArray());
			case "city" -> mCities.put(name, f);
			case "segment" -> mSegments.put(Integer.parseInt(name), f);
			case "poi" -> mPois.put(Integer.parseInt(name), f);
			case "label" -> mLabels.put(Integer.parseInt(name), f);
			}
		}
	}

	/**
	 * An "n/" command (p: its parameters, host: the Host header it came to), the reply text
	 * (ISO-8859-1; cmd=9's audio bytes as chars), or null for a command not served here.
	 */
	String command(Map<String, String> p, String host) {
		String uid = p.get("uid");
		boolean known = mKnown.test(uid);
		switch (String.valueOf(p.get("cmd"))) {
		case "B":
			return known ? mapData(p.get("h"), lang(uid)) : "ERR:unknown account";
		case "5":
			return report(p, uid, String.valueOf(host).startsWith("server."));
		case "7":
			return known ? points(p, 10, p.get("h")) : "0";
		case "8":
			return known ? points(p, 30, null) : "0";
		case "9":
			Event e = mEvents.get(integer(p.get("id")));
			return known && e != null ? new String(wav(e.type), ISO_8859_1) : null;
		}
		return null;
	}

	/**
	 * cmd=B: "<time>$<records>", 11 fields per event not deleted, texts in the login's language;
	 * "1" when h is the hash of those records (but never to h=0).
	 */
	private String mapData(String h, int lang) {
		StringJoiner records = new StringJoiner("$");
		for (Event e : mEvents.values()) {
			if (e.status != 9) {
				// the position on the app's 1024x640 overview map, as MapScrollView places the car
				double d = (47.8084 - e.lat) / 0.003130267295597487;
				String title = e.highway.isEmpty() ? e.canton + " " + e.place : e.highway + " " + e.from + " - " + e.to;
				records.add(e.type + 1 + "$" + ((int) ((e.lon - 5.95587) / 0.00458840242669363 + 26) - 8) + "$" + ((int) (4 + d + (640 - d) * 0.00625) - 8)
						+ "$" + (System.currentTimeMillis() - e.time < 1800000 ? "1-0" : "0-0") + "$" + e.time + "$" + latin1(title) + "$" + latin1(e.text[lang])
						+ "$" + e.radius + "-" + e.lat + "$" + e.lon + "$" + e.card + "$" + e.id);
			}
		}
		String data = records.toString();
		return !"0".equals(h) && String.valueOf(data.hashCode()).equals(h) ? "1" : System.currentTimeMillis() + "$" + data;
	}

	/**
	 * cmd=7 / cmd=8: the speed points within km of lat/lon, 9 fields each, longitude before
	 * latitude as the app reads them; "0" for none, "1" when h is the hash of the reply.
	 */
	private String points(Map<String, String> p, double km, String h) {
		double lat = number(p.get("lat")), lon = number(p.get("lon"));
		StringJoiner reply = new StringJoiner("$");
		for (double[] pt : points()) {
			if (km(lat, lon, pt[1], pt[2]) <= km) {
				reply.add((int) pt[0] + "$" + pt[2] + "$" + pt[1] + "$" + pt[3] + "$" + (pt[4] < 0 ? "" : pt[4]) + "$" + (int) pt[5] + "$" + (int) pt[6] + "$" + (int) pt[7] + "$" + (int) pt[8]);
			}
		}
		String data = reply.length() == 0 ? "0" : reply.toString();
		return String.valueOf(data.hashCode()).equals(h) ? "1" : data;
	}

	/** The data's speed points and a warning point for each speed-check event with a speed and heading. */
	private List<double[]> points() {
		List<double[]> points = new ArrayList<>(mPoints);
		for (Event e : mEvents.values()) {
			if ((e.type == 2 || e.type == 5) && e.status != 9 && e.speed > 0 && e.heading >= 0) {
				points.add(new double[] {1, e.lat, e.lon, e.heading, -1, e.speed, e.alt, e.type == 5 ? 2 : 1, e.card});
			}
		}
		return points;
	}

	/**
	 * cmd=5: t=1 traffic, 2 works, 3 speed limit (spe) when sent to server.*, else traffic; 4 asks
	 * to delete the given or nearest event.
	 * Motorway or road, and the cardinal, come from the nearest marker that fits the heading.
	 * Replies "NOPERM" without post_allowed (and delete_allowed for t=4), else "OK:<event id>".
	 */
	private String report(Map<String, String> p, String uid, boolean speedHost) {
		List<String> rights = rights(uid);
		String t = p.get("t");
		double lat = number(p.get("lat")), lon = number(p.get("lon")), dir = number(p.get("dir"));
		if (!rights.contains("post_allowed") || "4".equals(t) && !rights.contains("delete_allowed")) {
			return "NOPERM";
		} else if (Double.isNaN(lat) || Double.isNaN(lon)) {
			return "ERR:no position";
		} else if ("4".equals(t)) {
			Event e = p.containsKey("event") ? mEvents.get(integer(p.get("event"))) : mEvents.values().stream()
					.filter(v -> v.status != 9 && km(lat, lon, v.lat, v.lon) <= v.radius / 10.0).min(Comparator.comparingDouble(v -> km(lat, lon, v.lat, v.lon))).orElse(null);
			if (e == null) {
				return "ERR:no event here";
			}
			vote(e, uid, "delete");
			return "OK:" + e.id;
		}
		double[] marker = mPoints.stream().filter(m -> m[0] == 2 && km(lat, lon, m[1], m[2]) <= 1 && (Double.isNaN(dir) || turn(dir, m[3]) < 30 || m[4] >= 0 && turn(dir, m[4]) < 30))
				.min(Comparator.comparingDouble(m -> km(lat, lon, m[1], m[2]))).orElse(null);
		int motorway = marker != null && marker[7] == 2 ? 3 : 0;
		int speed = "3".equals(t) && speedHost ? (int) number(p.get("spe")) : 0;
		if ("3".equals(t) && speedHost && speed <= 0) {
			return "ERR:no speed";
		}
		Event e = store(null, speed > 0 ? 2 + motorway : "2".equals(t) ? motorway : 1 + motorway, lat, lon, speed > 0 ? " " + speed + " km/h" : "");
		e.speed = speed;
		e.heading = Double.isNaN(dir) ? -1 : dir;
		e.alt = (int) number(p.get("alt"));
		e.card = marker == null ? 0 : (int) marker[8];
		return "OK:" + e.id;
	}

	/** The event id (a new one when null or unknown), set to type at lat/lon, now, with the type's texts plus detail. */
	private Event store(Integer id, int type, double lat, double lon, String detail) {
		Event e = id != null && mEvents.containsKey(id) ? mEvents.get(id) : new Event();
		if (e.id == 0) {
			e.id = mEvents.lastKey() + 1;
			mEvents.put(e.id, e);
		}
		Map.Entry<String, String[]> city = nearestCities(lat, lon).get(0);
		e.type = type;
		e.lat = lat;
		e.lon = lon;
		e.time = System.currentTimeMillis();
		e.radius = 10;
		e.validity = 60;
		e.status = 1;
		e.card = 0;
		e.heading = -1;
		e.canton = city.getValue()[2];
		e.place = city.getKey();
		e.text = Arrays.stream(mLabels.get(type)).map(label -> label + detail).toArray(String[]::new);
		return e;
	}

	/** Records a vote (up, down, zero) or a delete request (delete, undelete); more delete requests than up votes delete the event. */
	private static void vote(Event e, String login, String vote) {
		int[] v = e.votes.computeIfAbsent(login, k -> new int[2]);
		switch (vote) {
		case "up" -> v[0] = 1;
		case "down" -> v[0] = -1;
		case "zero" -> v[0] = 0;
		default -> v[1] = "delete".equals(vote) ? 1 : 0;
		}
		e.status = e.votes.values().stream().filter(x -> x[1] == 1).count() > e.votes.values().stream().filter(x -> x[0] == 1).count() ? 9 : 1;
	}

	/**
	 * The web app's endpoints and images (any host): answers and returns true, or returns false
	 * for a path or id it does not know.
	 */
	boolean webApp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = new HashMap<>();
		for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
			if (kv.indexOf('=') > 0) {
				p.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
			}
		}
		String login = p.get("login");
		if (login != null && LANGS.contains(p.getOrDefault("lang", ""))) {
			mLangs.put(login, p.get("lang"));
		}
		Event e = mEvents.get(integer(p.containsKey("id") ? p.get("id") : p.get("event")));
		double lat = number(p.get("latitude")), lon = number(p.get("longitude"));
		Matcher map = MAP.matcher(path), poi = POI.matcher(path);
		Object reply = switch (path) {
		case "/app/get_user.php" -> {
			Map<String, Object> user = new LinkedHashMap<>();
			RIGHTS.forEach(right -> user.put(right, rights(login).contains(right)));
			yield user;
		}
		case "/app/get_event.php" -> e == null ? null : eventJson(e);
		case "/app/get_pastevents.php" -> mEvents.values().stream().filter(v -> km(lat, lon, v.lat, v.lon) <= 10 && (!p.containsKey("type") || p.get("type").equals("" + v.type)))
				.sorted(Comparator.comparingDouble(v -> km(lat, lon, v.lat, v.lon))).map(this::eventJson).toList();
		case "/app/set_vote.php" -> {
			String vote = String.valueOf(p.get("vote"));
			String right = vote.endsWith("delete") ? "delete_allowed" : "vote_allowed";
			if (e == null || !List.of("up", "down", "zero", "delete", "undelete").contains(vote) || !rights(login).contains(right)) {
				yield Map.of("success", false, "error", e == null ? "unknown event" : "not allowed");
			}
			vote(e, login, vote);
			yield Map.of("success", true, "data", eventJson(e));
		}
		case "/app/repost_event.php" -> {
			if (e == null || !rights(login).contains("repost_allowed")) {
				yield Map.of("success", false, "error", e == null ? "unknown event" : "not allowed");
			}
			e.time = System.currentTimeMillis();
			e.votes.values().forEach(v -> v[1] = 0);
			e.status = 1;
			yield Map.of("success", true);
		}
		case "/app/post_event.php" -> postEvent(p, login, lat, lon);
		case "/app/get_segments.php" -> mSegments.entrySet().stream().map(s -> Map.of("id", s.getKey(), "highway", s.getValue()[0], "start", s.getValue()[1],
				"end", s.getValue()[2], "start_label", s.getValue()[3], "end_label", s.getValue()[4])).toList();
		case "/app/get_cities.php" -> nearestCities(lat, lon).stream().filter(c -> km(lat, lon, number(c.getValue()[0]), number(c.getValue()[1])) <= 40)
				.map(Map.Entry::getKey).toList();
		case "/app/get_pois.php" -> mPois.entrySet().stream().map(entry -> {
			String[] f = entry.getValue();
			String file = entry.getKey() + "-" + Integer.toHexString(Arrays.hashCode(f)) + ".png";
			String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/app/img/poi/";
			Map<String, Object> m = new LinkedHashMap<>(Map.of("id", entry.getKey(), "latitude", number(f[0]), "longitude", number(f[1]), "type", f[2], "title", f[3],
					"text", f[4], "link", f[5], "icon", base + "icon-" + file, "image", base + "image-" + file));
			m.put("end", null);
			return m;
		}).sorted(Comparator.comparingDouble(m -> Double.isNaN(lat) ? 0 : km(lat, lon, (Double) m.get("latitude"), (Double) m.get("longitude")))).toList();
		default -> {
			if (map.matches() && mEvents.containsKey(integer(map.group(1)))) {
				Event m = mEvents.get(integer(map.group(1)));
				yield png(320, 200, 0xE8F0E0, COLORS[m.type], (m.lon - 5.9) / 4.6, (47.85 - m.lat) / 2.05, 8);
			} else if (poi.matches() && mPois.containsKey(integer(poi.group(2)))) {
				int color = mPois.get(integer(poi.group(2)))[2].hashCode() & 0xFFFFFF;
				yield poi.group(1).equals("icon") ? png(32, 32, 0xFFFFFF, color, 0.5, 0.5, 12) : png(240, 160, color, 0xFFFFFF, 0.5, 0.5, 40);
			}
			yield null;
		}
		};
		if (reply != null) {
			ReplacementServer.send(ex, 200, reply instanceof byte[] b ? b : json(reply).getBytes(UTF_8), reply instanceof byte[] ? "image/png" : "application/json; charset=UTF-8");
		}
		return reply != null;
	}

	/** post_event.php: needs create_allowed; a known "event" is updated, otherwise a new event is made. */
	private Map<String, Object> postEvent(Map<String, String> p, String login, double lat, double lon) {
		int type = integer(p.get("type")), section = integer(p.get("section")), speed = integer(p.get("speed"));
		String highway = p.getOrDefault("highway", "");
		String error = !rights(login).contains("create_allowed") ? "not allowed" : type < 0 || type > 6 || Double.isNaN(lat + lon) ? "bad type or position"
				: !highway.isEmpty() && section > 0 && !mSegments.containsKey(section) ? "unknown section" : null;
		if (error != null) {
			return Map.of("success", false, "error", error);
		}
		String place = p.get("place") == null ? "" : " " + p.get("place") + (p.get("place2") == null ? "" : " - " + p.get("place2"));
		Event e = store(p.containsKey("event") ? integer(p.get("event")) : null, type, lat, lon, place + (speed > 0 ? ", " + speed + " km/h" : ""));
		e.place = p.getOrDefault("place", e.place);
		e.place2 = p.getOrDefault("place2", "");
		e.street = p.getOrDefault("street", "");
		e.cause = p.containsKey("cause") ? integer(p.get("cause")) : -1;
		e.from = p.getOrDefault("from", "");
		e.to = p.getOrDefault("to", "");
		e.canton = p.getOrDefault("canton", e.canton);
		e.highway = highway;
		e.section = Math.max(section, 0);
		e.speed = Math.max(speed, 0);
		e.reverse = "true".equals(p.get("reverse"));
		return Map.of("success", true);
	}

	/** The event as get_event.php sends it. */
	private Map<String, Object> eventJson(Event e) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", e.id);
		m.put("status", e.status);
		m.put("type", e.type);
		m.put("date", LocalDateTime.ofInstant(Instant.ofEpochMilli(e.time), ZoneId.systemDefault()).format(DATE));
		m.put("canton", e.canton);
		m.put("latitude", e.lat);
		m.put("longitude", e.lon);
		m.put("radius", e.radius);
		m.put("validity", e.validity);
		for (int i = 0; i < LANGS.size(); i++) {
			m.put(LANGS.get(i), e.text[i]);
		}
		m.put("place", e.place);
		m.put("place2", e.place2);
		m.put("street", e.street);
		m.put("cause", e.cause);
		m.put("from", e.from);
		m.put("to", e.to);
		m.put("section", e.section);
		m.put("speed", e.speed);
		m.put("reliablility", e.votes.values().stream().mapToInt(v -> v[0]).sum());
		m.put("reverse", e.reverse);
		m.put("highway", e.highway);
		m.put("votes", e.votes.entrySet().stream().map(v -> Map.of("login", v.getKey(), "value", v.getValue()[0], "delete", v.getValue()[1] == 1)).toList());
		return m;
	}

	private List<String> rights(String login) {
		return mKnown.test(login) ? List.of(mDefaults.getProperty("rights." + mDevice.apply(login), mDefaults.getProperty("rights", "")).split(",")) : List.of();
	}

	private int lang(String login) {
		return LANGS.indexOf(mLangs.getOrDefault(login, LANGS.get(0)));
	}

	private List<Map.Entry<String, String[]>> nearestCities(double lat, double lon) {
		return mCities.entrySet().stream().sorted(Comparator.comparingDouble(c -> km(lat, lon, number(c.getValue()[0]), number(c.getValue()[1])))).toList();
	}

	/** Distance in km (equirectangular, fine at these distances); NaN for a missing position. */
	private static double km(double lat1, double lon1, double lat2, double lon2) {
		return Math.hypot(Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), Math.toRadians(lat2 - lat1)) * 6371;
	}

	/** The angle between two headings in degrees, 0..180. */
	private static double turn(double a, double b) {
		double d = Math.abs(a - b) % 360;
		return Math.min(d, 360 - d);
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	/** The integer s, or -1. */
	private static int integer(String s) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Text for a cmd=B field: no '$', ISO-8859-1 only. */
	private static String latin1(String s) {
		return s.replace('$', 'S').replaceAll("[^\\x20-\\xFF]", "?");
	}

	private static String json(Object o) {
		if (o instanceof Map<?, ?> m) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
			return j.toString();
		} else if (o instanceof Collection<?> c) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			c.forEach(v -> j.add(json(v)));
			return j.toString();
		} else if (o instanceof String s) {
			return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1F]", " ") + "\"";
		}
		return String.valueOf(o);
	}

	/** A plain PNG: background, and a disc of radius r in color at (fx, fy), fractions of the size. */
	private static byte[] png(int width, int height, int background, int color, double fx, double fy, int r) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(background));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(color));
		g.fillOval((int) (fx * width) - r, (int) (fy * height) - r, 2 * r, 2 * r);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Half a second of 8 kHz 8-bit mono WAV, a tone of 400 + 100 * type Hz. */
	private static byte[] wav(int type) {
		int rate = 8000, n = rate / 2;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes(ISO_8859_1)).putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * (400 + 100 * type) * i / rate)));
		}
		return b.array();
	}
}
