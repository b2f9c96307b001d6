/*
 * Holds one routing graph vertex with its position, map id, and exit, portal and closed flags,
 * filled either directly by the graph decoder or from a JSON object, with helpers for Euclidean
 * distance in map units or meters.
 */
package meridian.routing;

import android.graphics.PointF;

import meridian.MeridianSDKRoutingNode;
import meridian.model.App;
import meridian.model.MapInfo;

import org.json.JSONObject;

public class RoutingNode implements MeridianSDKRoutingNode {
    public float x;
    public float y;
    public String exitText = "";
    public String portalId = "";
    public String portalLabel = "";
    public String mapId;
    public boolean exit;
    public boolean closed;

    /**
     * Shared sentinel; isEmpty compares by identity, so only this instance counts as empty.
     */
    public static final RoutingNode NULL = new RoutingNode();

    public boolean isEmpty() {
        return this == NULL;
    }

    @Override
    public String getMapId() {
        return mapId;
    }

    @Override
    public PointF point() {
        return new PointF(x, y);
    }

    public boolean isBoundary() {
        // A node is a boundary when it is an exit or carries any non-empty portal id.
        return (exit || portalId.length() > 0);
    }

    public RoutingNode() {

    }

    public RoutingNode(JSONObject note) {
        this.x = (float) note.optDouble("x", 0);
        this.y = (float) note.optDouble("y", 0);
        this.exitText = note.optString("exit_text");
        this.portalId = note.optString("portal_id");
        this.portalLabel = note.optString("portal_label");
        this.mapId = note.optString("map_id");
        this.exit = note.optBoolean("exit");
        this.closed = note.optBoolean("closed");
    }

    public float distanceToPoint(PointF point) {
        // Euclidean distance in map units, e.g. (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(Math.pow(point.x - x, 2) + Math.pow(point.y - y, 2));
    }

    public float normalizedDistanceToPoint(PointF point) {
        float unitDistance = distanceToPoint(point);
        MapInfo map = App.getCurrent().maps.get(mapId);
        // Uses the current app's map for mapId, so 50 units on a map with 10 units per meter gives
        // 5.
        return unitDistance / map.unitsPerMeter;
    }
}
