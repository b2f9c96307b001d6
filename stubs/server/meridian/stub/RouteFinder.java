/*
 * Part of the map server stand-in (MapServer): the shortest route (Dijkstra) over an app's routing graph, read from
 * the routing_data and portals of its appdata.json, given in the shape of the server's route reply.
 */
package meridian.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RouteFinder {
	/** Metres a second: a portal's time (fixed plus per floor) counts as that many metres walked */
	private static final double WALKING_SPEED = 1.4;

	private final JSONObject data;
	private final List<JSONObject> nodes = new ArrayList<>();
	/** Per node: {to node, cost in metres} */
	private final List<List<double[]>> edges = new ArrayList<>();

	RouteFinder(JSONObject data, boolean accessibleOnly) throws JSONException {
		this.data = data;
		for (JSONObject routing : MapServer.objects(data.getJSONArray("routing_data"))) {
			String mapId = routing.getString("map_id");
			JSONObject graph = new JSONObject(routing.getString("data")).getJSONObject("graph");
			int base = nodes.size();
			JSONArray xy = graph.getJSONArray("nodes");
			for (int i = 0; i + 1 < xy.length(); i += 2) {
				nodes.add(new JSONObject().put("x", xy.getDouble(i)).put("y", xy.getDouble(i + 1)).put("map_id", mapId));
				edges.add(new ArrayList<double[]>());
			}
			for (JSONObject info : MapServer.objects(graph.getJSONArray("node_infos"))) {
				nodes.get(base + info.getInt("index")).put("exit", info.optBoolean("is_exit"))
						.put("exit_text", info.optString("exit_text")).put("portal_id", info.optString("portal_id"))
						.put("portal_label", info.optString("portal_label"));
			}
			Map<Integer, JSONObject> infos = new HashMap<>();
			for (JSONObject info : MapServer.objects(graph.getJSONArray("segment_infos"))) {
				infos.put(info.getInt("index"), info);
			}
			JSONArray segments = graph.getJSONArray("segments");
			for (int i = 0; i + 1 < segments.length(); i += 2) {
				JSONObject info = infos.containsKey(i / 2) ? infos.get(i / 2) : new JSONObject();
				if (accessibleOnly && info.optBoolean("non_accessible")) {
					continue;
				}
				int a = base + segments.getInt(i), b = base + segments.getInt(i + 1);
				double cost = distance(nodes.get(a), nodes.get(b)) * (info.optBoolean("is_preferred") ? 0.8 : 1);
				if (!info.optString("direction").equals("ba")) {
					edges.get(a).add(new double[] {b, cost});
				}
				if (!info.optString("direction").equals("ab")) {
					edges.get(b).add(new double[] {a, cost});
				}
			}
		}
		// nodes with the same portal id on different maps are joined through that portal
		for (int a = 0; a < nodes.size(); a++) {
			JSONObject portal = MapServer.byId(data.getJSONArray("portals"), nodes.get(a).optString("portal_id"));
			for (int b = 0; b < nodes.size() && portal != null && (portal.optBoolean("accessible") || !accessibleOnly); b++) {
				if (nodes.get(b).optString("portal_id").equals(portal.getString("id")) && !mapId(a).equals(mapId(b))) {
					int floors = Math.abs(map(mapId(a)).optInt("level") - map(mapId(b)).optInt("level"));
					double seconds = portal.optDouble("fixed_seconds", 0) + floors * portal.optDouble("per_floor_seconds", 0);
					edges.get(a).add(new double[] {b, seconds * WALKING_SPEED});
				}
			}
		}
	}

	/**
	 * The route from from_id, or from_map and from_point, to the nearest of the placemarks in to, or of the type
	 * nearest_type; null when there is none.
	 */
	JSONObject route(Map<String, String> q) throws JSONException {
		JSONObject from = MapServer.byId(data.getJSONArray("placemarks"), q.get("from_id"));
		if (q.containsKey("from_map")) {
			String[] point = q.get("from_point").split(",");
			from = new JSONObject().put("map_id", q.get("from_map")).put("x", Double.parseDouble(point[0]))
					.put("y", Double.parseDouble(point[1]));
		}
		int start = nearestNode(from);
		if (start < 0) {
			return null;
		}
		double[] dist = new double[nodes.size()];
		int[] previous = new int[nodes.size()];
		boolean[] done = new boolean[nodes.size()];
		Arrays.fill(dist, Double.POSITIVE_INFINITY);
		Arrays.fill(previous, -1);
		dist[start] = 0;
		for (int u = start; u >= 0; u = closest(dist, done)) {
			done[u] = true;
			for (double[] edge : edges.get(u)) {
				int v = (int) edge[0];
				if (dist[u] + edge[1] < dist[v]) {
					dist[v] = dist[u] + edge[1];
					previous[v] = u;
				}
			}
		}
		List<String> to = q.containsKey("to") ? Arrays.asList(q.get("to").split(",")) : null;
		JSONObject destination = null;
		int end = -1;
		for (JSONObject p : MapServer.objects(data.getJSONArray("placemarks"))) {
			int k = nearestNode(p);
			boolean wanted = to != null ? to.contains(p.getString("id")) : p.optString("type").equals(q.get("nearest_type"));
			if (wanted && k >= 0 && (end < 0 || dist[k] + distance(nodes.get(k), p) < dist[end] + distance(nodes.get(end), destination))) {
				destination = p;
				end = k;
			}
		}
		if (end < 0 || Double.isInfinite(dist[end])) {
			return null;
		}
		LinkedList<JSONObject> path = new LinkedList<>();
		for (int k = end; k >= 0; k = previous[k]) {
			path.addFirst(nodes.get(k));
		}
		path.addFirst(point(from));
		path.addLast(point(destination));
		return reply(path, destination);
	}

	/** One step a run of nodes on one map; a step ends at a portal (its exit text) or at the destination */
	private JSONObject reply(List<JSONObject> path, JSONObject destination) throws JSONException {
		JSONArray steps = new JSONArray(), maps = new JSONArray();
		for (int start = 0, end; start < path.size(); start = end + 1) {
			String mapId = path.get(start).getString("map_id");
			for (end = start; end + 1 < path.size() && path.get(end + 1).getString("map_id").equals(mapId); end++) {
			}
			String text = end + 1 < path.size() ? exitText(path.get(end), path.get(end + 1)) : destination.optString("arrival_text");
			if (text.isEmpty()) {
				text = "Arrived at " + destination.optString("name") + ".";
			}
			steps.put(new JSONObject().put("map_id", mapId).put("text", text).put("start", start).put("end", end));
			maps.put(map(mapId));
		}
		return new JSONObject().put("destination", destination).put("steps", steps).put("maps", maps)
				.put("nodes", new JSONArray(path));
	}

	private String exitText(JSONObject from, JSONObject to) throws JSONException {
		JSONObject portal = MapServer.byId(data.getJSONArray("portals"), from.optString("portal_id"));
		JSONObject toMap = map(to.getString("map_id"));
		String text = from.optString("exit_text");
		if (text.isEmpty()) {
			text = portal != null ? portal.optString("exit_text") : "Go on to {map}.";
		}
		int rise = toMap.optInt("level") - map(from.getString("map_id")).optInt("level");
		String level = to.optString("portal_label");
		if (level.isEmpty()) {
			level = toMap.optString("level_label", String.valueOf(toMap.optInt("level")));
		}
		return text.replace("{type}", portal != null ? portal.optString("type") : "").replace("{map}", toMap.optString("name"))
				.replace("{direction}", rise > 0 ? "up" : rise < 0 ? "down" : "").replace("{level}", level);
	}

	private int closest(double[] dist, boolean[] done) {
		int best = -1;
		for (int i = 0; i < dist.length; i++) {
			if (!done[i] && !Double.isInfinite(dist[i]) && (best < 0 || dist[i] < dist[best])) {
				best = i;
			}
		}
		return best;
	}

	private int nearestNode(JSONObject p) throws JSONException {
		int best = -1;
		for (int i = 0; p != null && i < nodes.size(); i++) {
			if (mapId(i).equals(p.getString("map_id")) && (best < 0 || distance(nodes.get(i), p) < distance(nodes.get(best), p))) {
				best = i;
			}
		}
		return best;
	}

	/** Metres between two points on one map */
	private double distance(JSONObject a, JSONObject b) throws JSONException {
		double units = Math.hypot(a.getDouble("x") - b.getDouble("x"), a.getDouble("y") - b.getDouble("y"));
		return units / map(a.getString("map_id")).optDouble("units_per_meter", 1);
	}

	private String mapId(int node) throws JSONException {
		return nodes.get(node).getString("map_id");
	}

	private JSONObject map(String id) throws JSONException {
		JSONObject map = MapServer.byId(data.getJSONArray("maps"), id);
		return map != null ? map : new JSONObject().put("id", id);
	}

	private static JSONObject point(JSONObject p) throws JSONException {
		return new JSONObject().put("x", p.getDouble("x")).put("y", p.getDouble("y")).put("map_id", p.getString("map_id"));
	}
}
