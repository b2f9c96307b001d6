package meridian;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

/**
 * Unlike the directions listener, onPlacemarkTapped here returns a boolean telling the fragment
 * whether the tap was handled.
 */
public interface MeridianSDKMapFragmentListener {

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
     * Called when the user taps on a placemark overlay view.
     * @param placemark The placemark that is tapped.
     * @return true if the listener handled the tap, false otherwise.
	 */
    public boolean onPlacemarkTapped(MeridianSDKPlacemark placemark);
    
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
    
}
