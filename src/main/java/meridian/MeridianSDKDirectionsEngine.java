/*
 * Contract for computing a list of steps from a start toward a list of portal placemarks, with a
 * flag to avoid stairs. The start is given either as a placemark or as a map id with x and y.
 */
package meridian;

import java.util.List;

public interface MeridianSDKDirectionsEngine
{
    public List<MeridianSDKStep> directionsToNearest(final MeridianSDKPlacemark user,
                                                     final List<MeridianSDKPlacemark> portals,
                                                     final boolean shouldAvoidStairs);

    public List<MeridianSDKStep> directionsToNearest(String mapId, float x, float y,
                                                     final List<MeridianSDKPlacemark> portals,
                                                     final boolean shouldAvoidStairs);
}
