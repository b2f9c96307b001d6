package meridian;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * <p>An object that represents a user location on the map. Locations expose the same methods as
 * {@link meridian.map.MeridianMapLocation MeridianMapLocation} and have the same behaviors
 * when in "fixed" mode.
 *
 * <p>A MeridianSDKLocation can be obtained with a call to:
 * <ul>
 *     <li>{@link meridian.MeridianSDKFragment#getCurrentUserLocation() MeridianSDKFragment.getCurrentUserLocation},
 *       which provides the current location of the user (or null if unavailable)
 *    <li>{@link meridian.MeridianSDK#getLastLocation() MeridianSDK.getLastLocation}, optionally
 *        restricted by the {@link meridian.MeridianSDK.LocationMode LocationMode} parameter
 * </ul>
 *
 * <p>The following are important details regarding how Meridian manages locations:
 * <ol>
 *    <li>All reported {@link meridian.MeridianSDKLocation#getCoordinate coordinates}
 *       include only the x,y in the map plane
 *    <li>The floor ({@link meridian.MeridianSDKLocation#getMap map}) is determined separately, and
 *        cannot be derived from the coordinate information. For example if the coordinate is x,y,z
 *        the z is ignored.
 *    <li>(on android at least) Currently, calls to
 *        {@link meridian.MeridianSDKFragment#getCurrentUserLocation MeridianSDKFragment.getCurrentUserLocation} and
       {@link meridian.MeridianSDK#getLastLocation() MeridianSDK.getLastLocation}
       can return null objects if no useable user location has been determined yet. This can
       happen in the following situations:
       <ol>
          <li>location detection is disabled (the
       			{@link meridian.MeridianSDKFragment#getCurrentUserLocation MeridianSDKFragment.getCurrentUserLocation}
       			 method will act like location fixes have not arrived)
          <li>{@link android.location.Location}s have arrived but could not be mapped to the
            {@link meridian.MeridianSDKMap map}'s coordinate space due to the absence of a correctly
            configured affine transform in app's config.plist
          <li>the first locations have arrived but are not yet good enough to display
       </ol>
 * </ol>
 */

public interface MeridianSDKLocation {

    /**
     * @return The coordinate of this location, or null if the user location has not yet been
     *   determined
     */
    PointF getCoordinate();
    /**
     * Unlike getCoordinate, no null rule is documented for this rectangle.
     */
    RectF getRect();

    /**
     * Returns the age of this location in millis. This is calculated based on the time that
     * Android provided for this location.
     * @return the age of this location in millis
     */
    long getLocationAge();

    /**
     * @return The map for this location
     */
    MeridianSDKMap getMap();
}
