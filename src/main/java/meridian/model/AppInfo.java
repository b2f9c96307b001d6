/*
 * Serializable description of one app: identity, contact details, location, theme and UI flags. It
 * is built from server JSON or from ids and written back with toJSON, and three static search
 * calls fetch lists of it. A record counts as valid only when its saved version equals the class's
 * current version.
 */
package meridian.model;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import meridian.server.MeridianUri;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.Net;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements Serializable
{
	private static final long serialVersionUID = -2626462640298890332L;

	/**
	 * toJSON writes this value, and isValid compares savedVersion against it.
	 */
	public static final int version = 1;

	/**
	 * Stays -1 unless read from JSON, so AppInfos built by other constructors are never valid.
	 */
	public int savedVersion = -1;
	public Date savedDate = null;

	public String id = "";
	public String name = "";
	public String domain = "";
	public String phone = "";
	public String address = "";
	public boolean isDefault;
	public boolean isFeatured;
	public boolean isStandardUI;

	public double distance;
	public double latitude;
	public double longitude;

	/**
	 * Transient, so the theme is not serialized and is null after deserialization.
	 */
	public transient Theme theme;

	public boolean isSDK;

	public AppInfo()
	{
	}

	public AppInfo(Context c, JSONObject o) throws JSONException
	{
		// Only "id" is required; every other key falls back to an empty or default value.
		id = o.getString("id");
		name = o.optString("name");
		domain = o.optString("domain");
		phone = o.optString("phone");
		address = o.optString("address");
		isDefault = o.optBoolean("default");
		isFeatured = o.optBoolean("featured");
		isStandardUI = o.optBoolean("standard_ui");
		distance = o.optDouble("distance");
		
		savedVersion = o.optInt("version", savedVersion);
		try
		{
			// A missing date is filled with the current time, formatted and then parsed again; a
			// parse failure leaves savedDate null.
			savedDate = DateUtils.parseDate(o.optString("date", DateUtils.formatDate(new Date())));
		}
		catch (DateParseException p) {}
		
		JSONObject themeDict = o.optJSONObject("theme");
		if (themeDict != null)
			theme = new Theme(c, themeDict);
		else
			theme = Theme.meridianTheme(c);

		String location = o.optString("location");
		
		if (location.length() > 0)
		{
			// Expects "lat,lon"; for example "37.5,-122.1" gives latitude 37.5 and longitude
			// -122.1.
			String[] latlon = location.split(",");
			latitude = Double.parseDouble(latlon[0]);
			longitude = Double.parseDouble(latlon[1]);
		}
		else
		{
			latitude = longitude = 0;
		}
	}
	
	/**
	 * Writes most keys the JSON constructor reads, but not default, featured or distance. The date
	 * is now and the version is the current one, so a record read back from this output is valid.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject object = new JSONObject();
		
		object.put("id", id);
		object.put("name", name);
		object.put("domain", domain);
		object.put("standard_ui", isStandardUI);
		object.put("phone", phone);
		object.put("address", address);
		object.put("domain", domain);
		
		if (theme != null)
			object.put("theme", theme.themeJSON);

		object.put("location", latitude + "," + longitude);
		
		object.put("date", DateUtils.formatDate(new Date()));
		object.put("version", version);
		
		return object;
	}
	
	public boolean isValid()
	{
		return savedVersion == version;
	}

	public AppInfo(String id, String name)
	{
		this();
		this.id = id;
		this.name = name;
	}

	public AppInfo(String id, boolean isStandardUI, boolean isSDK)
	{
		this();
		this.id = id;
		this.isSDK = isSDK;
		this.isStandardUI = isStandardUI;
	}

	public Point getPoint()
	{
		// Converts degrees to integer microdegrees, truncating toward zero; for example 37.5
		// becomes 37500000.
		return new Point((int)(latitude * 1000000), (int)(longitude * 1000000));
	}

	@Override
	public String toString()
	{
		return name;
	}

	public String trackingPrefix()
	{
		return domain + "/" + id;
	}

	public static List<AppInfo> findAllLocations(Context c)
	{
		List<AppInfo> apps = new ArrayList<AppInfo>();
		JSONObject response;
		
		response = Net.getJSON(MeridianUri.create("apps/?security_by_obscurity=true"), false);

		// Returns null when there is no response; a JSON error partway through returns the apps
		// parsed so far.
		if (response == null)
		{
			apps = null;
		}
		else
		{
			try {
				for (JSONObject o : Json.objects(response.getJSONArray("apps")))
					apps.add(new AppInfo(c, o));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return apps;
	}

	public static List<AppInfo> findLocationsWithRegion(Context c, int lat, int lon, int latSpan, int lonSpan)
	{
		// Turns microdegree ints back into degrees; for example lat 37500000 is sent as 37.5.
		String queryString = "?lll="+(lat/1000000.0)+","+(lon/1000000.0)+"&lspn="+(latSpan/1000000.0)+","+(lonSpan/1000000.0)+"&my_udid="+Dev.getDeviceID(c);
		List<AppInfo> apps = new ArrayList<AppInfo>();
		JSONObject response = Net.getJSON(MeridianUri.create("apps/search"+queryString), false);

		if (response == null)
		{
			apps = null;
		}
		else
		{
			try {
				for (JSONObject o : Json.objects(response.getJSONArray("apps")))
					apps.add(new AppInfo(c, o));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return apps;
	}

	public static List<AppInfo> findLocationsWithLocation(Context c, Location l)
	{
		// The single accuracy value is sent twice in "lacc".
		String queryString = "?lll="+l.getLatitude()+","+l.getLongitude()+"&lalt="+l.getAltitude()+"&lacc="+l.getAccuracy()+","+l.getAccuracy()+"&my_udid="+Dev.getDeviceID(c);
		List<AppInfo> apps = new ArrayList<AppInfo>();
		JSONObject response = Net.getJSON(MeridianUri.create("apps/search"+queryString), false);

		if (response == null)
		{
			apps = null;
		}
		else
		{
			try {
				for (JSONObject o : Json.objects(response.getJSONArray("apps")))
					apps.add(new AppInfo(c, o));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return apps;
	}
}
