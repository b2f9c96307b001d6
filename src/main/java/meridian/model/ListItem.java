/*
 * Wraps one list entry read from JSON, copying its common fields as strings and keeping the whole
 * object in attributes for any other keys. Keys that are missing become empty strings through
 * optString.
 */
package meridian.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ListItem implements ListItemDataSource {
    public String identifier;
    public String kind;
    public String type;
    public String imageURL;
    public JSONObject attributes = null;
    protected String title;
    public String name;
    public String description;

    public ListItem(JSONObject json) throws JSONException {
        this.identifier = json.optString("id");
        this.title = json.optString("title");
        this.name = json.optString("name");
        this.description = json.optString("description");
        this.kind = json.optString("kind");
        this.type = json.optString("type");
        this.imageURL = json.optString("image");

        attributes = json;
    }

    @Override
    public String getTitle() {
        // Falls back to name when title is empty; for example, title "" with name "Gate A" gives
        // "Gate A".
        return title != null && title.length() > 0 ? title : name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }
}
