package meridian;

import android.graphics.RectF;
import android.support.v4.app.Fragment;

/**
 * Controls the display of the map.
 *
 */
public interface MeridianSDKMapFragment {

    /**
     * Overlays added through this manager sit on the map shown by this fragment.
     */
    MeridianSDKOverlayManager getOverlayManager();
    MeridianSDKMap getCurrentMap();
    float getCurrentRotation();
    /**
     * Rotation is in degrees, matching the rotation argument of zoomTo.
     */
    void setCurrentRotation(float rotation);

    Fragment getFragment();
    
    /**
     * Sets a listener for this fragment.
     * @param listener
     */
    void setListener(MeridianSDKMapFragmentListener listener);
    
    /**
     * Sets the map to show.
     * @param map
     */
    void setMap(MeridianSDKMap map);

    /**
     * Zooms to a given portion of the map.
     * @param zoomRect The portion of the map to zoom to.
     * @param rotation The map rotation to use.
     * @param duration The duration of the animation or 0 for no animation.
     */
    void zoomTo(RectF zoomRect, float rotation, int duration);
    
    /**
     * Whether or not to allow touch interaction with the map.
     * @param allow
     */
    void setAllowTouchInteraction(boolean allow);
    
    /**
     * Set the background color of the map.
     * @param color
     */
    void setBackgroundColor(int color);
    
    /**
     * Whether on-map controls are shown.
     */
    void setAllowControls(boolean allow);
    
    

}
