/*
 * Holds one app's loaded content (properties, templates, theme, pages, placemarks, events, maps,
 * map groups, routing data, portals and facilities) along with a static current instance. Two
 * constructors fill it: one reads app.xml and appdata.json from an app directory, and the other
 * reads a JSON stub that supplies maps, landmarks and facilities. Query methods filter the
 * placemark and map tables, and the add methods merge in content loaded later. The SDK getters
 * return copies of these tables; while the all-loaded flags are false they first start an
 * SDKLoader, and off the main thread they wait for it to finish. Static helpers lay out per-app
 * files under the context's "apps" directory.
 */
package meridian.model;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import meridian.MeridianSDKApp;
import meridian.MeridianSDKMap;
import meridian.MeridianSDKPlacemark;
import meridian.MeridianSDKTheme;
import meridian.api.APIHelper;
import meridian.api.SDKLoader;
import meridian.routing.RoutingData;
import meridian.util.Coll;
import meridian.util.Dev;
import meridian.util.Fs;
import meridian.util.ImageCache;
import meridian.util.Json;
import meridian.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class App implements MeridianSDKApp {

	/**
	 * Starts as an empty App, so getCurrent returns null only after setCurrent(null).
	 */
	private static App current = new App();

	public static App getCurrent()
	{
		return current;
	}

	public static void setCurrent(App a)
	{
		current = a;
	}

	/**
	 * Uses c unless it is null, in which case the current app's stored context is passed to the
	 * shared cache instead.
	 */
	public static ImageCache getImageCache(Context c)
	{
		return ImageCache.getShared((c == null && getCurrent() != null) ? getCurrent().context : c);
	}

	public AppInfo info = new AppInfo();
	public Theme theme = new Theme();
	public String locationServer = "";
	public String mseServer = "";
	public String mseServerSimulated = "";
	public String mseUsername = "";
	public String msePassword = "";
	public boolean quipsEnabled = false;
	/**
	 * Stays 0 unless one of the constructors sets it to 1 under the conditions checked there.
	 */
	public int mapMode = 0;

	public static String MAPS_API_KEY()
	{
		// Returns the debug key string when Dev.DEBUG is set, and the other key otherwise.
		return Dev.DEBUG ? "YOUR_DEBUG_MAPS_API_KEY" : "YOUR_MAPS_API_KEY";
	}

	public Context context;

	/**
	 * allTemplates keeps app.xml order, while templates indexes the same objects by id; with a
	 * duplicate id, both entries stay in the list but the later one wins in the map.
	 */
	public final List<TemplateDefinition> allTemplates = new ArrayList<TemplateDefinition>();
	public final Map<String, TemplateDefinition> templates = new HashMap<String, TemplateDefinition>();

	/**
	 * Values are Uri for url elements and String for string elements from app.xml; the stub
	 * constructor stores the raw JSON values instead.
	 */
	public final Map<String, Object> properties = new HashMap<String, Object>();

	public final Map<String, Page> pages = new HashMap<String, Page>();
	public final Map<String, Placemark> placemarks = new HashMap<String, Placemark>();
	public final Map<String, Event> events = new HashMap<String, Event>();

	public final Map<String, MapGroup> mapGroups = new HashMap<String, MapGroup>();
	public final Map<String, MapInfo> maps = new HashMap<String, MapInfo>();
	public final Map<String, RoutingData> routingData = new HashMap<String, RoutingData>();
	public final Map<String, Portal> portals = new HashMap<String, Portal>();

	/**
	 * Not set in this class; while false, getPlacemarks and getMaps start an SDKLoader before
	 * copying.
	 */
	public boolean hasLoadedAllPlacemarks = false;
	public boolean hasLoadedAllMaps = false;

	public Map<String, List<Placemark>> placemarksByType = new HashMap<String, List<Placemark>>();
	public List<Facility> facilities = new ArrayList<Facility>();

	public boolean standardUI;
	public boolean mseDebug;

	/**
	 * The JSON given to the stub constructor, kept as is; it stays null for the other
	 * constructors.
	 */
	public JSONObject stub;

	public List<String> searchExamples = new ArrayList<String>();

	/**
	 * Filled only by the stub constructor, and returned by getLandmarks for standard-UI apps that
	 * are not SDK apps.
	 */
	public final List<Placemark> postAppdataLandmarks = new ArrayList<Placemark>();

	public static final String ACTION_APP_LOADED = "meridian.AppLoaded";
	public static final String ACTION_APP_CLOSED = "meridian.AppClosed";

	public App() {}

	/**
	 * c must be non-null because getApplicationContext is called before any try block. An
	 * exception while parsing app.xml is printed and skipped, so appdata.json is still read
	 * afterwards.
	 */
	public App(AppInfo info, File appDir, Context c) {
		this.info = info;
		context = c.getApplicationContext();
		File appXml = new File(appDir, "app.xml");
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document dom = builder.parse(appXml);
			Element appElement = dom.getDocumentElement();
			// Only "url" and "string" elements are kept, and other element names are ignored; for
			// example a url element with key "search_url" is stored as a Uri.
			for (Element element : Xml.children(Xml.child(appElement, "properties"))) {
				if (element.getNodeName().equals("url")) {
					properties.put(element.getAttribute("key"), Uri.parse(element.getAttribute("value")));
				} else if (element.getNodeName().equals("string")) {
					properties.put(element.getAttribute("key"), element.getAttribute("value"));
				}
			}
			for (Element element : Xml.children(Xml.child(appElement, "templates"))) {
				TemplateDefinition template = new TemplateDefinition(element);
				allTemplates.add(template);
				templates.put(template.id, template);
			}
			Element themeElement = Xml.child(appElement, "theme");
			if (themeElement != null) {
				// This theme can still be replaced below by the appdata.json theme when
				// standard_ui is true.
				theme = new Theme(context, themeElement);
			}
		} catch (Exception exception) {
			System.out.println("Error parsing app.xml: " + exception.getMessage());
		}

		String searchExampleText = (String) properties.get("search_examples");
		if (searchExampleText != null) {
			// Splits on commas without trimming, so "a, b" yields "a" and " b".
			for (String example : searchExampleText.split(",")) {
				searchExamples.add(example);
			}
		}

		File appData = new File(appDir, "appdata.json");
		try {
			long startnow = SystemClock.uptimeMillis();

			// Everything from here on sits in one try block: a missing required array such as
			// "pages", or any other exception, stops the remaining steps. Fields set earlier keep
			// their values and later ones stay at their defaults.
			JSONObject json = new JSONObject(Fs.read(appData));

			standardUI = json.optBoolean("standard_ui");
			mapMode = json.optInt("map_mode", 0);

			System.out.println("parsing theme");
			if (standardUI) {
				JSONObject themeObject = json.optJSONObject("theme");
				if (themeObject != null) {
					theme = new Theme(c, themeObject);
				}
			}

			System.out.println("parsing settings");
			locationServer = json.optString("location_server");
			JSONObject settings = json.optJSONObject("settings");
			if (settings != null) {
				mseServer = settings.optString("mse_server");
				mseServerSimulated = settings.optString("mse_server_simulated");
				mseUsername = settings.optString("mse_username");
				msePassword = settings.optString("mse_password");
				// The value is read as a string and then parsed, so both the text "true" in any
				// case and a JSON boolean true give true; anything else gives false.
				mseDebug = Boolean.parseBoolean(settings.optString("mse_debug"));
				quipsEnabled = settings.optBoolean("quips_enabled");
			}

			System.out.println("parsing pages");
			// getJSONArray throws when the key is absent, which ends the parsing as described
			// above.
			for (JSONObject o : Json.objects(json.getJSONArray("pages"))) {
				Page p = new Page(o);
				pages.put(p.id, p);
			}

			System.out.println("parsing placemarks");
			for (JSONObject o : Json.objects(json.getJSONArray("placemarks"))) {
				Placemark p = new Placemark(o);
				placemarks.put(p.id, p);
			}

			System.out.println("parsing events");
			for (JSONObject o : Json.objects(json.getJSONArray("events"))) {
				Event e = new Event(o);
				events.put(e.id, e);
			}

			System.out.println("parsing maps");
			for (JSONObject o : Json.objects(json.getJSONArray("map_groups"))) {
				// Map groups and maps are keyed by the JSON "id" field read here, not by a field
				// of the built object.
				mapGroups.put(o.getString("id"), new MapGroup(o));
			}
			for (JSONObject o : Json.objects(json.getJSONArray("maps"))) {
				maps.put(o.getString("id"), new MapInfo(o));
			}

			System.out.println("parsing routing_data");
			for (JSONObject o : Json.objects(json.getJSONArray("routing_data"))) {
				// Keyed by "map_id", so there is one entry per map; a later duplicate replaces the
				// earlier one.
				routingData.put(o.getString("map_id"), new RoutingData(o));
			}

			System.out.println("parsing portals");
			for (JSONObject o : Json.objects(json.getJSONArray("portals"))) {
				portals.put(o.getString("id"), new Portal(o));
			}

			// Groups placemarks by their "type" key; the facilities are then built from the
			// templates together with these groups.
			placemarksByType = Coll.groupedWithKey(placemarks.values(), "type");
			facilities = Facility.createFacilities(allTemplates, placemarksByType);

			// For each facility, one "Nearest <template name>" child is built per distinct
			// placemark type, in first-seen order; for example placemarks of types A, B, A yield
			// two children, A then B.
			for (Facility facility : facilities) {
				List<Facility> facilityTypes = new ArrayList<Facility>();
				List<String> types = new ArrayList<String>();

				for (Placemark placemark : facility.placemarks) {
					if (!types.contains(placemark.type)) {
						TemplateDefinition t = templates.get(placemark.type);
						Facility child = new Facility(String.format("Nearest %s", t.name));
						child.type = placemark.type;
						facilityTypes.add(child);
						types.add(placemark.type);
					}
				}

				facility.types = new ArrayList<Facility>(facilityTypes);

				// Iterates over a copy so that removals do not disturb the loop; placemarks with a
				// null or empty name are dropped only after they have contributed their types.
				for (Placemark placemark : new ArrayList<Placemark>(facility.placemarks)) {
					if (placemark.name == null || placemark.name.length() <= 0) {
						facility.placemarks.remove(placemark);
					}
				}

				Collections.sort(facility.placemarks, Placemark.COMPARE_BY_NAME);
			}

			// Keeps only facilities that still have placemarks or type children.
			List<Facility> trimmedFacilities = new ArrayList<Facility>();
			for (Facility facility : facilities) {
				if (facility.placemarks.size() > 0 || facility.types.size() > 0) {
					trimmedFacilities.add(facility);
				}
			}

			facilities = trimmedFacilities;

			long endnow = SystemClock.uptimeMillis();
			System.out.println("Parsed JSON in " + (endnow - startnow) + " ms");

			// A placemark with this special name switches on the new map style.
			for (Placemark placemark : placemarks.values()) {
				// Scans every placemark, including those dropped from facility lists, and the
				// first match ends the loop.
				if (placemark.getName().equals("4-8-15-16-23-42")) {
					mapMode = 1;
					break;
				}
			}
		} catch (Exception exception) {
			System.out.println("Error parsing appdata.json: " + exception.getMessage());
		}
	}

	/**
	 * Unlike the file constructor, JSON errors here reach the caller as JSONException. "settings"
	 * must be present because its methods are called without a null check, and "properties",
	 * "maps", "landmarks" and "facilities" are required keys.
	 */
	public App(AppInfo ai, JSONObject json, Context c) throws JSONException {
		info = ai;
		context = c.getApplicationContext();

		standardUI = true;
		stub = json;

		JSONObject themeObject = json.optJSONObject("theme");
		if (themeObject != null) {
			theme = new Theme(c, themeObject);
		}

		JSONObject settings = json.optJSONObject("settings");
		mseServer = settings.optString("mse_server");
		mseUsername = settings.optString("mse_username");
		msePassword = settings.optString("mse_password");
		quipsEnabled = settings.optBoolean("quips_enabled");

		JSONObject props = json.getJSONObject("properties");
		// Copies every property as its raw JSON value, so a URL is stored as a String rather than
		// a Uri.
		Iterator iter = props.keys();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			properties.put(key, props.get(key));
		}

		// The new map style is on unless the old placemark style is requested.
		boolean oldStyle = props.optBoolean("old_map_placemark_style");
		if (!oldStyle) {
			mapMode = 1;
		}

		JSONArray examples = props.optJSONArray("search_examples");
		if (examples != null) {
			// Replaces the list outright instead of appending to it.
			searchExamples = Json.strings(examples);
		}

		locationServer = json.optString("location_server");

		for (JSONObject o : Json.objects(json.getJSONArray("maps"))) {
			maps.put(o.getString("id"), new MapInfo(o));
		}

		// Landmarks go only into postAppdataLandmarks, not into the placemarks map.
		for (JSONObject o : Json.objects(json.getJSONArray("landmarks"))) {
			Placemark p = new Placemark(o);
			postAppdataLandmarks.add(p);
		}

		// Builds facilities from the stub's "facilities" object instead of from templates and
		// placemark types.
		facilities = Facility.createFacilities(json.getJSONObject("facilities"));
	}

	public Context getContext() {
		return context;
	}

	public boolean hasRemoteSearch() {
		return properties.get("search_url") != null;
	}

	/**
	 * True when any one of these holds: an MSE server is configured, quips is enabled, or an
	 * outdoor map has a non-identity GPS transform. For example, a single outdoor map with an
	 * identity transform and no server gives false.
	 */
	public boolean supportsLocation() {
		if (mseServer.length() > 0) {
			return true;
		}
		if (quipsEnabled) {
			return true;
		}
		for (MapInfo map : maps.values()) {
			if (map.isOutdoor && !map.gpsTransform.isIdentity()) {
				return true;
			}
		}
		return false;
	}

	public static File getAppPath(String appId, Context c)
	{
		// Context.getDir creates the "apps" directory if needed; the result is apps/<appId>.
		File appsDir = c.getDir("apps", 0);
		return new File(appsDir, appId);
	}

	public static File getHashPath(String appId, Context c)
	{
		return new File(getAppPath(appId, c), "apphash.txt");
	}

	public static File getDomainPath(Context c)
	{
		// Domain-to-app-id records live in apps/domains, one file per domain named after that
		// domain.
		File appsDir = c.getDir("apps", 0);
		return new File(appsDir, "domains");
	}

	public static String getAppIdForDomain(String domain, Context c)
	{
		File domainPath = new File(getDomainPath(c), domain);
		// Returns the file contents written by setAppIdForDomain.
		return Fs.read(domainPath);
	}

	public static void setAppIdForDomain(String appId, String domain, Context c)
	{
		File domainPath = new File(getDomainPath(c), domain);
		// Creates the folder before writing, so the first mapping also creates the domains
		// directory.
		getDomainPath(c).mkdirs();
		Fs.write(domainPath, appId);
	}

	public File getAppPath() {
		// Needs info.id and context to be set, which only the non-empty constructors do.
		return getAppPath(info.id, context);
	}

	public String getAppHash() {
		return Fs.read(getHashPath(info.id, context));
	}

	public File getResourceFile(String name)
	{
		return new File(getAppPath(), name);
	}

	public List<Placemark> getLandmarks() {
		List<Placemark> landmarks = null;
		// Standard-UI apps that are not SDK apps return the postAppdataLandmarks field itself, so
		// caller changes affect the app. Other apps get a new list of placemarks with
		// landmarkOrder above 0, sorted by that order.
		if (info.isStandardUI && !info.isSDK) {
			landmarks = postAppdataLandmarks;
		} else {
			landmarks = new ArrayList<Placemark>();
			for (Placemark placemark : placemarks.values()) {
				if (placemark.landmarkOrder > 0) {
					landmarks.add(placemark);
				}
			}
			Collections.sort(landmarks, Placemark.COMPARE_BY_LANDMARK_ORDER);
		}
		return landmarks;
	}

	public List<Placemark> getPlacemarksForMapId(String mapId) {
		List<Placemark> array = new ArrayList<Placemark>();
		for (Placemark p : placemarks.values()) {
			// Matches the map id exactly and calls equals on each placemark's mapId.
			if (p.mapId.equals(mapId)) {
				array.add(p);
			}
		}
		return array;
	}

	public List<Placemark> getVisiblePlacemarksForMapId(String mapId) {
		List<Placemark> array = new ArrayList<Placemark>();
		for (Placemark p : placemarks.values()) {
			// Keeps a placemark only if it is not hidden, is on this map, and is either a landmark
			// or links to another map through a non-empty relatedMapId.
			if (!p.hideOnMap && p.mapId.equals(mapId) && (p.landmarkOrder > 0 || p.relatedMapId.length() > 0)) {
				array.add(p);
			}
		}
		return array;
	}

	public List<MapInfo> getMapsWithGroupId(String groupId) {
		List<MapInfo> groupMaps = new ArrayList<MapInfo>();
		for (MapInfo m : maps.values()) {
			if (m.groupId.equals(groupId)) {
				groupMaps.add(m);
			}
		}
		// Sorts the group's maps by level using MapInfo.COMPARE_BY_LEVEL.
		Collections.sort(groupMaps, MapInfo.COMPARE_BY_LEVEL);
		return groupMaps;
	}

	public MapInfo defaultMap() {
		// Returns the first map flagged as default in HashMap iteration order, so the choice among
		// several flagged maps is unspecified; returns null when none is flagged.
		for (MapInfo m : maps.values()) {
			if (m.isDefault) {
				return m;
			}
		}
		return null;
	}

	/**
	 * New entries come after the existing ones and are put by id, so they replace placemarks with
	 * the same id; for example existing {p1} plus [p1', p2] leaves p1' and p2.
	 */
	public void addPlacemarks(List<Placemark> newPlacemarks) {
		if (newPlacemarks != null) {
			List<Placemark> allPlacemarks = new ArrayList<Placemark>(placemarks.values());
			if (allPlacemarks != null) {
				allPlacemarks.addAll(newPlacemarks);
				for (Placemark p : allPlacemarks) {
					placemarks.put(p.id, p);
				}
			}
		}
	}

	public void addMap(MapInfo m) {
		// Keeps the existing map when an id repeats, unlike addPlacemarks and addMapGroup, which
		// overwrite.
		if (m != null && !maps.containsKey(m.id)) {
			maps.put(m.id, m);
		}
	}

	public void addMaps(List<MapInfo> newMaps) {
		if (newMaps != null) {
			for (MapInfo m : newMaps) {
				addMap(m);
			}
		}
	}

	public void addMapGroup(MapGroup mapGroup) {
		if (mapGroup != null) {
			mapGroups.put(mapGroup.id, mapGroup);
		}
	}

	@Override
	public String getIdentifier() {
		return new String(info.id);
	}

	@Override
	public Map<String, MeridianSDKPlacemark> getPlacemarks() {
		Map<String, MeridianSDKPlacemark> map;
		if (hasLoadedAllPlacemarks) {
			map = new HashMap<String, MeridianSDKPlacemark>(placemarks);
		} else {
			// When not everything is loaded yet, this blocks until SDKLoader finishes; on the main
			// thread, which delivers the loader's replies, it returns what is loaded so far and the
			// loader fills the app later. Callers get a copy, not the live map.
			APIHelper api = new APIHelper(context);
			SDKLoader l = new SDKLoader(api, this);
			l.loadPlacemarks(null);
			if (Looper.myLooper() != Looper.getMainLooper()) {
				l.waitForCompletion();
				api.release();
			}
			map = new HashMap<String, MeridianSDKPlacemark>(placemarks);
		}
		return map;
	}

	@Override
	public Map<String, MeridianSDKMap> getMaps() {
		Map<String, MeridianSDKMap> map;
		// Works like getPlacemarks: off the main thread it waits for loadMaps and releases the
		// helper, and on the main thread it copies whatever maps are present now.
		if (hasLoadedAllMaps) {
			map = new HashMap<String, MeridianSDKMap>(maps);
		} else {
			APIHelper api = new APIHelper(context);
			SDKLoader l = new SDKLoader(api, this);
			l.loadMaps(null, false);
			if (Looper.myLooper() != Looper.getMainLooper()) {
				l.waitForCompletion();
				api.release();
			}
			map = new HashMap<String, MeridianSDKMap>(maps);
		}
		return map;
	}

	@Override
	public MeridianSDKMap getDefaultMap() {
		return defaultMap();
	}

	@Override
	public MeridianSDKTheme getTheme() {
		return theme;
	}

	/**
	 * Built lazily on first use and then cached, so maps added afterwards are not reflected.
	 */
	private HashMap<String, String> quipsMapping;

	public HashMap<String, String> getQuipsMapping() {
		if (quipsMapping == null) {
			quipsMapping = new HashMap<String, String>();
			for (MapInfo m : maps.values()) {
				if (m.lcid != null && m.lcid.length() > 0) {
					// Each non-empty comma-separated lcid maps to this map's id, and a later map
					// overwrites a shared lcid; for example "12,,34" gives 12 and 34.
					String[] lciids = m.lcid.split(",");
					for (String s : lciids) {
						if (s.length() > 0) {
							quipsMapping.put(s, m.id);
						}
					}
				}
			}
		}
		// Returns null rather than an empty map when no map has an lcid.
		return quipsMapping.size() > 0 ? quipsMapping : null;
	}
}
