/*
 * Record of one event parsed from JSON: an id, name, location, placemark id, four custom strings
 * and a list of category names, all held in final fields.
 */
package meridian.model;

import java.util.ArrayList;
import java.util.List;

import meridian.util.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

	public final String id;

	public final String name;
	public final String location;
	public final String placemarkID;
	public final String custom1;
	public final String custom2;
	public final String custom3;
	public final String custom4;

	public final List<String> categories;

	/**
	 * Only "id" is required, and its absence throws JSONException. Missing optional strings become
	 * empty, and a missing "categories" array gives an empty list, never null.
	 */
	public Event(JSONObject o) throws JSONException {
		id = o.getString("id");
		name = o.optString("name");
		location = o.optString("location");
		placemarkID = o.optString("placemark");
		custom1 = o.optString("custom_1");
		custom2 = o.optString("custom_2");
		custom3 = o.optString("custom_3");
		custom4 = o.optString("custom_4");

		categories = new ArrayList<String>();
		JSONArray c = o.optJSONArray("categories");
		if (c != null) {
			for (String category : Json.strings(c)) {
				categories.add(category);
			}
		}
	}
}
