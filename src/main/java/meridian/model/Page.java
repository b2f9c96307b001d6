package meridian.model;

import java.util.ArrayList;
import java.util.List;

import meridian.util.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of an app: shown through its template, or a web page (type "webpage", mode "hosted").
 */
public class Page {

	public final String id;
	public final String name;
	public final String templateId;
	public final String keywords;
	public final List<String> categories;
	public final JSONObject templateData;
	public final String url;
	public final String type;
	public final String mode;

	public Page(JSONObject o) throws JSONException {
		// Only id is required; absent strings are empty, templateData stays null.
		id = o.getString("id");
		name = o.optString("name");
		// The constructor's lookups are optString, so a missing name, template_id, keywords, url,
		// type or mode becomes an empty string and never null.
		templateId = o.optString("template_id");
		keywords = o.optString("keywords");
		templateData = o.optJSONObject("template_data");
		url = o.optString("url");
		type = o.optString("type");
		mode = o.optString("mode");

		// Always a list, empty when "categories" is absent, so callers need no null check.
		categories = new ArrayList<String>();
		JSONArray c = o.optJSONArray("categories");
		if (c != null) {
			for (String category : Json.strings(c)) {
				categories.add(category);
			}
		}
	}
}
