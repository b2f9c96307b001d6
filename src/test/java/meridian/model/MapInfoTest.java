package meridian.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A map read from the server's JSON keeps what the map screens read after travelling in an Intent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapInfoTest {

    @SuppressWarnings("unchecked")
    static <T> T roundTrip(T o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(o);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void keepsMapFieldsThroughSerialization() throws Exception {
        MapInfo map = roundTrip(new MapInfo(new JSONObject("{id:'m2', name:'Level 2', group_id:'g', level:2,"
                + " level_label:'2', width:400, height:200, units_per_meter:4, default:true,"
                + " svg_url:'http://127.0.0.1:1/svg/m2.svg', gps_multiplier:2,"
                + " gps_transform:[1,0,10, 0,1,20, 0,0,1]}")));
        assertEquals("m2", map.id);
        assertEquals(2, map.level);
        assertEquals(400, map.width);
        assertEquals(200, map.height);
        assertEquals(4f, map.unitsPerMeter, 0);
        assertTrue(map.isDefault && map.hasGroup() && map.hasSVG());
        assertEquals("/svg/m2.svg", map.svgUri.getEncodedPath());
        assertNull(map.imageUri);
        float[] p = { 1, 2 };
        map.gpsTransform.mapPoints(p);
        assertEquals(11f, p[0], 0.001f);
        assertEquals(22f, p[1], 0.001f);
        assertTrue(new Matrix().equals(map.mseTransform));
        assertEquals("", map.background);

        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        MapInfo image = roundTrip(new MapInfo(bitmap));
        assertEquals(30, image.imageBitmap.getWidth());
        assertEquals(Color.BLUE, image.imageBitmap.getPixel(5, 5));
        assertFalse(image.hasSVG());
    }
}
