package meridian;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's surface holder has no frame (null), which the SVG map (TiledView) reads to size its screen; this
 * holder's frame is the view's size. Robolectric makes no surface: create(root) gives each laid-out SurfaceView a
 * bitmap surface, so the map's draw loop runs, and destroy(root) takes it away, as the window does on a device.
 */
@Implements(SurfaceView.class)
public class SizedSurfaceView extends ShadowSurfaceView {
    @RealObject SurfaceView real;
    /**
     * The map's draw loop reads this from its own thread while create and destroy set it on the
     * test thread.
     */
    volatile Bitmap surface;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Rect getSurfaceFrame() {
            // The frame is computed on each call, so it follows the view's current laid-out size.
            // It is empty before layout.
            return new Rect(0, 0, real.getWidth(), real.getHeight());
        }

        @Override
        public Canvas lockCanvas() {
            // Read once, so the null check and the Canvas use the same bitmap even if destroy
            // clears the field between them.
            Bitmap b = surface;
            return b == null ? null : new Canvas(b);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static void create(View root) {
        show(root, true);
    }

    public static void destroy(View root) {
        show(root, false);
    }

    private static void show(View root, boolean shown) {
        // Only SurfaceViews carry this shadow. Other views are only walked for their children.
        SizedSurfaceView s = root instanceof SurfaceView ? (SizedSurfaceView) Shadow.extract(root) : null;
        // An unlaid-out view (width 0) gets no surface, and a second create on a view that already
        // has one does nothing.
        if (s != null && shown && s.surface == null && root.getWidth() > 0) {
            s.surface = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback c : s.holder.getCallbacks()) {
                // Created, then changed with the size, in the order a device's window reports
                // them.
                c.surfaceCreated(s.holder);
                c.surfaceChanged(s.holder, 0, root.getWidth(), root.getHeight());
            }
        } else if (s != null && !shown && s.surface != null) {
            // Callbacks run before the bitmap goes, so the draw loop is told to stop while
            // lockCanvas still returns a canvas.
            for (SurfaceHolder.Callback c : s.holder.getCallbacks())
                c.surfaceDestroyed(s.holder);
            s.surface = null;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            show(((ViewGroup) root).getChildAt(i), shown);
        }
    }
}
