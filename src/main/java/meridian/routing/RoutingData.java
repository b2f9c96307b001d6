/*
 * Builds a routing graph for one map from a JSON record whose "data" field holds a second JSON
 * document with a "graph" object. Nodes and segments are first decoded from flat number arrays,
 * then updated from the info lists, which address them by list position, so the info passes must
 * run after both lists are filled. Every node takes the record's map id, and nearestNodeToPoint
 * searches the nodes linearly.
 */
package meridian.routing;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import meridian.util.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutingData {
    public final List<RoutingNode> nodes = new ArrayList<>();
    public final List<RoutingSegment> segments = new ArrayList<>();

    public final String mapId;

    public RoutingData(JSONObject json) throws JSONException {
        // optString yields an empty string when map_id is absent, and every node copies this
        // value.
        this.mapId = json.optString("map_id");

        String dataString = json.optString("data");

        // An empty or missing data field leaves both lists empty instead of throwing.
        if (dataString.length() > 0) {
            JSONObject graphData = new JSONObject(dataString).getJSONObject("graph");

            JSONArray encodedNodes = graphData.getJSONArray("nodes");
            JSONArray encodedSegments = graphData.getJSONArray("segments");

            // Nodes are packed as x, y pairs, so [1.5, 2, 7, 8] gives two nodes; a pair that fails
            // to read, including a trailing odd value, is dropped.
            for (int i = 0 ; i < encodedNodes.length() ; i += 2) {
                try {
                    RoutingNode node = new RoutingNode();
                    node.x = (float) encodedNodes.getDouble(i);
                    node.y = (float) encodedNodes.getDouble(i+1);
                    node.mapId = mapId;
                    nodes.add(node);
                } catch (JSONException ignored) {

                }
            }

            for (int i = 0 ; i < encodedSegments.length() ; i += 2) {
                try {
                    RoutingSegment segment = new RoutingSegment();
                    segment.a = encodedSegments.getInt(i);
                    segment.b = encodedSegments.getInt(i+1);
                    // Every segment starts accessible; only a matching segment_infos entry can
                    // turn that off.
                    segment.accessible = true;
                    segments.add(segment);
                } catch (JSONException ignored) {

                }
            }

            // Both node_infos and segment_infos must be present, or getJSONArray throws out of the
            // constructor.
            for (JSONObject nodeInfo : Json.objects(graphData.getJSONArray("node_infos"))) {
                int index = nodeInfo.getInt("index");
                RoutingNode node = nodes.get(index);
                node.exit = nodeInfo.optBoolean("is_exit");
                node.exitText = nodeInfo.optString("exit_text");

                node.portalId = nodeInfo.optString("portal_id");
                node.portalLabel = nodeInfo.optString("portal_label");
            }

            for (JSONObject segmentInfo : Json.objects(graphData.getJSONArray("segment_infos"))) {
                int index = segmentInfo.getInt("index");
                RoutingSegment segment = segments.get(index);
                segment.preferred = segmentInfo.optBoolean("is_preferred");
                segment.accessible = ! segmentInfo.optBoolean("non_accessible");

                // Any direction other than ab or ba leaves the int default 0, which is
                // DIRECTION_BOTH.
                if (segmentInfo.optString("direction").equals("ab")) {
                    segment.direction = RoutingSegment.DIRECTION_AB;
                } else if (segmentInfo.optString("direction").equals("ba")) {
                    segment.direction = RoutingSegment.DIRECTION_BA;
                }
            }

        }
    }

    /**
     * Returns null for an empty node list; the strict comparison keeps the earliest of tied nodes,
     * so from (3,0) the nodes (0,0) and (3,4), both 3 away, yield (0,0).
     */
    RoutingNode nearestNodeToPoint(PointF point) {
        float nearestDistance = Float.MAX_VALUE;
        RoutingNode nearestNode = null;

        for (RoutingNode node : nodes) {
            float distance = node.distanceToPoint(point);

            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestNode = node;
            }
        }

        return nearestNode;
    }
}
