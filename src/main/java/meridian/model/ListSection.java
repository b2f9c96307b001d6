/*
 * Groups list items parsed from a JSON "items" array under a title, and presents the section as a
 * single row whose description and image come from its first item.
 */
package meridian.model;

import java.util.ArrayList;
import java.util.List;

import meridian.util.Coll;
import meridian.util.Json;

import org.json.JSONException;
import org.json.JSONObject;

public class ListSection implements ListItemDataSource {
  public List<ListItem> items = new ArrayList<ListItem>();
  private String title;
  
  public ListSection(JSONObject json) throws JSONException {
    this.title = json.optString("title");
    for (JSONObject o : Json.objects(json.getJSONArray("items"))) {
      ListItem i = new ListItem(o);
      items.add(i);
    }
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getDescription() {
    // When Coll.first gives null, the section has no description; getImageURL below works the same
    // way.
    ListItem first = Coll.first(items);
    return first != null ? first.getDescription() : null;
  }
  
  @Override
  public String getImageURL() {
    ListItem first = Coll.first(items);
    return first != null ? first.getImageURL() : null;
  }

}
