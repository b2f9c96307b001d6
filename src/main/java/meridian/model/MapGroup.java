/*
 * Identifies a map group by a required id and an optional name read from JSON, so a missing id
 * throws. The no-argument constructor sets both to empty strings.
 */
package meridian.model;

import meridian.MeridianSDKMapGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class MapGroup implements MeridianSDKMapGroup {
  public final String name;
  public final String id;
  
  public MapGroup() {
    name = "";
    id = "";
  }
  
  public MapGroup(JSONObject o) throws JSONException {
    this.id = o.getString("id");
    this.name = o.optString("name");
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getIdentifier() {
    return id;
  }
}
