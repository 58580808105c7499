/*
 * Checks the CalraLiaGisXML writers against one shared map of 800 by 600 pixels at zoom 5, centred
 * on (−102, 41). Screen shapes are read from their p elements and compared with the feature's
 * points passed through map.getXY and truncated to whole pixels. Geographic shapes are read back
 * with WFSUtils.getFeaturesFromTGeoXML and must give the same attributes, points and bounds. The
 * inputs are a selection on the map, small GeoJSON texts and one awt Polygon.
 */
package calralia.gis.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;
import calralia.gis.GisTestSupport;
import calralia.gis.feature.GeographyFeatureImpl;
import calralia.gis.impl.paint.GisMap;
import calralia.gis.ogc.WFSUtils;
import calralia.internal.gis.feature.geojson.GeoJSONFeatureReader;

class CalraLiaGisXMLTest {
    static GisMap map;

    @BeforeAll
    static void setUp() {
        GisTestSupport.permitGis();
        GisTestSupport.mapService();
        map = new GisMap();
        map.setViewport(new Rectangle(0, 0, 800, 600));
        map.setZoom(5);
        map.setCenterPoint(-102, 41);
    }

    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** The shape's points as "m x y" / "x y" from the p elements. */
    static List<String> shape(Element feature) {
        NodeList ps = feature.getElementsByTagName("p");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ps.getLength(); i++) {
            Element p = (Element) ps.item(i);
            // An s attribute marks the first point of a part and is shown as "m "; parsing x and y
            // as double makes "5" and "5.0" compare equal.
            out.add((p.hasAttribute("s") ? "m " : "") + Double.parseDouble(p.getAttribute("x")) + " " + Double.parseDouble(p.getAttribute("y")));
        }
        return out;
    }

    /** The screen points of the feature's (single part) points on the map. */
    static List<String> expectedShape(GeographyFeature f) {
        List<String> out = new ArrayList<>();
        for (Object o : (List) f.getPoints().get(0)) {
            GeoCoordinate c = (GeoCoordinate) o;
            double[] xy = map.getXY(c.getLongitude(), c.getLatitude());
            // The (int) cast truncates toward zero, so 123.7 becomes 123.0 and −4.6 becomes −4.0;
            // only the first point gets "m ".
            out.add((out.isEmpty() ? "m " : "") + (double) (int) xy[0] + " " + (double) (int) xy[1]);
        }
        return out;
    }

    @Test
    void selectedFeaturesWrittenAndReadBack() throws Exception {
        // A selection on STATE_NAME with the pattern "*o*" must give three features.
        map.selectFeatures("STATE_NAME", 5, "*o*");
        GeographyFeature[] fs = map.getSelectedFeatures();
        assertEquals(3, fs.length);
        String[] names = {"STATE_NAME", "PERSONS"};
        StringBuilder layer = new StringBuilder("<layer>");
        for (GeographyFeature f : fs) {
            Element plain = parse(CalraLiaGisXML.wrapFeature(map, f));
            assertEquals(expectedShape(f), shape(plain));
            // The plain screen shape carries no attribute elements.
            assertEquals(0, plain.getElementsByTagName("a").getLength());
            Element t = parse(CalraLiaGisXML.wrapFeatureToTShape(map, f, names));
            assertEquals(expectedShape(f), shape(t));
            // Attribute elements follow the names array, so the second one is PERSONS, with its
            // name in n and its value in v.
            Element a = (Element) t.getElementsByTagName("a").item(1);
            assertEquals("PERSONS=" + f.getAttribute("PERSONS"), a.getAttribute("n") + "=" + a.getAttribute("v"));
            // The geo shapes are gathered inside one layer element, so the reader gets a single
            // document.
            layer.append(CalraLiaGisXML.wrapFeatureToTGeoShape(map, f, names));
        }
        List back = WFSUtils.getFeaturesFromTGeoXML(layer.append("</layer>").toString(), "UTF-8");
        assertEquals(fs.length, back.size());
        for (int i = 0; i < fs.length; i++) {
            GeographyFeature b = (GeographyFeature) back.get(i);
            for (String n : names) {
                assertEquals(fs[i].getAttribute(n), b.getAttribute(n));
            }
            // Features come back in write order, with equal points and bounds.
            assertEquals(fs[i].getPoints(), b.getPoints());
            assertEquals(fs[i].getBounds(), b.getBounds());
        }
    }

    @Test
    void partsBecomeLinesAndComeBack() throws Exception {
        // A point one pixel inside the view's top-left corner, placed in the first part.
        double[] corner = map.getLL(1, 1);
        String json = "{\"features\":[{\"id\":\"m\",\"properties\":{\"K\":\"v\"},\"geometry\":{\"type\":\"MultiLineString\","
                + "\"coordinates\":[[[-110,38],[" + corner[0] + "," + corner[1] + "],[-108,38]],[[-105.5,40],[-104,41.25]]]}}]}";
        GeographyFeatureImpl f = (GeographyFeatureImpl) GeoJSONFeatureReader.readFeatures(new ByteArrayInputStream(json.getBytes()), true, null).get(0);
        String xml = CalraLiaGisXML.wrapFeatureToTGeoShape(map, f, new String[]{"K"});
        NodeList lines = parse(xml).getElementsByTagName("l");
        assertEquals(2, lines.getLength());
        // Each part becomes its own l element, with pairs written "lat,lon" and separated by
        // spaces; for example, [−110, 38] becomes "38.0,−110.0".
        assertEquals("38.0,-110.0 " + corner[1] + "," + corner[0] + " 38.0,-108.0", lines.item(0).getTextContent().trim());
        assertEquals("40.0,-105.5 41.25,-104.0", lines.item(1).getTextContent().trim());
        GeographyFeature b = (GeographyFeature) WFSUtils.getFeaturesFromTGeoXML("<layer>" + xml + "</layer>", "UTF-8").get(0);
        assertEquals("v", b.getAttribute("K"));
        assertEquals(f.getPoints(), b.getPoints());
        Element shape = parse(CalraLiaGisXML.wrapFeature(map, f));
        // The screen shape has one p per point, five for the two parts (3 + 2), and two "m "
        // markers, one at the start of each part.
        assertEquals(2, shape.getElementsByTagName("p").getLength() - 3);
        assertEquals(2, String.join(" ", shape(shape)).split("m ").length - 1);
    }

    @Test
    void closedShapeKeepsSignsAndWritesNoPointForTheClose() throws Exception {
        Polygon p = new Polygon(new int[]{-10, 20, 20}, new int[]{-30, -30, 40}, 3);
        // A closed triangle writes just its three vertices, the first one marked, with negative
        // values kept and no repeated first point.
        assertEquals(List.of("m -10.0 -30.0", "20.0 -30.0", "20.0 40.0"), shape(parse(CalraLiaGisXML.wrapShape(p))));
    }

    @Test
    void aLineStartingNearTheViewCornerKeepsItsFirstPoint() throws Exception {
        double[] corner = map.getLL(1, 1);
        String json = "{\"features\":[{\"id\":\"c\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[" + corner[0] + "," + corner[1]
                + "],[-108,38]]}}]}";
        GeographyFeatureImpl f = (GeographyFeatureImpl) GeoJSONFeatureReader.readFeatures(new ByteArrayInputStream(json.getBytes()), true, null).get(0);
        // The first point, near the corner, must stay in both the screen shape and the geographic
        // shape.
        assertEquals(expectedShape(f), shape(parse(CalraLiaGisXML.wrapFeature(map, f))));
        String line = parse(CalraLiaGisXML.wrapFeatureGeoShape(map, f)).getElementsByTagName("l").item(0).getTextContent().trim();
        assertEquals(corner[1] + "," + corner[0] + " 38.0,-108.0", line);
    }
}
