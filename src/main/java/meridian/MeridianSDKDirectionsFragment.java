package meridian;

import android.graphics.RectF;
import android.support.v4.app.Fragment;

/**
 * Controls the display of directions.
 *
 */
public interface MeridianSDKDirectionsFragment {

	/**
	 * DISABLED, NODEFAULT and DEFAULT are passed through setDirectionsPopupMode; this interface
	 * gives them no further meaning.
	 */
	public enum MeridianDirectionsPopupMode {
	    DISABLED, NODEFAULT, DEFAULT        
	}
	
    /**
     * Same accessors as MeridianSDKMapFragment, so code that only positions the map can work
     * against either fragment.
     */
    MeridianSDKOverlayManager getOverlayManager();
    MeridianSDKMap getCurrentMap();
    float getCurrentRotation();
    void setCurrentRotation(float rotation);

    /**
     * Returns the Android fragment backing this controller, for adding it to an activity's
     * fragment manager.
     */
    Fragment getFragment();
    
    /**
     * Get the current step
     * @return
     */
    MeridianSDKStep getStep();
    
    /**
     * Get the index of the current step
     * @return
     */
    int getStepIndex();
    
    /**
     * Get the total number of steps
     * @return
     */
    int getTotalSteps();

    /**
     * Zooms to a given portion of the map.
     * @param zoomRect The portion of the map to zoom to.
     * @param rotation The map rotation to use.
     * @param duration The duration of the animation or 0 for no animation.
     */
    void zoomTo(RectF zoomRect, float rotation, int duration);

    /**
     * Set the index of the current step
     * @param index
     */
    void setCurrentStepIndex(int index);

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
     * Whether on-map controls are shown; the behaviour belongs to the implementing fragment.
     */
    void setAllowControls(boolean allow);
    
    /**
     * Only the listener passed here receives step, tap and error callbacks.
     */
    void setListener(MeridianSDKDirectionsFragmentListener listener);

    void setDirectionsPopupMode(MeridianDirectionsPopupMode mode);
    

}
