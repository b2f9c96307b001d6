/*
 * Parses a portal from JSON and builds the instruction text for crossing between two maps through
 * it. The template comes from the departure node's exit text when it is non-empty, otherwise from
 * the portal's own, and its {type}, {direction}, {map} and {level} placeholders are filled from
 * the portal and the destination map.
 */
package meridian.model;

import android.content.Context;

import meridian.lib.R;
import meridian.routing.RoutingNode;

import org.json.JSONException;
import org.json.JSONObject;

public class Portal {
    public final String id;
    public final String name;
    public final String type;
    public final String exitText;
    public final float fixedSeconds;
    public final float perFloorSeconds;
    public final boolean accessible;

    /**
     * Only "id" is required, and getString throws JSONException when it is absent; the other
     * fields fall back to opt defaults: an empty string for text, 0 for the seconds and false for
     * accessible.
     */
    public Portal(JSONObject o) throws JSONException {
        this.id = o.getString("id");
        this.name = o.optString("name");
        this.type = o.optString("type");
        this.exitText = o.optString("exit_text");
        this.fixedSeconds = (float) o.optDouble("fixed_seconds", 0.0);
        this.perFloorSeconds = (float) o.optDouble("per_floor_seconds", 0.0);
        this.accessible = o.optBoolean("accessible");
    }

    public String exitTextForTransition(RoutingNode fromNode, RoutingNode toNode) {
        String text;
        if (fromNode.exitText.length() > 0) {
            text = fromNode.exitText;
        } else {
            text = this.exitText;
        }
        MapInfo fromMap = App.getCurrent().maps.get(fromNode.mapId);
        MapInfo toMap = App.getCurrent().maps.get(toNode.mapId);
        Context c = App.getCurrent().context;
        String direction;
        // Equal levels leave the direction empty, so "{direction}" is removed from the text.
        if (fromMap.level < toMap.level) {
            direction = c.getString(R.string.mr_up);
        } else if (fromMap.level > toMap.level) {
            direction = c.getString(R.string.mr_down);
        } else {
            direction = "";
        }
        String s;
        // The level text prefers the destination node's portal label, then the map's level label,
        // and finally the numeric level, so level 2 becomes "2.0".
        if (toNode.portalLabel.length() > 0) {
            s = toNode.portalLabel;
        } else if (toMap.levelLabel.length() > 0) {
            s = toMap.levelLabel;
        } else {
            s = Float.toString(toMap.level);
        }
        text = text.replaceAll("\\{type\\}", this.type)
            .replaceAll("\\{direction\\}", direction);
        return text.replaceAll("\\{map\\}", toMap.name).replaceAll("\\{level\\}", s);
    }
}
