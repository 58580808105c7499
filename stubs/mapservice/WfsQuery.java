// Stand-in for the map servers (not a map server): the WFS 1.1.0 GetFeature request that
// MapService answers, read from its XML and run against the stand-in's data.
package mapservice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import mapservice.MapData.Feature;
import mapservice.MapData.Geom;

/**
 * A GetFeature document: its wfs:Query elements (typeName, wfs:PropertyName, Filter) with the
 * filters FeatureId, PropertyIsEqualTo, PropertyIsGreaterThan, PropertyIsGreaterThanOrEqualTo,
 * PropertyIsLike, BBOX and the spatial operators on gml:Point, gml:LineString, gml:Box and
 * gml:Envelope. Anything else is an IllegalArgumentException.
 */
final class WfsQuery {

    private WfsQuery() {
    }

    /** The matching features of every query, as a GeoJSON FeatureCollection. */
    static JSONObject getFeature(MapData data, InputStream body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // errors are thrown, not printed
        Element root = builder.parse(body).getDocumentElement();
        if (!"GetFeature".equals(root.getLocalName())) {
            throw new IllegalArgumentException("not a GetFeature request: " + root.getLocalName());
        }
        JSONArray out = new JSONArray();
        for (Element query : children(root, "Query")) {
            String layer = data.layerName(query.getAttribute("typeName"));
            if (layer == null) {
                throw new IllegalArgumentException("unknown type " + query.getAttribute("typeName"));
            }
            List<String> names = new ArrayList<>();
            for (Element n : children(query, "PropertyName")) {
                names.add(localPart(n.getTextContent()));
            }
            List<Element> filters = children(query, "Filter");
            for (Feature f : data.features) {
                if (f.layer.equals(layer) && (filters.isEmpty() || matches(filters.get(0), f))) {
                    out.put(f.toJson(names));
                }
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", out);
    }

    private static boolean matches(Element filter, Feature f) {
        List<Element> ops = children(filter, null);
        if (ops.isEmpty()) {
            return true;
        }
        if ("FeatureId".equals(ops.get(0).getLocalName())) {
            for (Element id : children(filter, "FeatureId")) {
                if (id.getAttribute("fid").equals(f.id)) {
                    return true;
                }
            }
            return false;
        }
        Element op = ops.get(0);
        String name = op.getLocalName();
        switch (name) {
            case "PropertyIsEqualTo":
                return compare(op, f) == 0;
            case "PropertyIsGreaterThan":
                return compare(op, f) > 0;
            case "PropertyIsGreaterThanOrEqualTo":
                return compare(op, f) >= 0;
            case "PropertyIsLike":
                Object value = f.properties.opt(property(op));
                return value != null && like(op).matcher(value.toString()).matches();
            case "Disjoint": case "Equals": case "DWithin": case "Intersects": case "Touches":
            case "Crosses": case "Within": case "Contains": case "Overlaps": case "BBOX":
                return f.geom.relate(name, geometry(op), distance(op));
            default:
                throw new IllegalArgumentException("unsupported filter " + name);
        }
    }

    /**
     * The feature's property against the literal: as numbers when both are, else as text;
     * Integer.MIN_VALUE (matching no test) when the feature lacks the property.
     */
    private static int compare(Element op, Feature f) {
        Object value = f.properties.opt(property(op));
        String literal = text(op, "Literal");
        if (value == null) {
            return Integer.MIN_VALUE;
        }
        if (value instanceof Number) {
            try {
                return Double.compare(((Number) value).doubleValue(), Double.parseDouble(literal.trim()));
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        return Integer.signum(value.toString().compareTo(literal));
    }

    /** The Literal of a PropertyIsLike as a regular expression, by its wildCard, singleChar and escape. */
    private static Pattern like(Element op) {
        String wild = op.getAttribute("wildCard"), single = op.getAttribute("singleChar");
        String escape = op.hasAttribute("escapeChar") ? op.getAttribute("escapeChar") : op.getAttribute("escape");
        String literal = text(op, "Literal");
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            String c = literal.substring(i, i + 1);
            if (c.equals(escape) && i + 1 < literal.length()) {
                regex.append(Pattern.quote(literal.substring(++i, i + 1)));
            } else if (c.equals(wild)) {
                regex.append(".*");
            } else if (c.equals(single)) {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(c));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** The operator's geometry: a Point or LineString, or a Box or Envelope as its polygon. */
    private static Geom geometry(Element op) {
        for (Element g : children(op, null)) {
            String kind = g.getLocalName();
            if (kind.equals("PropertyName") || kind.equals("Distance")) {
                continue;
            }
            double[][] c = coordinates(g);
            List<double[][]> parts = new ArrayList<>();
            if (kind.equals("Point") || kind.equals("LineString")) {
                parts.add(c);
                return new Geom(kind.equals("Point") ? 0 : 1, parts);
            }
            if ((kind.equals("Box") || kind.equals("Envelope")) && c.length == 2) {
                double x0 = Math.min(c[0][0], c[1][0]), x1 = Math.max(c[0][0], c[1][0]);
                double y0 = Math.min(c[0][1], c[1][1]), y1 = Math.max(c[0][1], c[1][1]);
                parts.add(new double[][] { { x0, y0 }, { x1, y0 }, { x1, y1 }, { x0, y1 } });
                return new Geom(2, parts);
            }
            throw new IllegalArgumentException("unsupported geometry " + kind);
        }
        throw new IllegalArgumentException("no geometry in " + op.getLocalName());
    }

    /**
     * The x, y pairs of a GML geometry, from gml:coordinates ("x,y x,y") or from position elements
     * (lowerCorner, upperCorner, pos, posList: "x y"), in document order.
     */
    private static double[][] coordinates(Element g) {
        StringBuilder text = new StringBuilder();
        NodeList all = g.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (children((Element) all.item(i), null).isEmpty()) {
                text.append(all.item(i).getTextContent()).append(' ');
            }
        }
        String[] t = text.toString().trim().split("[\\s,]+");
        if (t.length < 2 || t.length % 2 != 0) {
            throw new IllegalArgumentException("bad coordinates in " + g.getLocalName());
        }
        double[][] c = new double[t.length / 2][];
        for (int i = 0; i < c.length; i++) {
            c[i] = new double[] { Double.parseDouble(t[2 * i]), Double.parseDouble(t[2 * i + 1]) };
        }
        return c;
    }

    /** DWithin's Distance in degrees (units as attribute or child element; metres by default); 0 for others. */
    private static double distance(Element op) {
        List<Element> ds = children(op, "Distance");
        if (ds.isEmpty()) {
            return 0;
        }
        Element d = ds.get(0);
        String units = d.hasAttribute("units") ? d.getAttribute("units") : text(d, "units");
        StringBuilder value = new StringBuilder();
        for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE) {
                value.append(n.getNodeValue());
            }
        }
        double v = Double.parseDouble(value.toString().trim());
        units = units == null ? "m" : units.trim().toLowerCase();
        if (units.startsWith("deg")) {
            return v;
        }
        double metres = units.equals("cm") ? v / 100 : units.equals("mm") ? v / 1000 : units.equals("km") ? v * 1000 : v;
        return metres / (2 * Math.PI * MapData.RADIUS / 360);
    }

    private static String property(Element op) {
        return localPart(text(op, "PropertyName"));
    }

    private static String localPart(String name) {
        name = name.trim();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The text of the first child element of that local name, or null. */
    private static String text(Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0).getTextContent();
    }

    /** The child elements of that local name (all with null). */
    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
