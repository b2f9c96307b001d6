package meridian;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

/**
 * Callbacks from the directions fragment; DirectionsActivity implements every method, so adding
 * one here means adding it there.
 */
public interface MeridianSDKDirectionsFragmentListener {

    /**
     * Called when an overlay view is needed for a particular placemark.
     * If you wish to use the default behavior, just return the same view that was passed into this method.
     * This view must not have a parent when it enters this method for proper use. 
     * @param placemark The placemark that is being displayed.
     * @param view If non null, a view from MeridianSDKFragment's viewCache. You must call addView
     *   on this view if you intend to use it.
     * @param params If null, a default LayoutParams instance. You must call setLayoutParams with these
     *   on this view if you intend to use it.
	 * @return View The view for the given overlay. This is often the same view as was passed as an
     *   argument. If null is returned, no overlay is displayed.
     */
	public View overlayForPlacemark(MeridianSDKPlacemark placemark, View view, MeridianSDKOverlayLayoutParams params);
	
    /**
     * Called when a placemark view is tapped or when a coordinate is tapped
     * @param placemark
     */
    public void onPlacemarkTapped(MeridianSDKPlacemark placemark);
    
    /**
     * Called when the user taps on the map.
     * @param position The position on the map that was tapped. If null, the map was double tapped. 
     */
    public void onMapTapped(PointF position);
    
    /**
     * Called when the current map floor changes.
     * @param newMap The new map.
     */
    public void onMapChanged(MeridianSDKMap newMap);
    
    /**
     * Called when mapMatrix changes
     * @param mapMatrix
     */
    public void onMapMatrixChanged(Matrix mapMatrix);

	/**
	 * DirectionsActivity responds by setting RESULT_OK and finishing.
	 */
	void onDestinationButtonClick();

	/**
	 * DirectionsActivity responds by returning RESULT_CANCELED with an error string extra and
	 * finishing.
	 */
	void errorFindingDirections();

	/**
	 * newValue is the new accessible-paths setting.
	 */
	void onAccessiblePathsChanged(boolean newValue);
    
	/**
	 * Called when the current directions step changes
	 * @param index
	 */
	void onStepChanged(int index);
	
    
}
