/*
 * Each test opens an app fixture through AppDownloaderTest.open, starts a screen with the app's
 * own intent factory, and waits on the main looper until the background reply reaches the view
 * tree. Screens are read by walking the view hierarchy: visible TextView texts are joined with
 * '|', and views are found by class. Every activity started through start is recorded and torn
 * down after its test, while the map server is started once for the whole class.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meridian.MainLooper;
import meridian.MeridianSDKStep;
import meridian.lib.R;
import meridian.api.AppDownloaderTest;
import meridian.model.App;
import meridian.model.Placemark;
import meridian.stub.MapServer;
import meridian.view.DestinationButton;
import meridian.view.MapImageView;
import meridian.view.MapView;
import meridian.view.SVGMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Directions (server route and on-device engine) and the start-point picker, against the map server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsActivityTest {
    /**
     * The application context, used to build an intent from a link URL.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test of the class runs, not once per test.
        MapServer.start();
    }

    /** Stopped after the test, so that the location providers that the screens start are let go. */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /**
     * setup() takes the activity through create, start and resume. The controller is kept so that
     * stopActivities can end it.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    @After
    public void stopActivities() {
        // Ends each screen in pause, stop, destroy order. The list is an instance field, and JUnit
        // makes a new instance for each test.
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }


    private static String texts(View v) {
        // A hidden view adds nothing and its children are not visited, so text inside a GONE or
        // INVISIBLE container is never matched.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each TextView, buttons included, adds its text and a '|'. A parent comes before its
        // children, which follow in child order: a header "Step 1 of 2" followed by its
        // instruction gives "Step 1 of 2|Take the elevator…|".
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first in child order, so the first match wins; null when nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static ArrayList<Placemark> list(Placemark p) {
        // An ArrayList, which is Serializable, so the picker test can compare it with the intent
        // extra.
        ArrayList<Placemark> l = new ArrayList<Placemark>();
        l.add(p);
        return l;
    }

    /** The screen's texts once they show the text: the server's reply comes on a background thread. */
    private static String awaitScreen(Activity a, String text) throws Exception {
        MainLooper.runUntil(() -> texts(a.getWindow().getDecorView()).contains(text));
        // The text is read again after the wait so the caller gets the full screen text.
        return texts(a.getWindow().getDecorView());
    }

    /** Until the SVG map, downloaded and parsed in the background, shows the step. */
    private static void awaitStep(SVGMap map, MeridianSDKStep step) throws Exception {
        // Compared by identity: the map must hold the fragment's own step object.
        MainLooper.runUntil(() -> map.getStep() == step);
    }

    private static DirectionsFragment fragment(FragmentActivity a) {
        return (DirectionsFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void legacyAppRoutesOnTheDevice() throws Exception {
        App app = AppDownloaderTest.open("museum");
        DirectionsActivity a = start(DirectionsActivity.class,
                DirectionsActivity.createIntent(app, app.placemarks.get("m-hall"), list(app.placemarks.get("m-east")), null));
        DirectionsFragment f = fragment(a);
        // One contains on the joined text checks that the header and instruction are adjacent, in
        // that order.
        assertTrue(awaitScreen(a, "Step 1 of 2").contains("Step 1 of 2|Take the elevator up to the Upper floor.|"));
        SVGMap ground = find(a.getWindow().getDecorView(), SVGMap.class);
        // The SVG map is downloaded and parsed in the background, so its step lags the fragment's
        // until this wait ends.
        awaitStep(ground, f.getStep());
        assertSame(f.getStep(), ground.getStep());

        // Moves forward one step; the second step's map is then found as a MapView that holds a
        // MapImageView.
        f.onNavigate(true);
        assertTrue(awaitScreen(a, "Step 2 of 2").contains("Step 2 of 2|Arrived at East Gallery.|"));
        MapView upper = find(a.getWindow().getDecorView(), MapView.class);
        assertSame(f.getStep(), find(upper, MapImageView.class).getStep());
        assertEquals(View.VISIBLE, find(upper, DestinationButton.class).getVisibility());

        // The menu button switches to accessible paths, announces it in a toast and reloads the
        // route from step 1.
        a.findViewById(R.id.mr_menuButton).performClick();
        assertEquals("Using accessible paths", ShadowToast.getTextOfLatestToast());
        assertTrue(awaitScreen(a, "Step 1 of 2").contains("Step 1 of 2"));

        // The toggle is stored in the "Directions" preferences, which are read back here.
        f.onCompassToggle();
        assertTrue(a.getSharedPreferences("Directions", 0).getBoolean("TrackingDisabled", false));
    }

    @Test
    public void standardUIAppRoutesOnTheServer() throws Exception {
        App app = AppDownloaderTest.open("harbor");
        DirectionsActivity a = start(DirectionsActivity.class,
                DirectionsActivity.createIntent(app, app.postAppdataLandmarks.get(0), list(app.postAppdataLandmarks.get(2)), null));
        DirectionsFragment f = fragment(a);
        assertTrue(awaitScreen(a, "Step 1 of 2").contains("Step 1 of 2|Take the stairs up to Level 2.|"));

        // The accessible route comes back with new map objects of the same ids; the map shown draws it all the same.
        a.findViewById(R.id.mr_menuButton).performClick();
        // Waits on "elevator", not "Step 1 of 2": the first route already shows that header, so
        // waiting on it would end at once.
        assertTrue(awaitScreen(a, "elevator").contains("Step 1 of 2|Take the elevator up to Level 2.|"));
        SVGMap floor = find(a.getWindow().getDecorView(), SVGMap.class);
        awaitStep(floor, f.getStep());
        assertSame(f.getStep(), floor.getStep());
    }

    @Test
    public void withNoFixTheStartIsPickedFromTheLandmarks() throws Exception {
        App app = AppDownloaderTest.open("museum");
        app.searchExamples.clear(); // else the picker offers the placemark search
        // A link with a destination but no start; with no location fix it leads to the start-point
        // picker.
        Intent link = IntentBuilder.createIntent(context, Uri.parse("http://fakedomain/placemarks/directions?to=m-east"));
        assertEquals(FindLocationActivity.class.getName(), link.getComponent().getClassName());
        FindLocationActivity picker = start(FindLocationActivity.class, link);
        ListView landmarks = picker.getListView();
        // The ListView makes no rows without a layout pass; populateItems creates them so their
        // texts can be read.
        shadowOf(landmarks).populateItems();
        assertEquals("Where are you starting from?|Great Hall|Museum Shop|East Gallery|", texts(picker.getWindow().getDecorView()));

        // Position 1 is Museum Shop, as the texts above show, so the start must be m-shop.
        shadowOf(landmarks).performItemClick(1);
        Intent directions = shadowOf(picker).getNextStartedActivity();
        assertEquals(DirectionsActivity.class.getName(), directions.getComponent().getClassName());
        // Checked by identity: the extra carries the app's own placemark object.
        assertSame(app.placemarks.get("m-shop"), directions.getSerializableExtra(DirectionsActivity.FROM_PLACEMARK));
        // Checked by list equality, element by element, so a list that holds only m-east matches.
        assertEquals(list(app.placemarks.get("m-east")), directions.getSerializableExtra(DirectionsActivity.TO_NEAREST_PLACEMARK));
    }
}
