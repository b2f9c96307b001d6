package meridian;

import java.util.List;

import meridian.routing.RoutingNode;

/**
 * A step represents a physical portion of the directions. It is also the level at which
 * paging takes place. That is, you may wish to show an entire step at once when displayed
 * because these logical chunks of direction. The routing engine will build steps with careful
 * consideration of the relationship of paths that are needed to get from the start of the
 * of the step to the end. This allows you to overview directions at an appropriate level of
 * granularity.
 *
 */
public interface MeridianSDKStep {

	/**
	 * Returns a string containing the ID of the map containing
	 * the current step. If the step shows on multiple maps, it will
	 * return the map of the start node. When drawing your directions,
	 * you should assemble the results of the mapId and
	 * nodesInStep properties.
	 */
	public String mapId();

	/**
	 * Returns the public node type, whereas nodesInStep returns the internal RoutingNode type; the
	 * two lists are not linked here.
	 */
	public List<MeridianSDKRoutingNode> getAllNodes();

	/**
	 * nodesInStep returns a list of routing node objects. Each of these
	 * objects contains a point and may also contain a 'mapID' if the 
	 * routing path crosses maps. You should logically construct a list
	 * of points given the following rules:
	 *
	 *  - the first point should be the initial segment of the first node
	 *    in this list.
	 *  - the last point should be the terminating segment of the last
	 *    node in this list.
	 *  - the rest of the points are just the intermediate segments.
	 *
	 * The segments are in the units of 'mapId'.
	 */
	List<RoutingNode> nodesInStep();
}
