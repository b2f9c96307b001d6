package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import meridian.MeridianSDKOverlayLayoutParams;
import meridian.SizedSurfaceView;
import meridian.api.AppDownloaderTest;
import meridian.lib.R;
import meridian.location.LocationHelper;
import meridian.location.MSELocationProvider;
import meridian.location.MeridianLocationProvider;
import meridian.location.MeridianLocation;
import meridian.model.App;
import meridian.stub.MapServer;
import meridian.util.LruCache;
import meridian.view.BubblePlacemarkView;
import meridian.view.MapButtonsController;
import meridian.view.PlacemarkLabel;
import meridian.view.SVGMap;
import meridian.view.TrackingDot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map screen of an app opened from the map server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /** Runs the main looper until the condition holds (background tasks post their results to it) */
    void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SizedSurfaceView.create(shown.get().getWindow().getDecorView());
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    ActivityController<MapActivity> shown;

    MapFragment start(App app, String mapId) {
        shown = Robolectric.buildActivity(MapActivity.class, MapActivity.createIntent(app, mapId)).setup();
        return (MapFragment) shown.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void close() {
        shown.pause();
        SizedSurfaceView.destroy(shown.get().getWindow().getDecorView());
        shown.stop().destroy();   // the map's threads and the location providers stop
        MapServer.clearLocations();
        LocationHelper.dumpCachedLocations(RuntimeEnvironment.getApplication());
    }

    /** The placemark overlays of the fragment's SVG map, by placemark id */
    static Map<String, View> overlays(MapFragment map) {
        Map<String, View> found = new HashMap<String, View>();
        for (View v : map.svgMapView.getOverlayManager().getAllCurrentOverlays()) {
            if (v.getLayoutParams() instanceof MeridianSDKOverlayLayoutParams && ((MeridianSDKOverlayLayoutParams) v.getLayoutParams()).associatedPlacemark != null)
                found.put(((MeridianSDKOverlayLayoutParams) v.getLayoutParams()).associatedPlacemark.getId(), v);
            else
                found.put(v.getClass().getSimpleName(), v);
        }
        return found;
    }

    /** What the bubble's icon was drawn from */
    static String icon(View bubble) {
        BitmapDrawable icon = ReflectionHelpers.getField(bubble, "icon");
        return shadowOf(icon.getBitmap()).getDescription();
    }

    static View button(MapButtonsController controls, int index) {
        return ((ViewGroup) controls.getZoomControls()).getChildAt(index);   // down, up, zoom out, zoom in
    }

    @Test
    public void svgMapOfAStandardApp() throws Exception {
        MapServer.setLocation("harbor", "harbor-1", 120, 150, 2);   // what the location server answers
        final App app = AppDownloaderTest.open("harbor");
        final MapFragment map = start(app, null);
        assertEquals("harbor-1", map.getMap().id);
        // the map group comes from maps?group_id, the placemarks from the server
        await(() -> overlays(map).containsKey("h-cafe") && app.mapGroups.containsKey("harbor-main"));
        // icons by type
        assertTrue(icon(overlays(map).get("h-cafe")).contains("drawable/mr_icon2_shop"));
        assertTrue(icon(overlays(map).get("h-elev-1")).contains("drawable/mr_icon2_elevator"));
        // tiles, drawn from the parsed map, of which a copy is kept
        final SVGMap svgMap = ReflectionHelpers.getField(map.svgMapView, "mapView");
        await(() -> svgMap.isLooping() && ((LruCache<?, ?>) ReflectionHelpers.getField(svgMap, "cache")).size() > 0);
        assertEquals(1, new File(app.context.getCacheDir(), "parsed_svgs").list().length);
        float scale = svgMap.getCurrentScale();
        MapButtonsController controls = map.svgMapView.getMapButtonsController();
        button(controls, 3).performClick();
        await(() -> svgMap.getCurrentScale() > scale * 1.5f);

        // level arrows: up from level 1 to level 2, whose elevator leads back down
        assertTrue(button(controls, 1).isEnabled() && !button(controls, 0).isEnabled());
        button(controls, 1).performClick();
        assertEquals("harbor-2", map.getMap().id);
        assertFalse(button(controls, 1).isEnabled());
        await(() -> overlays(map).containsKey("h-elev-2"));
        overlays(map).get("h-elev-2").performClick();
        assertEquals("harbor-1", map.getMap().id);
        // a shop opens its detail template
        await(() -> overlays(map).containsKey("h-cafe"));
        overlays(map).get("h-cafe").performClick();
        Intent detail = shadowOf(map.getActivity()).getNextStartedActivity();
        assertEquals(TemplateViewActivity.class.getName(), detail.getComponent().getClassName());

        // the location server's fix shows as the blue dot
        await(() -> overlays(map).containsKey("TrackingDot"));
        assertEquals(120f, ((TrackingDot) overlays(map).get("TrackingDot")).locationX, 0.01f);

        // a bubble whose icon is taken away is measured again, as text alone with 6 px around it
        View cafe = overlays(map).get("h-cafe");
        cafe.measure(0, 0);
        cafe.layout(0, 0, cafe.getMeasuredWidth(), cafe.getMeasuredHeight());
        ((BubblePlacemarkView) cafe).setIcon(null);
        assertTrue(cafe.isLayoutRequested());
        cafe.measure(0, 0);
        TextPaint text = ReflectionHelpers.getField(cafe, "textPaint");
        assertTrue(cafe.getMeasuredWidth() >= 6 + text.measureText((String) ReflectionHelpers.getField(cafe, "title")) + 6);
        assertTrue(cafe.getMeasuredHeight() >= 6 - text.ascent() + text.descent());
    }

    /** A finger tap at the middle of the view, through the window */
    void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View window = shown.get().getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static View locate(MapButtonsController controls) {
        return ((ViewGroup) controls.getContainer().getChildAt(0)).getChildAt(1);
    }

    static View label(ViewGroup root, String placemarkId) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof PlacemarkLabel && ((PlacemarkLabel) v).getPlacemark().id.equals(placemarkId))
                return v;
            View found = v instanceof ViewGroup ? label((ViewGroup) v, placemarkId) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void imageMapOfALegacyApp() throws Exception {
        final App app = AppDownloaderTest.open("museum");
        final MapFragment map = start(app, "museum-u");
        assertEquals(map.imageMapView, map.switcher.getCurrentView());
        await(() -> map.imageMapView.getMapImageView().getDrawable() != null);
        tap(label(map.imageMapView, "m-east"));
        Intent detail = shadowOf(map.getActivity()).getNextStartedActivity();
        assertEquals(TemplateViewActivity.class.getName(), detail.getComponent().getClassName());

        // without a fix the locate button says so
        MapButtonsController controls = map.imageMapView.getMapButtonsController();
        View locate = locate(controls);
        assertTrue(locate.isShown());
        locate.performClick();
        assertEquals(app.context.getString(R.string.mr_map_no_location), ShadowToast.getTextOfLatestToast());
        // an MSE fix on the ground floor: the button switches there, where the dot shows
        MapServer.setLocation("museum", "museum-g", 150, 130, 4);
        await(() -> LocationHelper.getCurrentLocation(app.context) != null);
        assertEquals("MSE", LocationHelper.getCurrentLocation(app.context).source);
        locate.performClick();
        assertEquals("museum-g", map.getMap().id);
        // on the fix's map, once shown, it zooms in on the fix
        final SVGMap svgMap = ReflectionHelpers.getField(map.svgMapView, "mapView");
        await(() -> overlays(map).containsKey("TrackingDot") && svgMap.isLooping());
        float scale = svgMap.getCurrentScale();
        locate(map.svgMapView.getMapButtonsController()).performClick();
        await(() -> svgMap.getCurrentScale() > scale * 1.5f);

        // an MSE login that the server fails is reported, and tried again 5 s later
        final List<String> errors = new ArrayList<String>();
        MSELocationProvider mse = new MSELocationProvider(app.context, app.mseServer.replace("/mse", "/gone"), app.mseUsername, app.msePassword);
        mse.setListener(new MeridianLocationProvider.LocationProviderListener() {
            public void onLocationChanged(MeridianLocationProvider p, MeridianLocation l) { }
            public void onLocationChanged(MeridianLocationProvider p, MeridianLocation l, boolean remember) { }
            public void onLocationError(MeridianLocationProvider p, String message, boolean fatal) { errors.add(message); }
        });
        mse.setup();
        await(() -> errors.size() == 2);
        mse.shutdown();
    }

    static MeridianLocation fix() {
        return LocationHelper.getCurrentLocation(RuntimeEnvironment.getApplication());
    }

    @Test
    public void simulatedSystemAndQuipsFixes() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("meridian_force_simulated", true).putBoolean("quips_downsample", false).commit();
        // forced simulation: only the simulated provider, which asks the server
        MapServer.setLocation("harbor", "harbor-2", 300, 75, 2);
        final App app = AppDownloaderTest.open("harbor");
        final MapFragment map = start(app, null);
        await(() -> fix() != null && fix().source.equals("SIM"));
        locate(map.svgMapView.getMapButtonsController()).performClick();
        assertEquals("harbor-2", map.getMap().id);
        await(() -> overlays(map).containsKey("TrackingDot"));

        // the device's own providers: a GPS fix goes on the outdoor map, one with a QUIPS map index on its floor
        prefs.edit().putBoolean("meridian_force_simulated", false).commit();
        LocationHelper.forceAppChange();
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(40.7013 + 75 / 1111310.0);             // 7.5 m north of the middle of level 1
        gps.setLongitude(-74.0132 - 100 / (1111310.0 * 0.7581)); // and 10 m west
        gps.setAccuracy(3);
        gps.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putString("mapIndex", "lci-harbor-1");
        gps.setExtras(extras);
        shadowOf(app.context.getSystemService(LocationManager.class)).simulateLocation(gps);
        await(() -> fix().source.equals("QUIPS"));
        assertEquals("harbor-1", fix().mapId);
        assertEquals(100, fix().bounds.centerX(), 5);
        assertEquals(75, fix().bounds.centerY(), 5);
        locate(map.svgMapView.getMapButtonsController()).performClick();
        assertEquals("harbor-1", map.getMap().id);
        await(() -> overlays(map).containsKey("TrackingDot"));
    }
}
