/*
 * Builds one directed, weighted graph from every map's routing nodes and segments, then adds edges
 * between maps wherever boundary nodes share a portal. The constructor does all of this once; each
 * query then runs a shortest-path search from the node nearest the start, picks the cheapest
 * reachable destination, and cuts the node path into one DirectionStep per run of nodes on a
 * single map. nodes, indexOf and edges are three views of the same graph, built together and read
 * only after that.
 */
package meridian.routing;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import meridian.MeridianSDKDirectionsEngine;
import meridian.MeridianSDKPlacemark;
import meridian.MeridianSDKStep;
import meridian.model.App;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.model.Portal;

/**
 * Routes on the device over an app's routing graphs (one per map) joined by its portals: the
 * shortest way, in meters, from a start to the nearest of several destinations.
 */
public class DirectionsEngine implements MeridianSDKDirectionsEngine {
    // Walking speed that turns a portal's seconds into meters.
    static final float WALKING_METERS_PER_SECOND = 1.4f;
    // Preferred segments count as this share of their length.
    static final float PREFERRED_FACTOR = 0.8f;

    /**
     * Null until setInstance is called; getInstance never creates an engine.
     */
    private static DirectionsEngine instance;

    public static DirectionsEngine getInstance() {
        return instance;
    }

    public static void setInstance(DirectionsEngine engine) {
        instance = engine;
    }

    /** One way from a node to another. */
    private static class Edge {
        /**
         * Index into nodes, not the node itself.
         */
        final int to;
        final float meters;
        final boolean accessible;

        Edge(int to, float meters, boolean accessible) {
            this.to = to;
            this.meters = meters;
            this.accessible = accessible;
        }
    }

    public final App app;
    /**
     * Node i of nodes has its outgoing edges in edges.get(i), and indexOf maps the node back to i;
     * the three stay in step because the constructor adds to all of them together.
     */
    private final List<RoutingNode> nodes = new ArrayList<RoutingNode>();
    private final Map<RoutingNode, Integer> indexOf = new HashMap<RoutingNode, Integer>();
    private final List<List<Edge>> edges = new ArrayList<List<Edge>>();

    public DirectionsEngine(App app) {
        this.app = app;
        for (RoutingData data : app.routingData.values()) {
            for (RoutingNode node : data.nodes) {
                indexOf.put(node, nodes.size());
                nodes.add(node);
                edges.add(new ArrayList<Edge>());
            }
            float unitsPerMeter = unitsPerMeter(data.mapId);
            for (RoutingSegment s : data.segments) {
                RoutingNode a = data.nodes.get(s.a), b = data.nodes.get(s.b);
                // A positive forcedDistance replaces the measured length, which is otherwise
                // converted from map units to meters.
                float meters = s.forcedDistance > 0 ? s.forcedDistance : a.distanceToPoint(b.point()) / unitsPerMeter;
                // A preferred 10 m segment costs 8 m, so the search leans toward it without
                // treating it as free.
                if (s.preferred) meters *= PREFERRED_FACTOR;
                // DIRECTION_BA leaves only the b-to-a edge, DIRECTION_AB only the a-to-b edge, and
                // any other value gives both.
                if (s.direction != RoutingSegment.DIRECTION_BA) {
                    edges.get(indexOf.get(a)).add(new Edge(indexOf.get(b), meters, s.accessible));
                }
                if (s.direction != RoutingSegment.DIRECTION_AB) {
                    edges.get(indexOf.get(b)).add(new Edge(indexOf.get(a), meters, s.accessible));
                }
            }
        }
        // Boundary nodes with the same portal id on different maps are joined both ways.
        Map<String, List<Integer>> byPortal = new HashMap<String, List<Integer>>();
        // byPortal holds the boundary nodes already seen for each portal, so each new node is
        // joined to every earlier one on another map exactly once, with an edge each way.
        for (int i = 0; i < nodes.size(); i++) {
            RoutingNode a = nodes.get(i);
            Portal portal = app.portals.get(a.portalId);
            if (!a.isBoundary() || portal == null) continue;
            if (!byPortal.containsKey(portal.id)) byPortal.put(portal.id, new ArrayList<Integer>());
            for (int j : byPortal.get(portal.id)) {
                RoutingNode b = nodes.get(j);
                if (!a.mapId.equals(b.mapId)) {
                    // Portal cost is seconds turned into meters: with 10 fixed seconds, 5 per
                    // floor and levels 1 and 3, it is 1.4 * (10 + 5 * 2) = 28 m.
                    float meters = WALKING_METERS_PER_SECOND * (portal.fixedSeconds + portal.perFloorSeconds * Math.abs(level(a.mapId) - level(b.mapId)));
                    edges.get(i).add(new Edge(j, meters, portal.accessible));
                    edges.get(j).add(new Edge(i, meters, portal.accessible));
                }
            }
            byPortal.get(portal.id).add(i);
        }
    }

    private float unitsPerMeter(String mapId) {
        MapInfo map = app.maps.get(mapId);
        // A missing map or a scale that is not positive counts as 1 unit per meter, so the
        // division in the constructor never divides by zero.
        return map != null && map.unitsPerMeter > 0 ? map.unitsPerMeter : 1;
    }

    private int level(String mapId) {
        MapInfo map = app.maps.get(mapId);
        // A map missing from the app counts as level 0 in the portal cost.
        return map != null ? map.level : 0;
    }

    private RoutingNode nearestNode(String mapId, float x, float y) {
        // Null when there is no map id or that map has no routing data; callers treat that as off
        // the graph.
        RoutingData data = mapId != null ? app.routingData.get(mapId) : null;
        return data != null ? data.nearestNodeToPoint(new PointF(x, y)) : null;
    }

