package meridian;

import android.graphics.PointF;

/**
 * Represents a feature or otherwise tagged item on the map. Placemarks have names, custom data, and a point.
 * They are associated with whatever map they are shown on. This object can be subclassed to provide
 * additional app-specific functionality.
 *
 * Placemarks are classified by a "category" and "type" which correspond to whatever your app expects.
 * Synthetic placemarks are ones that, although shown on a map, do not correspond to a physical location, and are not accessible.
 * Sometimes "ghost" placemarks will appear in messageDictionary objects as "additional placemarks to link in".
 * These are placemarks that cannot be displayed on the current level, so are useful as "destination" or "element"
 * objects.
 *
 */
public interface MeridianSDKPlacemark {

	/**
	 * Ids are strings; getMapId relates a placemark to MeridianSDKMap.getId.
	 */
	public String getId();

	public String getName();

	public String getType();

	public String getMapId();

	/**
	 * A second map id beside getMapId; both are plain strings.
	 */
	public String getRelatedMapId();

	/**
	 * Hidden placemarks are left out of MeridianSDKMap.getPlacemarksOnMap.
	 */
	public boolean getHidden();

	public PointF getPoint();
	
}
