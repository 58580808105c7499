/*
 * Checks WFSUtils and WFSRequest in two ways. Against the test map service, the capabilities must
 * list the expected layers and each built GetFeature request must return the expected feature IDs
 * and attributes. Offline, each built request is parsed as XML and its element tree is compared
 * with the expected filter. The compare and spatial helpers build one-clause conditions; filter
 * checks the shared GetFeature and Query frame and returns its Filter element; describe turns one
 * level of that tree into a short string. Operator codes map to element names through the ops and
 * names arrays in the tests.
 */
package calralia.gis.ogc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;
import calralia.gis.GisManager;
import calralia.gis.GisTestSupport;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.tiles.ComparisonOperateCondition;
import calralia.gis.tiles.SpatialOperateCondition;

class WFSUtilsTest {

    /**
     * Each property, operator and value array has one entry, so every condition built here holds
     * exactly one clause.
     */
    static ComparisonOperateCondition compare(int type, String property, int op, String value) {
        ComparisonOperateCondition c = new ComparisonOperateCondition(type);
        c.setReferenceProperties(new String[]{property});
        c.setOperators(new int[]{op});
        c.setReferenceValues(new String[]{value});
        return c;
    }

    static SpatialOperateCondition spatial(int gml, int op, double... lonLat) {
        SpatialOperateCondition c = new SpatialOperateCondition(gml);
        c.setOperatorType(op);
        // Pairs the varargs as longitude then latitude; with an odd count, the integer division
        // drops the last value.
        GeoCoordinate[] cs = new GeoCoordinate[lonLat.length / 2];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = new GeoCoordinate(lonLat[2 * i], lonLat[2 * i + 1]);
        }
        c.setCoordinates(cs);
        return c;
    }

    /**
     * Joins the feature IDs with commas in answer order; an empty array gives "".
     */
    static String ids(GeographyFeature[] fs) {
        List<String> ids = new ArrayList<>();
        for (GeographyFeature f : fs) {
            ids.add(f.getID());
        }
        return String.join(",", ids);
    }

    @Test
    void capabilitiesAndQueriesAnswerTheMatchingFeatures() {
        String url = GisTestSupport.mapService().getBaseUrl() + "/geoserver/wfs";
        // The service lists two layers, states first and then cities.
        List layers = WFSUtils.getWFSLayers(0, url);
        assertEquals(2, layers.size());
        WMSLayerInfo states = (WMSLayerInfo) layers.get(0);
        assertEquals("topp:states", states.getLayerName());
        assertEquals("EPSG:4326", states.getSrs());
        assertEquals(new GridBbox(-114.05, 31.33, -94.6, 45.0), states.getLatlonBox());
        assertEquals("topp:cities", ((WMSLayerInfo) layers.get(1)).getLayerName());
        assertTrue(WFSUtils.getWFSAbilities(0, url).contains("<Name>topp:cities</Name>"));

        // Asks for STATE_NAME and PERSONS of the state whose STATE_ABBR equals "UT" (operator 4 is
        // PropertyIsEqualTo); only the two requested attributes come back.
        GeographyFeature[] fs = WFSRequest.requireFeatures(url, WFSUtils.buildComparisonOperation("topp:states",
                new String[]{"STATE_NAME", "PERSONS"}, compare(3, "STATE_ABBR", 4, "UT")));
        assertEquals("states.3", ids(fs));
        assertEquals("Utah", fs[0].getAttribute("STATE_NAME"));
        assertEquals("1722850", fs[0].getAttribute("PERSONS"));
        assertEquals(2, fs[0].getAttributesConunt());
        // Operator 7 is Contains, which picks the one state whose geometry contains the point
        // (−104.99, 39.74).
        assertEquals("states.1", ids(WFSRequest.requireFeatures(url, WFSUtils.buildSpatialOperation("topp:states",
                new String[0], spatial(0, 7, -104.99, 39.74)))));
        // Both cities lie inside the box from −106 to −104 longitude and 39 to 42 latitude, and
        // they come back in the service's order.
        assertEquals("cities.1,cities.2", ids(WFSRequest.requireFeatures(url, WFSUtils.buildBBoxOperation("topp:cities",
                new String[0], new GridBbox(-106, 39, -104, 42)))));
        // No matching feature gives null rather than an empty array, and so does a request that is
        // not XML.
        assertNull(WFSRequest.requireFeatures(url, WFSUtils.buildComparisonOperation("topp:states", new String[0], compare(3, "STATE_ABBR", 4, "XX"))));
        assertNull(WFSRequest.requireFeatures(url, "<not-xml"));
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the DOM parser leaves getLocalName null, and every check
        // here compares local names.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static List<Element> kids(Node parent) {
        List<Element> out = new ArrayList<>();
        // Only element children are kept, so whitespace text between tags does not shift the
        // indexes the tests use.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /** The filter of the query, after checking GetFeature, Query, typeName and property names. */
    static Element filter(String xml, String type, String... names) throws Exception {
        Element root = parse(xml);
        // The request root must be GetFeature asking for JSON output, and its first element child
        // must be the Query.
        assertEquals("GetFeature", root.getLocalName());
        assertEquals("JSON", root.getAttribute("outputFormat"));
        Element query = kids(root).get(0);
        assertEquals("Query", query.getLocalName());
        assertEquals(type, query.getAttribute("typeName"));
        List<Element> qs = kids(query);
        // The Query holds one PropertyName per requested name, in order, then the Filter as its
        // last child, and nothing else.
        assertEquals(names.length + 1, qs.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals("PropertyName", qs.get(i).getLocalName());
            assertEquals(names[i], qs.get(i).getTextContent());
        }
        Element filter = qs.get(names.length);
        assertEquals("Filter", filter.getLocalName());
        return filter;
    }

    /** "name:text" for each child, or "name" for one without text children. */
    static String describe(Element e) {
        List<String> out = new ArrayList<>();
        for (Element k : kids(e)) {
            // An element that has child elements or empty text shows only its name; for example, a
            // Point holding a coordinates element is described as "Point".
            out.add(k.getLocalName() + (kids(k).isEmpty() && !k.getTextContent().isEmpty() ? ":" + k.getTextContent() : ""));
        }
        return String.join(" ", out);
    }

    @Test
    void comparisonFilterForEachOperatorKind() throws Exception {
        String[] ops = {null, null, "PropertyIsGreaterThan", "PropertyIsGreaterThanOrEqualTo", "PropertyIsEqualTo", "PropertyIsLike"};
        // Op 0 is skipped; ops 2 to 5 wrap the clause in the element named in ops, while op 1 puts
        // PropertyName and Literal straight into the Filter, so for op 1 the Filter itself is the
        // inner element.
        for (int op = 1; op < ops.length; op++) {
            Element f = filter(WFSUtils.buildComparisonOperation("topp:states", new String[]{"STATE_NAME", "PERSONS"},
                    compare(3, "PERSONS", op, "a<&>\"'b")), "topp:states", "STATE_NAME", "PERSONS");
            Element inner = op == 1 ? f : kids(f).get(0);
            assertEquals(op == 1 ? "PropertyName:PERSONS Literal:a<&>\"'b" : ops[op], op == 1 ? describe(f) : inner.getLocalName());
            assertEquals("PropertyName:PERSONS Literal:a<&>\"'b", describe(inner));
        }
        Element like = kids(filter(WFSUtils.buildComparisonOperation("t", new String[0], compare(3, "N", 5, "S*")), "t")).get(0);
        // PropertyIsLike carries wildCard "*", singleChar "#" and escapeChar "!".
        assertEquals("*#!", like.getAttribute("wildCard") + like.getAttribute("singleChar") + like.getAttribute("escapeChar"));
        // Condition type 0 ignores the property and writes a FeatureId element whose fid is the
        // value, quote included.
        Element id = kids(filter(WFSUtils.buildComparisonOperation("t", new String[0], compare(0, null, 4, "states.\"2")), "t")).get(0);
        assertEquals("FeatureId", id.getLocalName());
        assertEquals("states.\"2", id.getAttribute("fid"));
        // Condition type 1 yields a Filter with no children at all.
        assertTrue(kids(filter(WFSUtils.buildComparisonOperation("t", new String[0], compare(1, "N", 4, "x")), "t")).isEmpty());
    }

    @Test
    void spatialAndBboxFilters() throws Exception {
        // Geometry kind 0 is a Point, the geometry property is the_geom, and coordinates are
        // written "lon,lat".
        Element point = kids(filter(WFSUtils.buildSpatialOperation("t", new String[]{"A"}, spatial(0, 7, 10, 20)), "t", "A")).get(0);
        assertEquals("Contains", point.getLocalName());
        assertEquals("PropertyName:the_geom Point", describe(point));
        assertEquals("10.0,20.0", kids(point).get(1).getTextContent().trim());
        // Kind 2 with two coordinates gives a LineString, with its pairs separated by a space.
        Element line = kids(filter(WFSUtils.buildSpatialOperation("t", new String[0], spatial(2, 3, 10, 20, 30, 40)), "t")).get(0);
        assertEquals("Intersects", line.getLocalName());
        assertEquals("LineString", kids(line).get(1).getLocalName());
        assertEquals("10.0,20.0 30.0,40.0", kids(line).get(1).getTextContent().trim());
        // Kind 3 writes the two coordinates as the corners of a Box; DWithin adds a Distance
        // holding a units element with "cm", followed by the text "0.0".
        Element box = kids(filter(WFSUtils.buildSpatialOperation("t", new String[0], spatial(3, 2, 1, 2, 3, 4)), "t")).get(0);
        assertEquals("DWithin", box.getLocalName());
        assertEquals("PropertyName:the_geom Box Distance", describe(box));
        assertEquals("1.0,2.0 3.0,4.0", kids(box).get(1).getTextContent());
        assertEquals("units:cm", describe(kids(box).get(2)));
        assertEquals("0.0", kids(box).get(2).getLastChild().getNodeValue());
        String[] names = {"Disjoint", "Equals", "DWithin", "Intersects", "Touches", "Crosses", "Within", "Contains", "Overlaps"};
        // Operator codes 0 to 8 pick the spatial element in the order of the names array.
        for (int op = 0; op < names.length; op++) {
            assertEquals(names[op], kids(filter(WFSUtils.buildSpatialOperation("t", new String[0], spatial(0, op, 1, 2)), "t")).get(0).getLocalName());
        }
        // An operator past the list, 9, writes PropertyName and Point straight into the Filter
        // with no operator element around them.
        assertEquals("PropertyName:the_geom Point", describe(filter(WFSUtils.buildSpatialOperation("t", new String[0], spatial(0, 9, 1, 2)), "t")));

        // BBOX writes an Envelope with space-separated "lon lat" corners, unlike the comma pairs
        // of the spatial geometries.
        Element bbox = kids(filter(WFSUtils.buildBBoxOperation("t", new String[]{"B"}, new GridBbox(-106, 39, -104, 42.5)), "t", "B")).get(0);
        assertEquals("BBOX", bbox.getLocalName());
        assertEquals("PropertyName:the_geom Envelope", describe(bbox));
        assertEquals("lowerCorner:-106.0 39.0 upperCorner:-104.0 42.5", describe(kids(bbox).get(1)));
    }
}