    /**
     * The steps from from to the nearest of to (by way through the graph plus the last stretch to
     * the placemark), skipping non-accessible segments and portals when accessibleOnly is set;
     * null when there is no route.
     */
    public List<DirectionStep> directionsToNearest(Placemark from, List<Placemark> to, boolean accessibleOnly) {
        RoutingNode startNode = from != null ? nearestNode(from.mapId, from.x, from.y) : null;
        if (startNode == null || to == null) return null;

        // Dijkstra from the start node over the whole graph.
        final float[] dist = new float[nodes.size()];
        int[] previous = new int[nodes.size()];
        Arrays.fill(dist, Float.MAX_VALUE);
        Arrays.fill(previous, -1);
        // Each queue entry is {distance, node index}, with the index held as a float, which is
        // exact up to 16,777,216 nodes.
        int start = indexOf.get(startNode);
        dist[start] = 0;
        PriorityQueue<float[]> queue = new PriorityQueue<float[]>(16, new Comparator<float[]>() {
            public int compare(float[] p, float[] q) {
                return Float.compare(p[0], q[0]);
            }
        });
        queue.add(new float[] {0, start});
        while (!queue.isEmpty()) {
            float[] head = queue.poll();
            int n = (int) head[1];
            // A node can sit in the queue more than once; an entry older than its node's best
            // distance is passed over.
            if (head[0] > dist[n]) continue;
            for (Edge e : edges.get(n)) {
                if (accessibleOnly && !e.accessible) continue;
                if (dist[n] + e.meters < dist[e.to]) {
                    dist[e.to] = dist[n] + e.meters;
                    previous[e.to] = n;
                    queue.add(new float[] {dist[e.to], e.to});
                }
            }
        }

        Placemark destination = null;
        int end = -1;
        float best = Float.MAX_VALUE;
        for (Placemark p : to) {
            RoutingNode node = nearestNode(p.mapId, p.x, p.y);
            // Candidates off the graph or not reachable from the start, for instance behind a
            // non-accessible portal, are skipped.
            if (node == null || dist[indexOf.get(node)] == Float.MAX_VALUE) continue;
            // The ranking adds the walk from the end node to the placemark; with the strict
            // less-than, the first of two equal candidates wins.
            float total = dist[indexOf.get(node)] + node.normalizedDistanceToPoint(new PointF(p.x, p.y));
            if (total < best) {
                best = total;
                destination = p;
                end = indexOf.get(node);
            }
        }
        if (destination == null) return null;

        // The route runs from the start point through the graph to the destination point.
        List<RoutingNode> path = new ArrayList<RoutingNode>();
        path.add(pointNode(destination));
        // The previous links lead back from the end node to the start, which has none; prepending
        // each node leaves the path in walking order.
        for (int n = end; n != -1; n = previous[n]) {
            path.add(0, nodes.get(n));
        }
        path.add(0, pointNode(from));
        return stepsForPath(path, destination);
    }

    /**
     * The path's own ends are the placemark points, as bare nodes with no portal.
     */
    private static RoutingNode pointNode(Placemark p) {
        RoutingNode node = new RoutingNode();
        node.x = p.x;
        node.y = p.y;
        node.mapId = p.mapId;
        return node;
    }

    /**
     * One step a map visited; a step that leaves its map by a portal tells how, the last one
     * tells of the arrival.
     */
    private List<DirectionStep> stepsForPath(List<RoutingNode> path, Placemark destination) {
        List<DirectionStep> steps = new ArrayList<DirectionStep>();
        int first = 0;
        // i runs one past the last node so the last run is closed too: maps A, A, B, B, B give the
        // steps (A, 0 to 1) and (B, 2 to 4).
        for (int i = 1; i <= path.size(); i++) {
            if (i < path.size() && path.get(i).mapId.equals(path.get(first).mapId)) continue;
            DirectionStep step = new DirectionStep(path.get(first).mapId, first, i - 1);
            if (i < path.size()) {
                RoutingNode exit = path.get(i - 1), entry = path.get(i);
                // The exit text comes from the portal of the last node on the old map.
                step.text = app.portals.get(exit.portalId).exitTextForTransition(exit, entry);
            } else {
                step.text = destination.arrivalTextOrDefault();
            }
            // Every step shares this one path list and destination; DirectionStep indexes into
            // that path.
            step.allNodes = path;
            step.destination = destination;
            steps.add(step);
            first = i;
        }
        return steps;
    }

    @Override
    public List<MeridianSDKStep> directionsToNearest(MeridianSDKPlacemark user, List<MeridianSDKPlacemark> portals, boolean shouldAvoidStairs) {
        // shouldAvoidStairs is passed on as the accessible-only flag.
        return sdkSteps(Placemark.placemarkFromSDKObject(user), portals, shouldAvoidStairs);
    }

    @Override
    public List<MeridianSDKStep> directionsToNearest(String mapId, float x, float y, List<MeridianSDKPlacemark> portals, boolean shouldAvoidStairs) {
        return sdkSteps(Placemark.placemarkFrom(mapId, x, y), portals, shouldAvoidStairs);
    }

    private List<MeridianSDKStep> sdkSteps(Placemark from, List<MeridianSDKPlacemark> candidates, boolean accessibleOnly) {
        List<Placemark> to = new ArrayList<Placemark>();
        for (MeridianSDKPlacemark candidate : candidates) {
            // Candidates that do not turn into a Placemark are dropped rather than failing the
            // query.
            Placemark p = Placemark.placemarkFromSDKObject(candidate);
            if (p != null) to.add(p);
        }
        List<DirectionStep> steps = directionsToNearest(from, to, accessibleOnly);
        return steps != null ? new ArrayList<MeridianSDKStep>(steps) : null;
    }
}
