package meridian;

import android.graphics.RectF;

import java.util.List;

/**
 * The Map interface represents a slice of the overall geographic object that is your facility.
 * If you are looking for a quick reference to a particular map, see the MeridianSDK.getMapForId() method.
 * Various views within the SDK, such as the MeridianSDKFragment #getCurrentMap() method, return a Map as well.
 * In general the fact that your facility is composed of a grand-view onto the facility (such as a block plan) and
 * a hierarchical set of specific floor maps (as represented by objects that conform to the Map protocol) can be
 * obscured from your application's logic except when you explicitly work with maps.
 *
 */
public interface MeridianSDKMap {
    
    /**
     * Get the id of the map
     * @return
     */
	String getId();
    
    /**
     * Get the name of the map.
     * @return
     */
	String getName();
    
    /**
     * Get the level of the map.
     * @return
     */
	int getLevel();
    
    /**
     * Retrieve a user-friendly label for this level.
     * @return
     */
	String getLevelLabel();
    
    /**
     * Get the bounds of this map in map units.
     * @return
     */
	RectF rect();

	/**
	 * The units per meter.
	 * @return
	 */
	float getUnitsPerMeter();
    
    /**
     * Returns true this map is a 'default' map -- a map to use when a given map cannot be resolved, or as the map to display
     * when the user launches your app. A Map with this setting as true can only be marked as a outdoors if it is also marked as
     * default.
     * @return
     */
	boolean isDefault();
    
    /**
     * Returns true if this map is the map to use if you wish to show your user a full-facility view.
     * @return
     */
	boolean isOutdoors();
    
    /**
     * The group this map belongs to.
     * @return
     */

    MeridianSDKMapGroup getMapGroup();
    
    /**
     * The number of degrees this map's content is rotated counter-clockwise. Geosynthetic levels typically return a 0 here, while synthetic levels
     * are often rotated to make them look better.
     * @return
     */
	float getNorth();
    
    /**
     * The list of all placemarks on this map. Note that placemarks that were marked as hidden are not returned in this list.
     */
	List<MeridianSDKPlacemark> getPlacemarksOnMap();
}
