/*
 * Builds a two-floor App by hand, with each floor's routing graph given as flat JSON arrays. It
 * checks what DirectionsEngine.directionsToNearest returns: one DirectionStep per floor walked,
 * each with its nodes and text, or null when no route exists. setUp installs the App as current
 * before every test. graph, portal, at and route build the inputs, so each test states only a
 * start, the accessibility flag and the candidate destinations.
 */
package meridian.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

import meridian.model.App;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.model.Portal;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Two floors: on f1 a corridor (0,0)-(100,0)-(200,0) ends at the stairs, a short way leads to the
 * lift at (0,50), and (-300,0) can only be walked away from; on f2 both portals lead to (100,200).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DirectionsEngineTest {
    /**
     * Rebuilt in setUp for every test; its maps, routingData and portals are filled in directly.
     */
    App app;

    @Before
    public void setUp() throws JSONException {
        app = new App();
        app.context = RuntimeEnvironment.getApplication();
        app.maps.put("f1", new MapInfo(new JSONObject("{id:f1,name:Ground,level:1}")));
        // f2's level_label is what the stairs text's {level} becomes, while {map} becomes its
        // name, Upper.
        app.maps.put("f2", new MapInfo(new JSONObject("{id:f2,name:Upper,level:2,level_label:'Level 2'}")));
        // Nodes are x,y pairs, so f1 has 0:(0,0), 1:(100,0), 2:(200,0), 3:(0,50) and 4:(-300,0).
        // Segments are index pairs 0-1, 1-2, 0-3 and 0-4. Node 2 is the stairs and node 3 the
        // lift. Segment 3 (0-4) has direction ba, so it is walked only from node 4 to node 0.
        graph("f1", "[0,0,100,0,200,0,0,50,-300,0]", "[0,1,1,2,0,3,0,4]",
                "[{index:2,portal_id:stairs},{index:3,portal_id:lift}]", "[{index:3,direction:ba}]");
        // On f2, node 0 at (200,0) is the stairs and node 1 at (0,50) the lift, and both join node
        // 2 at (100,200).
        graph("f2", "[200,0,0,50,100,200]", "[0,2,1,2]", "[{index:0,portal_id:stairs},{index:1,portal_id:lift}]", "[]");
        // The stairs cost 10 s fixed and the lift 200 s, each plus 5 s per floor; only the lift is
        // accessible.
        portal("{id:stairs,type:stairs,exit_text:'Take the {type} {direction} to {level}',fixed_seconds:10,per_floor_seconds:5}");
        portal("{id:lift,type:lift,exit_text:'Take the {type} {direction} to {map}',fixed_seconds:200,per_floor_seconds:5,accessible:true}");
        App.setCurrent(app);
    }

    void graph(String mapId, String nodes, String segments, String nodeInfos, String segmentInfos) throws JSONException {
        // Wraps the arrays in a graph object and stores it as a string under data, the shape that
        // RoutingData is given here.
        JSONObject graph = new JSONObject().put("graph", new JSONObject().put("nodes", new org.json.JSONArray(nodes))
                .put("segments", new org.json.JSONArray(segments)).put("node_infos", new org.json.JSONArray(nodeInfos))
                .put("segment_infos", new org.json.JSONArray(segmentInfos)));
        app.routingData.put(mapId, new RoutingData(new JSONObject().put("map_id", mapId).put("data", graph.toString())));
    }

    void portal(String json) throws JSONException {
        Portal p = new Portal(new JSONObject(json));
        app.portals.put(p.id, p);
    }

    static Placemark at(String name, String mapId, float x, float y) {
        Placemark p = new Placemark(name);
        p.mapId = mapId;
        p.x = x;
        p.y = y;
        return p;
    }

    List<DirectionStep> route(Placemark from, boolean accessible, Placemark... to) {
        // Candidates keep the order given; the engine must pick the nearest, not the first.
        List<Placemark> candidates = Arrays.asList(to);
        return new DirectionsEngine(app).directionsToNearest(from, candidates, accessible);
    }

    @Test
    public void routesToTheNearestDestination() {
        Placemark near = at("Near", "f1", 100, 5), far = at("Far", "f1", 200, 5);
        // From (1,1), near at (100,5) beats far at (200,5). The 4 nodes match the start, graph
        // nodes 0 and 1, and the destination.
        List<DirectionStep> steps = route(at("", "f1", 1, 1), false, far, near);
        assertEquals(1, steps.size());
        assertEquals(near, steps.get(0).destination);
        assertEquals(4, steps.get(0).nodesInStep().size());
        assertEquals("Arrived at Near.", steps.get(0).text);
        assertTrue(steps.get(0).isLastStep());
    }

    @Test
    public void oneWaySegmentsAreWalkedOnlyOneWay() {
        // From node 0 the one-way segment cannot reach (-300,0), so the result is null. Going the
        // other way takes 5 nodes: start, 4, 0, 1, destination.
        assertNull(route(at("", "f1", 0, 0), false, at("West", "f1", -300, 0)));
        assertEquals(5, route(at("", "f1", -300, 0), false, at("East", "f1", 100, 0)).get(0).nodesInStep().size());
    }

    @Test
    public void crossesFloorsThroughThePortal() {
        // Without the accessible flag, the route takes the stairs even though the lift is nearer
        // to the start on f1.
        List<DirectionStep> steps = route(at("", "f1", 0, 0), false, at("Office", "f2", 100, 200));
        assertEquals(2, steps.size());
        assertEquals("f1", steps.get(0).mapId());
        // Going from level 1 to level 2 gives up, and {level} becomes the label Level 2.
        assertEquals("Take the stairs up to Level 2", steps.get(0).text);
        assertFalse(steps.get(0).isLastStep());
        // A step on one floor holds its nodes as the single node set of its map.
        assertEquals(Arrays.asList(steps.get(0).nodesInStep()), steps.get(0).nodeSetsInMap());
        assertEquals("f2", steps.get(1).mapId());
        // The f2 step begins at the stairs node (200,0), where the f1 step ended.
        assertEquals(200, steps.get(1).nodesInStep().get(0).x, 0);
        assertEquals(3, steps.get(1).nodesInStep().size());
        assertTrue(steps.get(1).isLastStep());
    }

    @Test
    public void accessibleRouteAvoidsTheStairs() {
        List<DirectionStep> steps = route(at("", "f1", 0, 0), true, at("Office", "f2", 100, 200));
        // With accessible set, only the lift is usable, and its text fills {map} with the map name
        // Upper.
        assertEquals("Take the lift up to Upper", steps.get(0).text);
        assertEquals(3, steps.get(0).nodesInStep().size());
    }

    @Test
    public void noRouteGivesNull() {
        // f3 has no map or graph, and an empty candidate list has nothing to reach; both give null
        // rather than an empty list.
        assertNull(route(at("", "f3", 0, 0), false, at("Office", "f2", 100, 200)));
        assertNull(route(at("", "f1", 0, 0), false));
    }
}
