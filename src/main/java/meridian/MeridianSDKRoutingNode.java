package meridian;

import android.graphics.PointF;

/**
 * A routing node is the individual destination that composes a step. After computing
 * routes, the SDK gives you a MeridianRoutingRequestResult that contains all possible
 * routes. You should pick one to be your primary route the call [result setMainRoute:<route>];
 * after which [result computeSteps:] will return a list of MeridianRoutingStep objects.
 *
 *
 */
public interface MeridianSDKRoutingNode {

	/// The point at which this routing node supercedes the previous node.
	/// For example, you might be able to move *from* Elder to Fulton via walking,
	/// then get into a vehicle. After getting into the vehicle, Elder is the last
	/// valid node. Going forward, Fulton is the new 'point'.
	public PointF point();

	// The last map on the route where this node applies.
	public String getMapId();
}
