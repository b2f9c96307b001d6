/*
 * Stand-in for the map server that the app talks to (MeridianUri's API, and the location server, the Cisco-MSE-style
 * SOAP location service and the image and SVG host that its data names). Written from the app's callers, on the JDK's
 * HTTP server; it answers each request from stubs/data and the request itself. "{server}" in the data's text files
 * becomes this server's own address. Tests and the start call start(), which takes a free port of 127.0.0.1 and points
 * the app at it (system property meridian.api). It also stands in for the static map service of the place detail
 * (system property meridian.staticmap): no map is drawn, the answer is a plain image of the asked size.
 */
package meridian.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MapServer {
	private static final File DATA = new File("stubs/data");
	private static final Pattern TEXT = Pattern.compile(".*\\.(json|xml|html|svg)$");

	private static HttpServer server;
	private static String root;
	/** Locations set by tests or the start, keyed by device MAC or app id: {map_id, x, y, acc} */
	private static final Map<String, JSONObject> locations = new ConcurrentHashMap<>();
	private static final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
	/** MSE session id to app id */
	private static final Map<String, String> sessions = new ConcurrentHashMap<>();

	/** Starts the server once, on a free port of 127.0.0.1, sets meridian.api and returns that API base */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", MapServer::handle);
			server.start();
			root = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		System.setProperty("meridian.api", root + "/api");
		System.setProperty("meridian.staticmap", root + "/staticmap");
		return root + "/api";
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Sets the location that the simulated, location-server and MSE calls answer for a device MAC or an app id */
	public static void setLocation(String macOrAppId, String mapId, float x, float y, float accuracy) throws JSONException {
		locations.put(macOrAppId, new JSONObject().put("map_id", mapId).put("x", x).put("y", y).put("acc", accuracy));
	}

	/** Takes away every location set, so that a test leaves none behind */
	public static void clearLocations() {
		locations.clear();
	}

	/** A copy of the bodies posted to devices/register, in order */
	public static List<JSONObject> registrations() {
		return new ArrayList<>(registrations);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			Map<String, String> q = new HashMap<>();
			for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			if (path.equals("/api/app")) {
				app(ex, q);
			} else if (path.startsWith("/api/")) {
				json(ex, api(path.substring(5), q, body));
			} else if (path.equals("/location")) {
				json(ex, location(q.get("mac"), q.get("app_id")));
			} else if (path.equals("/staticmap")) {
				send(ex, 200, "image/png", staticMap(q.get("size")));
			} else if (path.startsWith("/mse/")) {
				send(ex, 200, "text/xml", mse(path, body).getBytes(UTF_8));
			} else {
				// images take a "=sN" or "=sN-c" size tail
				File file = new File(DATA, path.replaceFirst("^/files/", "").replaceFirst("=s\\d+(-c)?$", ""));
				if (!path.startsWith("/files/") || !file.getCanonicalPath().startsWith(DATA.getCanonicalPath() + File.separator)) {
					throw new FileNotFoundException(path);
				}
				String name = file.getName();
				send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".svg") ? "image/svg+xml"
						: "text/" + name.substring(name.lastIndexOf('.') + 1), bytes(file));
			}
		} catch (FileNotFoundException | NoSuchFileException | JSONException e) {
			send(ex, 404, "text/plain", ("Not found: " + e.getMessage()).getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	/** The static map's stand-in: a plain image of the asked size ("WxH"), one solid colour */
	private static byte[] staticMap(String size) throws IOException {
		String[] wh = size.split("x");
		BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xD4E3C8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Object api(String call, Map<String, String> q, String body) throws Exception {
		String[] parts = call.split("/", 2);
		String id = parts.length > 1 ? parts[1] : "";
		switch (parts[0]) {
		case "apps":
			return apps(q);
		case "devices":
			return device(id, q, body);
		}
		String appId = q.get("id");
		JSONObject data = read("apps/" + app(appId, null).getString("id") + "/appdata.json");
		switch (parts[0]) {
		case "maps":
			if (q.containsKey("group_id")) {
				JSONObject group = byId(data.getJSONArray("map_groups"), q.get("group_id"));
				return group == null ? null : group.put("maps", select(data.getJSONArray("maps"), "group_id", group.getString("id")));
			}
			return data.getJSONArray("maps");
		case "map":
			return byId(data.getJSONArray("maps"), id);
		case "placemarks":
			JSONArray placemarks = data.getJSONArray("placemarks");
			if (id.length() > 0) {
				return related(byId(placemarks, id), data, q);
			}
			List<String> ids = q.containsKey("ids") ? Arrays.asList(q.get("ids").split(",")) : null;
			List<String> types = q.containsKey("category") ? facilityTypes(appId, q.get("category")) : null;
			JSONArray reply = new JSONArray();
			for (JSONObject p : objects(placemarks)) {
				if ((ids == null || ids.contains(p.getString("id"))) && (types == null || types.contains(p.optString("type")))
						&& (!q.containsKey("map_id") || q.get("map_id").equals(p.getString("map_id")))) {
					reply.put(related(p, data, q));
				}
			}
			return reply;
		case "pages":
			return byId(data.getJSONArray("pages"), id);
		case "list":
			return id.equals("flights") ? flights(data, q) : data.getJSONObject("lists").optJSONObject(q.get("page_id"));
		case "route":
			return new RouteFinder(data, "1".equals(q.get("accessible_only"))).route(q);
		case "search":
			// the app's search_url: placemarks whose name or keywords hold q
			JSONArray results = new JSONArray();
			for (JSONObject p : objects(data.getJSONArray("placemarks"))) {
				if ((p.optString("name") + " " + p.optString("keywords")).toLowerCase(Locale.US).contains(q.get("q").toLowerCase(Locale.US))) {
					results.put(new JSONObject().put("title", p.optString("name")).put("image", p.optString("image"))
							.put("subtitle", byId(data.getJSONArray("maps"), p.getString("map_id")).optString("name"))
							.put("link", "http://fakedomain/placemarks/" + p.getString("id")));
				}
			}
			return new JSONObject().put("results", results);
		}
		return null;
	}

	/** apps/ and apps/search: filtered by org, by a text q on names and by the lll+lspn box; nearest first from lll */
	private static JSONObject apps(Map<String, String> q) throws Exception {
		double[] at = numbers(q.get("lll")), span = numbers(q.get("lspn"));
		List<JSONObject> apps = new ArrayList<>();
		for (JSONObject app : objects(read("apps.json").getJSONArray("apps"))) {
			double[] location = numbers(app.getString("location"));
			String query = q.containsKey("q") ? q.get("q").toLowerCase(Locale.US) : "";
			if ((q.containsKey("org") && !q.get("org").equals(app.optString("org")))
					|| !app.optString("name").toLowerCase(Locale.US).contains(query)
					|| (span != null && (Math.abs(location[0] - at[0]) > span[0] / 2 || Math.abs(location[1] - at[1]) > span[1] / 2))) {
				continue;
			}
			if (at != null) {
				double dLat = Math.toRadians(location[0] - at[0]), dLon = Math.toRadians(location[1] - at[1]);
				double h = Math.pow(Math.sin(dLat / 2), 2)
						+ Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(location[0])) * Math.pow(Math.sin(dLon / 2), 2);
				app.put("distance", 2 * 6371000 * Math.asin(Math.sqrt(h)));
			}
			apps.add(app);
		}
		apps.sort((a, b) -> Double.compare(a.optDouble("distance", 0), b.optDouble("distance", 0)));
		return new JSONObject().put("apps", new JSONArray(apps));
	}

	/** app: the JSON stub of a standard-UI app, or the ZIP of a legacy app's folder (empty when my_hash is its hash) */
	private static void app(HttpExchange ex, Map<String, String> q) throws Exception {
		JSONObject app = app(q.get("id"), q.get("domain"));
		String id = app.getString("id");
		// HttpServer sends header names as "App-id"; the app reads them whatever their case
		ex.getResponseHeaders().set("App-Id", id);
		ex.getResponseHeaders().set("App-Name-Encoded", Base64.getEncoder().encodeToString(app.optString("name").getBytes(UTF_8)));
		ex.getResponseHeaders().set("App-Domain", app.optString("domain"));
		File folder = new File(DATA, "apps/" + id);
		if (!new File(folder, "app.xml").exists()) {
			JSONObject data = read("apps/" + id + "/appdata.json"), stub = read("apps/" + id + "/stub.json");
			List<JSONObject> landmarks = objects(data.getJSONArray("placemarks")).stream()
					.filter(p -> p.optInt("landmark_order") > 0).sorted((a, b) -> a.optInt("landmark_order") - b.optInt("landmark_order"))
					.collect(Collectors.toList());
			json(ex, stub.put("theme", app.optJSONObject("theme")).put("maps", data.getJSONArray("maps")).put("landmarks", new JSONArray(landmarks)));
			return;
		}
		MessageDigest hash = MessageDigest.getInstance("SHA-1");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(buffer); Stream<Path> walk = Files.walk(folder.toPath())) {
			for (Path path : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				String name = folder.toPath().relativize(path).toString().replace(File.separatorChar, '/');
				byte[] content = bytes(path.toFile());
				hash.update(name.getBytes(UTF_8));
				hash.update(content);
				zip.putNextEntry(new ZipEntry(name));
				zip.write(content);
				zip.closeEntry();
			}
		}
		String appHash = String.format("%040x", new BigInteger(1, hash.digest()));
		ex.getResponseHeaders().set("App-Hash", appHash);
		send(ex, 200, "application/zip", appHash.equals(q.get("my_hash")) ? new byte[0] : buffer.toByteArray());
	}

	private static Object device(String call, Map<String, String> q, String body) throws Exception {
		if (call.equals("register")) {
			registrations.add(new JSONObject(body));
			return new JSONObject().put("registered", registrations.size());
		} else if (call.equals("whitelist_ip")) {
			String appId = read("apps.json").getJSONObject("whitelist").optString(q.get("code"));
			return new JSONObject().put("message", appId.isEmpty() ? "The code " + q.get("code") + " is not valid."
					: "This device may now open " + app(appId, null).optString("name") + " before it is published.");
		}
		return call.equals("simulated_location") ? locations.get(q.get("id")) : null;
	}

	private static JSONObject location(String mac, String appId) {
		JSONObject location = mac != null ? locations.get(mac.toLowerCase(Locale.US)) : null;
		return location != null || appId == null ? location : locations.get(appId);
	}

	/** The two SOAP calls of a Cisco-MSE-style server: aaa/ (AesLogin) and location/ (GetStationLocation) */
	private static String mse(String path, String body) throws Exception {
		Map<String, String> attributes = new HashMap<>();
		for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(body); m.find(); ) {
			attributes.put(m.group(1), m.group(2));
		}
		if (path.startsWith("/mse/aaa")) {
			String session = "";
			for (JSONObject app : objects(read("apps.json").getJSONArray("apps"))) {
				JSONObject settings = settings(app.getString("id"));
				if (settings != null && settings.optString("mse_username").equals(attributes.get("userName"))
						&& settings.optString("mse_password").equals(attributes.get("password"))) {
					session = UUID.randomUUID().toString();
					sessions.put(session, app.getString("id"));
				}
			}
			return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ (session.isEmpty() ? "" : "<Session><AesBusinessSession id=\"" + session + "\"/></Session>") + "</soap:Body></soap:Envelope>";
		}
		String appId = sessions.get(attributes.get("id"));
		JSONObject location = appId == null ? null : location(attributes.get("macAddress"), appId);
		JSONObject map = location == null ? null : byId(read("apps/" + appId + "/appdata.json").getJSONArray("maps"), location.getString("map_id"));
		String station = "";
		if (map != null) {
			// the location is in map units; mse_transform takes MSE units to map units, so it is undone here
			double[] t = {1, 0, 0, 0, 1, 0};
			for (int i = 0; map.has("mse_transform") && i < 6; i++) {
				t[i] = map.getJSONArray("mse_transform").getDouble(i);
			}
			double det = t[0] * t[4] - t[1] * t[3], dx = location.getDouble("x") - t[2], dy = location.getDouble("y") - t[5];
			station = String.format(Locale.US, "<AesMobileStationLocation x=\"%.2f\" y=\"%.2f\" simpleHierarchy=\"%s\" confidenceFactor=\"%.1f\"/>",
					(t[4] * dx - t[1] * dy) / det, (t[0] * dy - t[3] * dx) / det, map.optString("mse_hierarchy"),
					location.getDouble("acc") / Math.sqrt(Math.abs(det)));
		}
		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><Response>" + station
				+ "</Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	/** list/flights: arrivals or departures, by dtstart (the data's times share one offset, so text order is time order), as one list section */
	private static JSONObject flights(JSONObject data, Map<String, String> q) throws JSONException {
		boolean arrivals = "true".equals(q.get("arrivals_only")), departures = "true".equals(q.get("departures_only"));
		List<JSONObject> flights = new ArrayList<>();
		for (JSONObject flight : objects(data.getJSONArray("flights"))) {
			if (arrivals ? flight.optBoolean("arrival") : !departures || !flight.optBoolean("arrival")) {
				flights.add(flight);
			}
		}
		flights.sort((a, b) -> a.optString("dtstart").compareTo(b.optString("dtstart")));
		JSONObject section = new JSONObject().put("title", arrivals ? "Arrivals" : departures ? "Departures" : "Flights")
				.put("items", new JSONArray(flights));
		return new JSONObject().put("style", "flightstats").put("sections", new JSONArray().put(section));
	}

	/** The placemark types of a facility category of a standard-UI app's stub */
	private static List<String> facilityTypes(String appId, String category) throws Exception {
		List<String> types = new ArrayList<>();
		JSONArray facilities = read("apps/" + appId + "/stub.json").getJSONObject("facilities").optJSONArray(category);
		for (int i = 0; facilities != null && i < facilities.length(); i++) {
			types.add(facilities.getJSONObject(i).optString("type"));
		}
		return types;
	}

	private static JSONObject related(JSONObject placemark, JSONObject data, Map<String, String> q) throws JSONException {
		if (placemark != null && "true".equals(q.get("related")) && placemark.optString("related_map_id").length() > 0) {
			placemark.put("related_map", byId(data.getJSONArray("maps"), placemark.getString("related_map_id")));
		}
		return placemark;
	}

	/** The settings of an app: its stub's for a standard-UI app, its appdata's for a legacy one */
	private static JSONObject settings(String appId) throws Exception {
		for (String name : new String[] {"stub.json", "appdata.json"}) {
			if (new File(DATA, "apps/" + appId + "/" + name).exists()) {
				return read("apps/" + appId + "/" + name).optJSONObject("settings");
			}
		}
		return null;
	}

	/** The entry of the apps list with this id, or, when the id is empty, with this domain */
	private static JSONObject app(String id, String domain) throws Exception {
		for (JSONObject app : objects(read("apps.json").getJSONArray("apps"))) {
			if (id != null && id.length() > 0 ? id.equals(app.getString("id")) : app.optString("domain").equals(domain)) {
				return app;
			}
		}
		throw new FileNotFoundException("app " + id + " " + domain);
	}

	private static JSONObject read(String name) throws Exception {
		return new JSONObject(new String(bytes(new File(DATA, name)), UTF_8));
	}

	/** A data file; text files get this server's address for "{server}" */
	private static byte[] bytes(File file) throws IOException {
		byte[] content = Files.readAllBytes(file.toPath());
		return TEXT.matcher(file.getName()).matches() ? new String(content, UTF_8).replace("{server}", root).getBytes(UTF_8) : content;
	}

	private static double[] numbers(String pair) {
		return pair == null ? null : Arrays.stream(pair.split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	private static JSONArray select(JSONArray array, String key, String value) throws JSONException {
		JSONArray selected = new JSONArray();
		for (JSONObject o : objects(array)) {
			if (value.equals(o.optString(key))) {
				selected.put(o);
			}
		}
		return selected;
	}

	static JSONObject byId(JSONArray array, String id) throws JSONException {
		JSONArray found = select(array, "id", String.valueOf(id));
		return found.length() > 0 && id.length() > 0 ? found.getJSONObject(0) : null;
	}

	static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/** A JSON reply; nothing found is a 404 */
	private static void json(HttpExchange ex, Object reply) throws IOException {
		send(ex, reply == null ? 404 : 200, "application/json", String.valueOf(reply).getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
