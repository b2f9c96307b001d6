/*
 * Checks that AnalyticsHelper's trackPage and trackEvent return false and record nothing before
 * startSession, and return true and record their hit after it. The GoogleAnalyticsTracker
 * singleton is read by reflection: its parent field marks a session, and its pageViews and events
 * lists hold the hits. All three are reset first because the singleton's state may remain from
 * earlier tests.
 */
package meridian.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** AnalyticsHelper sends hits through the tracker only after startSession (it reads the tracker's `parent`). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsHelperTest {

    @SuppressWarnings("unchecked")
    private static List<String> recorded(String name) throws Exception {
        Field f = GoogleAnalyticsTracker.class.getDeclaredField(name);
        f.setAccessible(true);
        return (List<String>) f.get(GoogleAnalyticsTracker.getInstance());
    }

    @Test
    public void tracksThroughTheTrackerOnlyOnceASessionStarted() throws Exception {
        Field parent = GoogleAnalyticsTracker.class.getDeclaredField("parent");
        parent.setAccessible(true);
        parent.set(GoogleAnalyticsTracker.getInstance(), null); // no session, whatever ran before
        List<String> pages = recorded("pageViews"), events = recorded("events");
        pages.clear();
        events.clear();

        assertFalse(AnalyticsHelper.trackPage("/before"));
        assertFalse(AnalyticsHelper.trackEvent("Application", "Launch", "none", -1));
        assertTrue(pages.isEmpty() && events.isEmpty());

        // After startSession, the same calls that returned false above now reach the tracker.
        AnalyticsHelper.startSession("UA-0000000-1", 20, RuntimeEnvironment.getApplication());
        assertTrue(AnalyticsHelper.trackPage("/places/nearby"));
        assertTrue(AnalyticsHelper.trackEvent("Application", "Featured Place Selected", "nyp", -1));
        assertEquals(Arrays.asList("/places/nearby"), pages);
        // An event is recorded as category, action, label and value joined by commas, with the -1
        // value kept as it is.
        assertEquals(Arrays.asList("Application,Featured Place Selected,nyp,-1"), events);
    }
}
