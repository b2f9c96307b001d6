package meridian.view;

import android.graphics.Matrix;
import android.view.View;

import meridian.MeridianSDKOverlayLayoutParams;
import meridian.model.MapInfo;
import meridian.model.Placemark;

/**
 * Callbacks from the map view to its host for layout, clicks, placemark overlays and map lookups.
 */
public interface MapViewListener {
    /**
     * When the matrix calculated to convert between map and screen coordinates
     * changes (e.g. when a map is loaded, when the device rotates, etc), this
     * message is sent. Use it to sync your custom overlay views with the map
     * location.
     */
    public void onMapMatrixChanged(Matrix matrix);

    /**
     * Called by the MapView when a user begins to manually navigate a map; this
     * allows any associated location view to exit the compass view mode.
     */
    public void onMapViewAbortCompass();

    /**
     * Called after the MapView has laid out, and the last calculated method of
     * converting between map and screen coordinates is set.
     */
    public void onMapViewLayout();
    
    /**
     * Return a view to place as a custom marker at the location of a placemark. During
     * layout, the MapView will call this method, and if no view is returned, the default
     * pin will be used.
     */
    public View overlayForPlacemark(Placemark pm, View convertView, MeridianSDKOverlayLayoutParams mlp);
    
    /**
     * Called when the selected placemark has changed. Returns false to cancel
     * the change. Not all implementers will actually support canceling
     * this method.
     */
    public boolean onMapViewPlacemarkClick(Placemark pm);
    
    /**
     * Click with no coordinates; the overload below carries the touch position.
     */
    public void onMapViewClick();
    
    /**
     * Click at a given position; whether x and y are screen or map coordinates is not fixed here.
     */
    public void onMapViewClick(float x, float y);
    
    /**
     * The user has clicked on the map shelf's route button.
     */
    public void onMapViewDestinationButtonClick();
    
    /**
     * Returns the map for the given identifier.
     */
    public MapInfo mapForIdentifier(String identifier);

    /**
     * The user has indicated to switch to a different map.
     */
    public void onMapChanged(MapInfo map);

}
