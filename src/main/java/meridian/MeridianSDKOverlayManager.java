/*
 * Declares how a map fragment's view overlays are added, removed, cleared, listed and counted, and
 * whether system overlays may appear above the map.
 */
package meridian;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public interface MeridianSDKOverlayManager {

    void addOverlay(View view);
    void addOverlay(View view, ViewGroup.LayoutParams layoutParams);
    
    void removeOverlay(View view);
    
    void removeOverlayAtIndex(int index);
    
    void clearOverlays();
    
    ArrayList<View> getCurrentOverlays();
    
    int getCount();

    /** Allows placing of android overlays above the map. */
    void allowSystemOverlays(boolean allow);
}
