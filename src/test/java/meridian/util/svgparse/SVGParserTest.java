/*
 * Parses a small SVG map from memory and checks what SVGParser builds: the limits, one PathGroup
 * per drawn element in document order, their paints and bounds. It also checks that the SVG object
 * survives Java serialization. An App with the application context is made current before parsing.
 * groups reads SVG's private groups list by reflection. assertRect rounds edges to whole numbers,
 * so float error from transforms does not fail a comparison.
 */
package meridian.util.svgparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import meridian.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An SVG map becomes the groups, paths, paints and limits that SVGMap draws and caches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SVGParserTest {

    /**
     * The viewBox starts at 10,20 and is 400x200, so coordinates move by -10,-20. The floor rect
     * at 10,20 thus lands on 0,0 to 400,200, the same as the limits.
     */
    static final String SVG = "<?xml version=\"1.0\"?>\n"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200px\" height=\"100px\" viewBox=\"10 20 400 200\">"
            + "<defs><filter id=\"sh\"><feDropShadow dx=\"1\" dy=\"2\" stdDeviation=\"3\" flood-color=\"#102030\"/></filter></defs>"
            + "<g id=\"floor\" fill=\"#ff0000\"><rect x=\"10\" y=\"20\" width=\"400\" height=\"200\"/></g>"
            + "<g id=\"walls\" style=\"stroke:#00ff00; stroke-width:2;fill:none\" transform=\"translate(100,0)\" filter=\"url(#sh)\">"
            + "<path d=\"M10 20h100v50l-100 0z\"/><line x1=\"10\" y1=\"20\" x2=\"110\" y2=\"20\"/></g>"
            + "<g id=\"shops\" transform=\"scale(2)\"><circle cx=\"20\" cy=\"20\" r=\"5\" fill=\"blue\" opacity=\"0.5\"/>"
            + "<path d=\"M5,10a5 5 0 1 0 10 0\" fill=\"#0000ff\"/></g>"
            + "<g id=\"grass\"><polygon points=\"10,20 30,20 30,40\" fill=\"url(#grass) #00ff00\"/></g>"
            + "</svg>";

    @SuppressWarnings("unchecked")
    static ArrayList<PathGroup> groups(SVG svg) throws Exception {
        Field f = SVG.class.getDeclaredField("groups");
        f.setAccessible(true);
        return (ArrayList<PathGroup>) f.get(svg);
    }

    static void assertRect(RectF expected, RectF actual) {
        // Rounds each edge of the actual rectangle and compares the text forms.
        assertEquals(expected.toString(), new RectF(Math.round(actual.left), Math.round(actual.top),
                Math.round(actual.right), Math.round(actual.bottom)).toString());
    }

    @Test
    public void parsesGroupsPathsPaintsAndLimits() throws Exception {
        App app = new App();
        app.context = RuntimeEnvironment.getApplication();
        App.setCurrent(app);
        // A null stream gives null rather than an exception.
        assertNull(SVGParser.getSVGFromInputStream(null));

        SVG svg = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(SVG.getBytes("UTF-8")));
        assertRect(new RectF(0, 0, 400, 200), svg.limits);
        ArrayList<PathGroup> groups = groups(svg);
        // The shops group yields two entries, one for the circle and one for the path, and both
        // take the name shops.
        String[] names = { "floor", "walls", "shops", "shops", "grass" };
        assertEquals(names.length, groups.size());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], groups.get(i).getName());

        PathGroup floor = groups.get(0), walls = groups.get(1), circle = groups.get(2), arc = groups.get(3);
        // The fill set on the g element applies to the rect inside it.
        assertEquals(Color.RED, floor.basePaint.getColor());
        assertEquals(Paint.Style.FILL, floor.basePaint.getStyle());
        assertRect(new RectF(0, 0, 400, 200), floor.bounds);

        // The style attribute sets a stroke with fill none, so the paint strokes in green, 2 wide.
        assertEquals(Paint.Style.STROKE, walls.basePaint.getStyle());
        assertEquals(Color.GREEN, walls.basePaint.getColor());
        assertEquals(2f, walls.basePaint.getStrokeWidth(), 0.001f);
        assertEquals(2, walls.paths.size());
        // The path spans x 10..110 and y 20..70. Translated by 100 and then moved by the viewBox,
        // it becomes x 100..200 and y 0..50; the line lies inside it.
        assertRect(new RectF(100, 0, 200, 50), walls.bounds);
        // The filter's flood-color and stdDeviation are kept on the paint as the shadow colour and
        // the first stored shadow value.
        assertEquals(0x102030, walls.basePaint.shadowStoreColor);
        assertEquals(3f, walls.basePaint.shadowStore[0], 0.001f);

        // Opacity 0.5 of 255 rounds to alpha 128.
        assertEquals(128, circle.basePaint.getAlpha());
        assertRect(new RectF(20, 10, 40, 30), circle.bounds);   // scaled by 2, moved by the viewBox
        // The arc runs from (5,10) to (15,10) with radius 5 and covers y 10..15. Doubled and moved
        // by -10,-20, it becomes 0..20 by 0..10.
        assertRect(new RectF(0, 0, 20, 10), arc.bounds);        // the lower half circle (sweep 0)
        // parentIndex 2 points at the circle's entry, the first group made from shops.
        assertEquals(2, arc.parentIndex);

        // For fill url(#grass) #00ff00, the pattern name is kept on the paint and the colour is
        // the fallback green.
        assertEquals("grass", groups.get(4).basePaint.bitmapShaderHack);
        assertEquals(Color.GREEN, groups.get(4).basePaint.getColor());

        // SVGMap keeps the parsed map as a serialized copy.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(svg);
        SVG copy = (SVG) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The copy must keep the limits, the walls bounds and the shadow colour of the original.
        assertRect(svg.limits, copy.limits);
        assertRect(walls.bounds, groups(copy).get(1).bounds);
        assertEquals(0x102030, groups(copy).get(1).basePaint.shadowStoreColor);
    }
}
