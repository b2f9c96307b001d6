package meridian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import meridian.stub.MapServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The start (README "Start"), not a test: it runs the app in Robolectric against the map server
 * stand-in. mvn -B -q test -Dtest=Start [-Dlink=URI] [-Dlocation=LAT,LON] [-Dactivity=CLASS]
 * [-Dseconds=N] [-Dpng=FILE] starts the launcher activity of the manifest, or the named activity
 * in its place (with the link as its intent data) while the device reports the location, lets the
 * looper run N seconds, prints the activity and the texts that the window draws, and saves the
 * window as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.RealTabHost.class, Start.RealTabSpec.class})
public class Start {

    /** Robolectric's own TabHost shadow puts tab indicators over the tabs; these run the platform's code */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Empty like RealTabHost, so TabSpec also runs the platform's code in place of Robolectric's
    // shadow.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Before the app is made, so that its start reaches the stand-in too */
    @BeforeClass
    public static void server() throws Exception {
        // start() also sets the meridian.api and meridian.staticmap properties that point the app
        // at the server, and it reuses a server that is already running.
        MapServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String location = System.getProperty("location");
        if (location != null) {
            // -Dlocation=51.47,-0.45 gives latitude 51.47 and longitude -0.45. Spaces around
            // either number are trimmed, and a value without a comma throws.
            String[] latLon = location.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0].trim()));
            fix.setLongitude(Double.parseDouble(latLon[1].trim()));
            fix.setAccuracy(20);
            // The fix is stamped with the current time so that it reads as a current fix.
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        // The manifest's launcher activity. -Dlink and -Dactivity change this intent, so its other
        // fields carry over.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("link") != null) {
            launch.setData(Uri.parse(System.getProperty("link")));
        }
        if (System.getProperty("activity") != null) {
            // The class name must be fully qualified. It is resolved in the app's own package.
            launch.setClassName(app, System.getProperty("activity"));
        }
        // The class must be on the test class path. asSubclass throws when it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Each round advances the main looper by 100 ms, so N seconds take N * 10 rounds. The
        // default of 12 gives 120 rounds, and at least 2.4 s of wall time from the 20 ms sleeps.
        // The sleeps give work on other threads, such as calls to the server, real time to finish
        // between looper steps.
        for (long i = 0, n = Long.getLong("seconds", 12) * 10; i < n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric only records a screen that the app starts: the start opens it, and it is on screen
            Intent next = shadowOf(app).getNextStartedActivity();
            // Each round takes one started intent at most, so a second start is handled in the
            // next round. Starts of activities outside the app's package are dropped without being
            // opened.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }

        View window = activity.getWindow().getDecorView();
        // createBitmap throws when the window has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        TextCanvas canvas = new TextCanvas(bitmap);
        // One draw fills the bitmap with real pixels (NATIVE graphics mode) and collects
        // canvas.texts.
        window.draw(canvas);
        String png = System.getProperty("png", "target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("activity: " + activity.getClass().getName()
                + (activity.getIntent().getData() != null ? " " + activity.getIntent().getData() : ""));
        for (String text : canvas.texts) {
            System.out.println("  " + text);
        }
        System.out.println("window: " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Draws as a Canvas does and keeps each text drawn, in order, once. */
    private static class TextCanvas extends Canvas {
        /**
         * Insertion order is the first-draw order, and a text drawn again, on one view or another,
         * is kept only once.
         */
        final Set<String> texts = new LinkedHashSet<String>();

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        private void keep(CharSequence text) {
            // " Gate 5 " is kept as "Gate 5". Text that is empty or only spaces is skipped.
            if (text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            keep(text);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            keep(new String(text, index, count));
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            keep(text.subSequence(start, end));
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            // Only text[index, index + count) is drawn. The context range only shapes the run, so
            // it is not kept.
            keep(new String(text, index, count));
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            // Only start..end is drawn. The context range only shapes the run, so it is not kept.
            keep(text.subSequence(start, end));
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
    }
}
