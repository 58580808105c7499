/*
 * Feeds hand-built GeoJSON FeatureCollections to GeoJSONFeatureReader.readFeatures and checks the
 * IDs, point lists, bounds and attributes of the features it returns for each geometry kind. The
 * helpers build one feature's JSON, wrap features in a collection handed to the reader as UTF-8
 * bytes, and flatten a feature's point lists into one string that can be compared.
 */
package calralia.internal.gis.feature.geojson;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.gis.feature.GeographyFeatureImpl;

class GeoJSONFeatureReaderTest {

    static String feature(Object id, String type, String coordinates, String properties) {
        // The id is spliced in unquoted, so callers pass JSON text: a quoted string, a bare number
        // or null.
        return "{\"type\":\"Feature\",\"id\":" + id + ",\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates
                + "},\"properties\":" + properties + "}";
    }

    static List read(String charset, String... features) {
        String json = "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", features) + "]}";
        // The bytes are UTF-8 whatever charset is named, and true asks the reader to close the
        // stream.
        return GeoJSONFeatureReader.readFeatures(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), true, charset);
    }

    /** "x y" of each point, with "|" before each part (flag 0). */
    static String points(GeographyFeatureImpl f) {
        // getPoints holds two parallel lists: the coordinates, and an Integer flag for each one,
        // where 0 marks the first point of a part such as a ring or a line.
        Vector ps = f.getPoints();
        assertEquals(2, ps.size());
        List coords = (List) ps.get(0), flags = (List) ps.get(1);
        assertEquals(coords.size(), flags.size());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < coords.size(); i++) {
            GeoCoordinate c = (GeoCoordinate) coords.get(i);
            // Longitude comes first, as in GeoJSON, so the point [10.5, -20] reads back as |10.5
            // -20.0.
            s.append((Integer) flags.get(i) == 0 ? "|" : " ").append(c.getLongitude()).append(' ').append(c.getLatitude());
        }
        return s.toString();
    }

    @Test
    void eachGeometryKind() {
        List fs = read("UTF-8",
                feature("\"p.1\"", "Point", "[10.5, -20]", "{\"NAME\":\"Zürich\",\"N\":3,\"X\":null}"),
                feature(7, "LineString", "[[0,0],[1,1],[2,0]]", "{}"),
                feature("\"poly\"", "Polygon", "[[[0,0],[4,0],[4,4],[0,0]],[[1,1],[2,1],[1,2],[1,1]]]", "{\"A\":1.5}"),
                feature("\"mp\"", "MultiPoint", "[[1,2],[3,-4]]", "{}"),
                feature("\"ml\"", "MultiLineString", "[[[0,0],[1,1]],[[5,5],[6,7]]]", "{}"),
                feature("\"mpoly\"", "MultiPolygon", "[[[[0,0],[1,0],[0,1],[0,0]]],[[[-3,-3],[-2,-3],[-3,-2],[-3,-3]]]]", "{}"),
                feature("null", "GeometryCollection", "[]", "null"));
        assertEquals(7, fs.size());
        String[] expected = {"|10.5 -20.0", "|0.0 0.0 1.0 1.0 2.0 0.0", "|0.0 0.0 4.0 0.0 4.0 4.0 0.0 0.0|1.0 1.0 2.0 1.0 1.0 2.0 1.0 1.0",
            "|1.0 2.0|3.0 -4.0", "|0.0 0.0 1.0 1.0|5.0 5.0 6.0 7.0", "|0.0 0.0 1.0 0.0 0.0 1.0 0.0 0.0|-3.0 -3.0 -2.0 -3.0 -3.0 -2.0 -3.0 -3.0", ""};
        String[] ids = {"p.1", "7", "poly", "mp", "ml", "mpoly", null};
        // Rectangles are x, y, width, height from the minimum corner; the MultiPoint [1,2],[3,-4]
        // spans x 1..3 and y -4..2, which gives (1, -4, 2, 6).
        Rectangle2D[] bounds = {new Rectangle2D.Double(10.5, -20, 0, 0), new Rectangle2D.Double(0, 0, 2, 1), new Rectangle2D.Double(0, 0, 4, 4),
            new Rectangle2D.Double(1, -4, 2, 6), new Rectangle2D.Double(0, 0, 6, 7), new Rectangle2D.Double(-3, -3, 4, 4)};
        for (int i = 0; i < fs.size(); i++) {
            GeographyFeatureImpl f = (GeographyFeatureImpl) fs.get(i);
            assertEquals(ids[i], f.getID());
            assertEquals(expected[i], points(f));
            // The empty GeometryCollection has no entry in bounds, so only the first six features
            // have their bounds checked.
            if (i < bounds.length) {
                assertEquals(bounds[i], f.getBounds());
            }
        }
        GeographyFeatureImpl p = (GeographyFeatureImpl) fs.get(0);
        // The null X still counts as an attribute but reads back null, and numeric values come
        // back as strings.
        assertEquals(3, p.getAttributesConunt());
        assertEquals("Zürich", p.getAttribute("NAME"));
        assertEquals("3", p.getAttribute("N"));
        assertNull(p.getAttribute("X"));
        assertEquals("1.5", ((GeographyFeatureImpl) fs.get(2)).getAttribute("A"));
        assertEquals(0, ((GeographyFeatureImpl) fs.get(1)).getAttributesConunt());
    }

    @Test
    void featureWithAnEmptyPointListHasEmptyBounds() {
        GeographyFeatureImpl f = new GeographyFeatureImpl();
        f.setPoints(new Vector());
        // A Vector without the two-list form gives the all-zero rectangle.
        assertEquals(new Rectangle2D.Double(), f.getBounds());
    }

    @Test
    void badInputAndStreamClosing() {
        // An empty collection reads as an empty list, even with a null charset.
        assertEquals(0, read(null).size());
        AtomicBoolean closed = new AtomicBoolean();
        InputStream in = new ByteArrayInputStream("not json".getBytes()) {
            public void close() {
                closed.set(true);
            }
        };
        // Unparsable input yields null, and with false the stream stays open.
        assertNull(GeoJSONFeatureReader.readFeatures(in, false, "UTF-8"));
        assertFalse(closed.get());
        // With true the stream is closed even though the read failed.
        assertNull(GeoJSONFeatureReader.readFeatures(in, true, "UTF-8"));
        assertTrue(closed.get());
    }
}
