/*
 * Checks MapInfo built from JSON against how the app uses it. Java serialization must keep ids,
 * sizes, the SVG uri and the GPS transform, and a bitmap-backed map must keep its pixels. App must
 * order a group's maps by level. LocationHelper and MeridianLocation must convert GPS positions
 * through the transform and multiplier. The last test installs its App as current because
 * MeridianLocation.fromLocation looks up maps there.
 */
package meridian.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import meridian.location.LocationHelper;
import meridian.location.MeridianLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Maps: what survives an Intent, the level order of a group, GPS positions on a map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapInfoTest {

    @SuppressWarnings("unchecked")
    static <T> T roundTrip(T o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(o);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    static MapInfo map(String json) throws Exception {
        // Relies on org.json's lenient parser, which accepts the single quotes and unquoted keys
        // used in these tests.
        return new MapInfo(new JSONObject(json));
    }

    @Test
    public void keepsMapThroughSerialization() throws Exception {
        // The transform is read as a 3x3 matrix by rows, so x' = x + 10 and y' = y + 20. Point
        // (1,2) therefore becomes (11,22), which checks that the matrix survived.
        MapInfo map = roundTrip(map("{id:'m2', group_id:'g', level:2, width:400, height:200, units_per_meter:4,"
                + " svg_url:'http://127.0.0.1:1/svg/m2.svg', gps_transform:[1,0,10, 0,1,20, 0,0,1]}"));
        assertEquals("m2", map.id);
        assertEquals(2, map.level);
        assertEquals(400, map.width);
        assertEquals(4f, map.unitsPerMeter, 0);
        assertEquals("/svg/m2.svg", map.svgUri.getEncodedPath());
        // Only svg_url was given, so imageUri stays null while the svg uri keeps its path.
        assertNull(map.imageUri);
        float[] p = { 1, 2 };
        map.gpsTransform.mapPoints(p);
        assertEquals(11f, p[0], 0.001f);

        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // A map made from a bitmap must carry its pixels through the round trip; BLUE at (5,5)
        // shows they were restored.
        MapInfo image = roundTrip(new MapInfo(bitmap));
        assertEquals(Color.BLUE, image.imageBitmap.getPixel(5, 5));
    }

    @Test
    public void levelArrowsFollowTheLevels() throws Exception {
        App app = new App();
        // The maps are added out of level order, along with one from another group. Levels 1, 2
        // and 3 give c, b, a, and d is left out.
        for (String json : new String[] {"{id:'b', group_id:'g', level:2}", "{id:'a', group_id:'g', level:3}",
                "{id:'c', group_id:'g', level:1}", "{id:'d', group_id:'other', level:0}"})
            app.addMap(map(json));
        List<String> ids = new ArrayList<String>();
        for (MapInfo m : app.getMapsWithGroupId("g"))
            ids.add(m.id);
        assertEquals("[c, b, a]", ids.toString());
    }

    @Test
    public void gpsPositionsLandOnTheMap() throws Exception {
        // x = 1000 * longitude * 0.5 + 50000, y = -1000 * latitude + 20150
        MapInfo outdoor = map("{id:'out', outdoor:true, width:400, height:300, gps_multiplier:0.5,"
                + " gps_transform:[1000,0,50000, 0,1000,20150, 0,0,1]}");
        // Worked example: x = 1000 * -99.6 * 0.5 + 50000 = 200 and y = -1000 * 20 + 20150 = 150.
        // The array goes in as latitude, longitude and comes back as map x, y.
        float[] p = { 20f, -99.6f };
        LocationHelper.latLngToMapXY(p, outdoor);
        assertEquals(200, p[0], 0.1f);
        assertEquals(150, p[1], 0.1f);
        // The inverse conversion must return the original latitude and longitude within rounding.
        LocationHelper.mapXYToLatLng(p, outdoor);
        assertEquals(20f, p[0], 0.001f);
        assertEquals(-99.6f, p[1], 0.001f);

        // a device fix goes to the outdoor map whose area holds it
        App app = new App();
        app.addMap(outdoor);
        // floor has the same transform and size but no outdoor flag; the fix still lands on out.
        app.addMap(map("{id:'floor', width:400, height:300, gps_transform:[1000,0,50000, 0,1000,20150, 0,0,1]}"));
        // fromLocation reads the current App, so this must be set before the fixes below.
        App.setCurrent(app);
        Location fix = new Location("gps");
        fix.setLatitude(20);
        fix.setLongitude(-99.6);
        fix.setAccuracy(10);
        MeridianLocation onMap = MeridianLocation.fromLocation(fix);
        assertEquals("out", onMap.mapId);
        // The fix at map point (200,150) becomes bounds centred on that point.
        assertEquals(200, onMap.bounds.centerX(), 0.1f);
        fix.setLatitude(21);   // 1000 units north, off the map
        // Latitude 21 gives y = -1000 * 21 + 20150 = -850, which is outside the 300-high map, so
        // null comes back.
        assertNull(MeridianLocation.fromLocation(fix));
    }
}
