package meridian.routing;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import meridian.MeridianSDKRoutingNode;
import meridian.MeridianSDKStep;
import meridian.model.App;
import meridian.model.MapInfo;
import meridian.model.Placemark;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a route: the nodes start..end (inclusive) of the whole route, all on one map. Every
 * step of a route shares allNodes and destination, which are set after construction.
 */
public class DirectionStep implements MeridianSDKStep {
    // A step rect is never smaller than this many meters a side, so zooming to it stays finite.
    static final float MIN_RECT_METERS = 10;

    public String text = "";
    public Placemark destination;
    public List<RoutingNode> allNodes;

    private final String mapId;
    private final int start;
    private final int end;

    /**
     * A step of the server's route reply: map_id, text, and start/end indices into its nodes.
     */
    public DirectionStep(JSONObject step) throws JSONException {
        this(step.getString("map_id"), step.getInt("start"), step.getInt("end"));
        this.text = step.optString("text");
    }

    DirectionStep(String mapId, int start, int end) {
        this.mapId = mapId;
        this.start = start;
        this.end = end;
    }

    @Override
    public String mapId() {
        return mapId;
    }

    @Override
    public List<MeridianSDKRoutingNode> getAllNodes() {
        // A new list, so changes made by the caller do not reach the list that every step shares.
        return new ArrayList<MeridianSDKRoutingNode>(allNodes);
    }

    @Override
    public List<RoutingNode> nodesInStep() {
        // subList is a view of the shared allNodes, and end is inclusive, hence the + 1.
        return allNodes.subList(start, end + 1);
    }

    /**
     * Every run of consecutive route nodes that lies on this step's map, e.g. the way in and the
     * way back out of a floor that the route crosses twice.
     */
    public List<List<RoutingNode>> nodeSetsInMap() {
        List<List<RoutingNode>> sets = new ArrayList<List<RoutingNode>>();
        List<RoutingNode> run = null;
        // Any node on another map ends the current run, so a floor entered twice gives two runs.
        for (RoutingNode node : allNodes) {
            if (mapId.equals(node.mapId)) {
                if (run == null) {
                    run = new ArrayList<RoutingNode>();
                    sets.add(run);
                }
                run.add(node);
            } else {
                run = null;
            }
        }
        return sets;
    }

    /**
     * The allNodes are set after construction, so this is worked out on each call.
     */
    public boolean isLastStep() {
        // False until allNodes is set.
        return allNodes != null && end == allNodes.size() - 1;
    }

    /**
     * A new rect around the step's nodes, grown about its centre to the minimum size.
     */
    public RectF getStepRect() {
        List<RoutingNode> nodes = nodesInStep();
        // Starts at the first node rather than an empty rect, so the union does not take in the
        // origin.
        RectF rect = new RectF(nodes.get(0).x, nodes.get(0).y, nodes.get(0).x, nodes.get(0).y);
        for (RoutingNode node : nodes) {
            rect.union(node.x, node.y);
        }
        MapInfo map = App.getCurrent() != null ? App.getCurrent().maps.get(mapId) : null;
        // The minimum is in map units, e.g. 10 m at 20 units per meter gives 200 units; with no
        // map found, 1 unit per meter is used.
        float min = MIN_RECT_METERS * (map != null ? map.unitsPerMeter : 1);
        // A negative inset grows the rect, and Math.min(0, ...) keeps it from ever shrinking: a
        // width of 50 against a minimum of 200 gives an inset of -75 on each side, so the width
        // becomes 200.
        rect.inset(Math.min(0, (rect.width() - min) / 2), Math.min(0, (rect.height() - min) / 2));
        return rect;
    }

    /**
     * The map rotation, in radians, that points the step's way (first to last node) up on the
     * screen; 0 for a step that does not move.
     */
    public float getStepRotation() {
        RoutingNode first = allNodes.get(start);
        RoutingNode last = allNodes.get(end);
        if (first.x == last.x && first.y == last.y) {
            return 0;
        }
        // Map y grows downward: a way straight up has atan2(-1, 0) = -π/2, so it gives 0, and a
        // way to the right gives -π/2.
        return (float) -(Math.atan2(last.y - first.y, last.x - first.x) + Math.PI / 2);
    }
}
