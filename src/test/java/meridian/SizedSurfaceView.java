package meridian;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's surface holder has no frame (null), which the SVG map (TiledView) reads to size its screen; this
 * holder's frame is the view's size. Robolectric makes no surface, so the map's draw loop still never starts.
 */
@Implements(SurfaceView.class)
public class SizedSurfaceView extends ShadowSurfaceView {
    @RealObject SurfaceView real;

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, real.getWidth(), real.getHeight());
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
