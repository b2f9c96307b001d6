/*
 * Search result item parsed from JSON, whose label serves as both title and name.
 */
package meridian.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchListItem extends ListItem {
	public boolean isFacility;
	public String groupedBy;

    public SearchListItem(JSONObject json) throws JSONException {
        super(json);
        this.title = this.name = json.optString("label");
        this.isFacility = json.optBoolean("is_facility");
        // A null default, rather than an empty string, lets isGroupedFacility treat a missing key
        // as ungrouped.
        this.groupedBy = json.optString("grouped_by", null);
    }

	public boolean isGroupedFacility() {
		return isFacility && groupedBy != null;
	}
}
