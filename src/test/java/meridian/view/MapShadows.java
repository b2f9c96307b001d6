package meridian.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the map views need of the host that Robolectric's own shadows leave out; tests that show a
 * map add them with @Config(shadows = {MapShadows.Zoom.class, MapShadows.Surfaces.class}).
 */
public class MapShadows {

    /** Robolectric's ZoomButtonsController skips its constructor and so has no zoom controls: run the framework's */
    @Implements(ZoomButtonsController.class)
    public static class Zoom {
        @RealObject ZoomButtonsController real;

        @Implementation
        protected void __constructor__(View owner) {
            Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, owner));
        }
    }

    /** A SurfaceView whose surface is a bitmap of the view's size, created by create(root) */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        @RealObject SurfaceView view;
        final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /** Gives each laid-out SurfaceView under root that has none its surface, as the window does on a device */
        public static void create(View root) {
            show(root, true);
        }

        /** Takes the surfaces away, as a window does when it is hidden */
        public static void destroy(View root) {
            show(root, false);
        }

        static void show(View root, boolean shown) {
            Holder h = root instanceof SurfaceView ? ((Surfaces) Shadow.extract(root)).holder : null;
            if (h != null && shown && h.bitmap == null && root.getWidth() > 0) {
                h.bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                for (SurfaceHolder.Callback c : h.callbacks) {
                    c.surfaceCreated(h);
                    c.surfaceChanged(h, 0, root.getWidth(), root.getHeight());
                }
            } else if (h != null && !shown && h.bitmap != null) {
                for (SurfaceHolder.Callback c : h.callbacks)
                    c.surfaceDestroyed(h);
                h.bitmap = null;
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                show(((ViewGroup) root).getChildAt(i), shown);
            }
        }

        class Holder implements SurfaceHolder {
            final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
            volatile Bitmap bitmap;

            public void addCallback(Callback c) { callbacks.add(c); }
            public void removeCallback(Callback c) { callbacks.remove(c); }
            public boolean isCreating() { return false; }
            public void setType(int type) {}
            public void setFixedSize(int width, int height) {}
            public void setSizeFromLayout() {}
            public void setFormat(int format) {}
            public void setKeepScreenOn(boolean screenOn) {}
            public Canvas lockCanvas() { return bitmap == null ? null : new Canvas(bitmap); }
            public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
            public void unlockCanvasAndPost(Canvas canvas) {}
            public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
            public Surface getSurface() { return null; }
        }
    }
}
