/*
 * Drives the place browser under Robolectric as a user would. Each test starts the activity that
 * the package's launch intent resolves to, may report a GPS fix through the shadow
 * LocationManager, then polls with MainLooper.runUntil until the fragments under their container
 * tags show the expected list ids, detail title or open app. The helpers share the controller and
 * activity fields that launch sets, so any helper that reads fragments needs launch to have run
 * first. MapServer starts once for the class, and close resets the static whitelabel ids and ends
 * the activity after each test.
 */
package meridian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.SearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import meridian.MainLooper;
import meridian.fragment.AppFragment;
import meridian.model.AppInfo;
import meridian.stub.MapServer;
import meridian.view.TabBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The place browser's jobs, each from the manifest's launcher against the map server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaceBrowserTest {

    /**
     * Set only by launch; close tears the activity down only when a test launched one.
     */
    private ActivityController<AutoLaunchActivity> controller;
    private AutoLaunchActivity activity;

    /**
     * Runs once for the whole class, before any test launches the activity.
     */
    @BeforeClass
    public static void server() throws Exception {
        MapServer.start();
    }

    @After
    public void close() {
        // These ids are static and outlive a test, so a branded or organisation test would
        // otherwise change every later launch in the same run.
        whitelabel.APP_ID = "";
        whitelabel.ORG_ID = "";
        if (controller != null) {
            // Takes the resumed activity through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /** Starts the manifest's launcher, with a link as its data if one is given */
    private void launch(String... link) {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the manifest rather than named, so the assertion below
        // fails if the manifest's launcher entry points elsewhere.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only the first link is used; any further arguments are ignored.
        if (link.length > 0) {
            launcher.setData(Uri.parse(link[0]));
        }
        assertEquals(AutoLaunchActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start, resume and makes the window visible, so the activity is on
        // screen when launch returns.
        controller = Robolectric.buildActivity(AutoLaunchActivity.class, launcher).setup();
        activity = controller.get();
    }

    /** The device reports a fix */
    private static void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(20);
        // The fix carries the current wall clock time.
        fix.setTime(System.currentTimeMillis());
        // Goes through the shadow so listeners registered for the GPS provider get the fix as if
        // the device reported it.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Starts the launcher by the Harbor Terminal of stubs/data */
    private void launchAtHarbor() {
        launch();
        fix(40.7015, -74.0130);
    }

    /**
     * Returns null when no fragment was added under that tag, as the branded test expects for the
     * list.
     */
    private Fragment fragment(String container) {
        return activity.getSupportFragmentManager().findFragmentByTag(container);
    }

    private List<String> listed() {
        ListAdapter adapter = ((ListFragment) fragment("list_container")).getListAdapter();
        List<String> ids = new ArrayList<String>();
        // A null adapter, before the list has data, gives an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((AppInfo) adapter.getItem(i)).id);
        }
        return ids;
    }

    private void listShows(final int count) throws Exception {
        // Waits for both the count and visibility, since the list can hold its rows while the
        // splash still hides it.
        MainLooper.runUntil(() -> listed().size() == count && fragment("list_container").getView().isShown());
    }

    private String detailTitle() {
        Fragment detail = fragment("detail_container");
        // Null while no detail fragment or view exists yet, so runUntil can poll this without a
        // NullPointerException.
        return detail == null || detail.getView() == null ? null : detail().getTitleView().getText().toString();
    }

    private PlaceDetailLayout detail() {
        return find(fragment("detail_container").getView(), PlaceDetailLayout.class);
    }

    /** The id of the place whose app is open, null if none is */
    private String openedApp() {
        Fragment app = fragment("app_container");
        // Any other fragment type in the app container, or none, counts as no app open.
        return app instanceof AppFragment ? ((AppInfo) app.getArguments().getSerializable(AppFragment.APP_INFO)).id : null;
    }

    /** From the launcher by the Harbor Terminal, the second nearby place's detail */
    private void openMuseumDetail() throws Exception {
        launchAtHarbor();
        listShows(3);
        ((ListFragment) fragment("list_container")).getListView().performItemClick(null, 1, 1);
        // Position 1 is the second row; from the Harbor Terminal fix that row's detail shows City
        // Museum.
        MainLooper.runUntil(() -> "City Museum".equals(detailTitle()));
    }

    private void tab(int index) throws Exception {
        // Tabs are the TabBar's children in order; the recents test uses index 1 and the
        // favourites test index 2.
        find(fragment("tab_container").getView(), TabBar.class).getChildAt(index).performClick();
        // Idling runs the work the click posted before the caller inspects the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheSplashThenNearbyPlacesAndOpensTheDefaultPlace() throws Exception {
        launch();
        // Before any fix the splash is shown and the list view is hidden.
        assertTrue(find(activity.getWindow().getDecorView(), SplashLayout.class).isShown());
        assertFalse(fragment("list_container").getView().isShown());
        fix(40.7015, -74.0130);
        listShows(3);
        // Once places arrive, harbor opens in the app container with no tap.
        MainLooper.runUntil(() -> "harbor".equals(openedApp()));
    }

    @Test
    public void aStartRestoredAfterTheProcessWasKilledShowsThePlacesAgain() throws Exception {
        launchAtHarbor();
        listShows(3);
        // recreate destroys and rebuilds the activity, so the field must be fetched again and a
        // new fix is needed before the list fills.
        controller.recreate();
        activity = controller.get();
        fix(40.7015, -74.0130);
        listShows(3);
    }

    @Test
    public void aLinkKeepsItsPlaceOpenWhenTheDefaultPlaceIsFound() throws Exception {
        launch("findnyp://citymuseum");
        fix(40.7015, -74.0130);
        listShows(3);
        Application app = RuntimeEnvironment.getApplication();
        // Exactly one recent, museum, shows the linked place was recorded and the default place
        // did not join it.
        MainLooper.runUntil(() -> RecentPlacesFragment.getRecentPlaces(app).size() == 1);
        assertEquals("museum", RecentPlacesFragment.getRecentPlaces(app).get(0).getString("id"));
    }

    @Test
    public void brandedStartOpensItsApp() throws Exception {
        // With an app id set, the list container is never added and that app opens directly.
        whitelabel.APP_ID = "museum";
        launch();
        MainLooper.runUntil(() -> "museum".equals(openedApp()));
        assertNull(fragment("list_container"));
    }

    @Test
    public void organisationStartListsOnlyItsPlaces() throws Exception {
        // Only this organisation's place passes the filter: one row instead of three.
        whitelabel.ORG_ID = "riverside";
        launchAtHarbor();
        assertTrue(fragment("featured_container") instanceof OrgBrandingFragment);
        listShows(1);
        assertEquals("museum", listed().get(0));
    }

    @Test
    public void nearbyPlacesComeNearestFirst() throws Exception {
        launch();
        // At this fix the expected order is depot, harbor, museum, unlike the default fix's order,
        // so the list follows distance from the fix.
        fix(40.7357, -74.1724);
        listShows(3);
        assertEquals("[depot, harbor, museum]", listed().toString());
    }

    @Test
    public void splashGivesUpAfterTenSecondsWithoutAFix() throws Exception {
        launch();
        // 9900 ms is 100 ms short of the ten seconds, so the list must still be hidden; the next
        // 100 ms reaches the limit exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertFalse(fragment("list_container").getView().isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(fragment("list_container").getView().isShown());
    }

    @Test
    public void recentPlacesListTheOpenedPlacesNewestFirstAndClear() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        openMuseumDetail();
        MainLooper.runUntil(() -> RecentPlacesFragment.getRecentPlaces(app).size() == 1);
        // Launching adds a second recent entry.
        detail().getLaunchButton().performClick();
        MainLooper.runUntil(() -> RecentPlacesFragment.getRecentPlaces(app).size() == 2);
        tab(1);
        listShows(2);
        // The expected order is museum then harbor, newest first.
        assertEquals("[museum, harbor]", listed().toString());
        // Menu item 0 clears the recents, so the list empties.
        shadowOf(activity).clickMenuItem(0);
        listShows(0);
    }

    @Test
    public void recentsKeepTheNewestFirstOnceEach() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 25 adds exceed the cap of 20 checked below, so the five oldest, p0 to p4, drop off.
        for (int i = 0; i < 25; i++) {
            RecentPlacesFragment.addRecentPlace(place("p" + i), app);
        }
        List<JSONObject> recents = RecentPlacesFragment.getRecentPlaces(app);
        assertEquals(20, recents.size());
        assertEquals("p24", recents.get(0).getString("id"));
        assertEquals("p5", recents.get(19).getString("id"));
        // p20 is already present, so it moves to the front instead of being duplicated; the rows
        // after it become p24, p23, p22, p21, then p19.
        RecentPlacesFragment.addRecentPlace(place("p20"), app);
        List<String> ids = new ArrayList<String>();
        for (JSONObject recent : RecentPlacesFragment.getRecentPlaces(app)) {
            ids.add(recent.getString("id"));
        }
        assertEquals("[p20, p24, p23, p22, p21, p19]", ids.subList(0, 6).toString());
        // Equal first and last indices mean p20 occurs once.
        assertEquals(ids.indexOf("p20"), ids.lastIndexOf("p20"));
    }

    /**
     * Only id and name are filled in, which is all the recents store is given here.
     */
    private static AppInfo place(String id) {
        AppInfo info = new AppInfo();
        info.id = id;
        info.name = id;
        return info;
    }

    @Test
    public void favouriteToggleFromTheDetail() throws Exception {
        openMuseumDetail();
        PlaceDetailLayout detail = detail();
        // The detail view is kept so the second click can happen while the favourites tab shows.
        detail.getFaveButton().performClick();
        tab(2);
        listShows(1);
        assertEquals("museum", listed().get(0));
        // A second click unfavourites the place and the favourites list empties.
        detail.getFaveButton().performClick();
        listShows(0);
    }

    @Test
    public void searchSuggestsPlacesAndOpensTheChosenOne() throws Exception {
        launchAtHarbor();
        listShows(3);
        // the search header's view is rebuilt, as when it comes back from the back stack
        activity.getSupportFragmentManager().beginTransaction().detach(fragment("search_container")).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Reattaching rebuilds the header's view, so the SearchView is looked up afresh below.
        activity.getSupportFragmentManager().beginTransaction().attach(fragment("search_container")).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        SearchView search = find(fragment("search_container").getView(), SearchView.class);
        // Expanding the search view makes its query field usable.
        search.setIconified(false);
        final AutoCompleteTextView field = find(search, AutoCompleteTextView.class);
        // The query matches one place, so the suggestions settle at one row.
        field.setText("muse");
        MainLooper.runUntil(() -> field.getAdapter().getCount() == 1);
        // Calls the listener directly with position 0, the only suggestion.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        MainLooper.runUntil(() -> "City Museum".equals(detailTitle()));
    }

    @Test
    public void featuredSlideshowOpensItsPlace() throws Exception {
        launchAtHarbor();
        listShows(3);
        View pager = fragment("featured_container").getView();
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point 50 ms apart form a tap, not a swipe, so the pager opens
        // the slide it shows.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        MainLooper.runUntil(() -> "Harbor Terminal".equals(detailTitle()));
    }

    @Test
    public void placeDetailShowsThePlaceAndLaunchesIt() throws Exception {
        openMuseumDetail();
        PlaceDetailLayout detail = detail();
        assertEquals("1000 Fifth Avenue, New York, NY", detail.getAddressView().getText().toString());
        assertEquals("+1 212 555 0170", detail.getPhoneButton().getText().toString());
        // the framed map behind the pin: the stand-in's static map
        MainLooper.runUntil(() -> detail.getMapImage().getDrawable() != null);
        // The launch button opens the place's app in the app container.
        detail.getLaunchButton().performClick();
        MainLooper.runUntil(() -> "museum".equals(openedApp()));
    }

    /**
     * Depth-first search starting with the view itself; returns the first match in child order, or
     * null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
