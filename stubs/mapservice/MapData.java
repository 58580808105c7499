// Stand-in for the map servers (not a map server): the small feature data that MapService draws
// and queries, with the drawing and the spatial tests it needs.
package mapservice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The features of a GeoJSON FeatureCollection whose features name their layer in the member
 * "layer". Coordinates are [longitude, latitude] (EPSG:4326).
 */
final class MapData {

    static final double RADIUS = 6378137;
    static final double MAX_LAT = 85.0511287798066;

    final List<Feature> features = new ArrayList<>();

    /** Layer name to {minLon, minLat, maxLon, maxLat}, in the order of the data. */
    final Map<String, double[]> layers = new LinkedHashMap<>();

    MapData(InputStream in) {
        JSONArray fs = new JSONObject(new JSONTokener(new java.io.InputStreamReader(in, StandardCharsets.UTF_8))).getJSONArray("features");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            Feature feature = new Feature(f.optString("id", null), f.getString("layer"), f.optJSONObject("properties"), f.getJSONObject("geometry"));
            features.add(feature);
            double[] b = layers.computeIfAbsent(feature.layer, k -> new double[] { 180, 90, -180, -90 });
            Rectangle2D r = feature.geom.shape().getBounds2D();
            b[0] = Math.min(b[0], r.getMinX());
            b[1] = Math.min(b[1], r.getMinY());
            b[2] = Math.max(b[2], r.getMaxX());
            b[3] = Math.max(b[3], r.getMaxY());
        }
    }

    /** The layer's name in the data for a requested name: the full name or its part after ':'. */
    String layerName(String name) {
        for (String l : layers.keySet()) {
            if (l.equals(name) || l.substring(l.indexOf(':') + 1).equals(name)) {
                return l;
            }
        }
        return null;
    }

    /**
     * The features of the layers (all with null) drawn into a w x h image of the box {minX, minY,
     * maxX, maxY}, given in degrees or, when mercator, in spherical Mercator metres.
     */
    BufferedImage draw(Collection<String> layerNames, double[] box, int w, int h, boolean mercator, boolean transparent) {
        BufferedImage image = new BufferedImage(w, h, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!transparent) {
            g.setColor(new Color(0xDDE8F0));
            g.fillRect(0, 0, w, h);
        }
        AffineTransform at = new AffineTransform();
        at.scale(w / (box[2] - box[0]), -h / (box[3] - box[1]));
        at.translate(-box[0], -box[3]);
        g.setStroke(new BasicStroke(1f));
        for (int i = 0; i < features.size(); i++) {
            Feature f = features.get(i);
            if (layerNames != null && !layerNames.contains(f.layer)) {
                continue;
            }
            Shape s = at.createTransformedShape(mercator ? f.geom.mercator().shape() : f.geom.shape());
            if (f.geom.kind == 2) {
                g.setColor(Color.getHSBColor((i * 0.37f) % 1f, 0.35f, 0.95f));
                g.fill(s);
            }
            g.setColor(Color.DARK_GRAY);
            g.draw(s);
            if (f.geom.kind == 0) {
                for (double[][] part : f.geom.parts) {
                    for (double[] p : part) {
                        Point2D q = at.transform(mercator ? Geom.toMercator(p) : new Point2D.Double(p[0], p[1]), null);
                        Ellipse2D dot = new Ellipse2D.Double(q.getX() - 4, q.getY() - 4, 8, 8);
                        g.setColor(Color.RED);
                        g.fill(dot);
                        g.setColor(Color.DARK_GRAY);
                        g.draw(dot);
                    }
                }
            }
        }
        g.dispose();
        return image;
    }

    static final class Feature {
        final String id, layer;
        final JSONObject properties;
        final JSONObject geometry;
        final Geom geom;

        Feature(String id, String layer, JSONObject properties, JSONObject geometry) {
            this.id = id;
            this.layer = layer;
            this.properties = properties == null ? new JSONObject() : properties;
            this.geometry = geometry;
            String type = geometry.getString("type");
            List<double[][]> parts = new ArrayList<>();
            Geom.parts(geometry.getJSONArray("coordinates"), parts);
            geom = new Geom(type.contains("Polygon") ? 2 : type.contains("Line") ? 1 : 0, parts);
        }

        /** The GeoJSON feature, with only the named properties when names is not empty. */
        JSONObject toJson(List<String> names) {
            JSONObject props = new JSONObject();
            for (String k : properties.keySet()) {
                if (names.isEmpty() || names.contains(k)) {
                    props.put(k, properties.get(k));
                }
            }
            return new JSONObject().put("type", "Feature").put("id", id).put("geometry", geometry).put("properties", props);
        }
    }

    /**
     * A geometry of kind 0 (points), 1 (lines) or 2 (polygon rings, even-odd), as parts of
     * {x, y} positions. The spatial tests work on areas: points and lines are widened by a tiny
     * margin, so that they have an area to compare.
     */
    static final class Geom {
        static final double EPS = 1e-7;

        final int kind;
        final List<double[][]> parts;

        Geom(int kind, List<double[][]> parts) {
            this.kind = kind;
            this.parts = parts;
        }

        /** Collects the innermost position lists of GeoJSON coordinates (a single position too). */
        static void parts(JSONArray a, List<double[][]> out) {
            if (a.get(0) instanceof Number) {
                out.add(new double[][] { { a.getDouble(0), a.getDouble(1) } });
            } else if (a.getJSONArray(0).get(0) instanceof Number) {
                double[][] part = new double[a.length()][];
                for (int i = 0; i < part.length; i++) {
                    part[i] = new double[] { a.getJSONArray(i).getDouble(0), a.getJSONArray(i).getDouble(1) };
                }
                out.add(part);
            } else {
                for (int i = 0; i < a.length(); i++) {
                    parts(a.getJSONArray(i), out);
                }
            }
        }

        static Point2D toMercator(double[] p) {
            double lat = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, p[1])));
            return new Point2D.Double(Math.toRadians(p[0]) * RADIUS, Math.log(Math.tan(Math.PI / 4 + lat / 2)) * RADIUS);
        }

        Geom mercator() {
            List<double[][]> out = new ArrayList<>();
            for (double[][] part : parts) {
                double[][] q = new double[part.length][];
                for (int i = 0; i < part.length; i++) {
                    Point2D m = toMercator(part[i]);
                    q[i] = new double[] { m.getX(), m.getY() };
                }
                out.add(q);
            }
            return new Geom(kind, out);
        }

        /** The outline to draw: rings closed for polygons, open paths for lines, bare points. */
        Path2D shape() {
            Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
            for (double[][] part : parts) {
                for (int i = 0; i < part.length; i++) {
                    if (i == 0 || kind == 0) {
                        path.moveTo(part[i][0], part[i][1]);
                    } else {
                        path.lineTo(part[i][0], part[i][1]);
                    }
                }
                if (kind == 2) {
                    path.closePath();
                }
            }
            return path;
        }

        /** The vertices and edges (rings closed for polygons) widened by r. */
        Area margin(double r) {
            Area a = new Area();
            for (double[][] part : parts) {
                for (int i = 0; i < part.length; i++) {
                    a.add(new Area(new Rectangle2D.Double(part[i][0] - r, part[i][1] - r, 2 * r, 2 * r)));
                    int j = i + 1 < part.length ? i + 1 : kind == 2 ? 0 : -1;
                    if (kind > 0 && j >= 0) {
                        a.add(segment(part[i], part[j], r));
                    }
                }
            }
            return a;
        }

        private static Area segment(double[] p, double[] q, double r) {
            double dx = q[0] - p[0], dy = q[1] - p[1], len = Math.hypot(dx, dy);
            if (len == 0) {
                return new Area();
            }
            double nx = -dy / len * r, ny = dx / len * r;
            Path2D.Double s = new Path2D.Double();
            s.moveTo(p[0] + nx, p[1] + ny);
            s.lineTo(q[0] + nx, q[1] + ny);
            s.lineTo(q[0] - nx, q[1] - ny);
            s.lineTo(p[0] - nx, p[1] - ny);
            s.closePath();
            return new Area(s);
        }

        /** The whole geometry widened by r. */
        Area area(double r) {
            Area a = margin(r);
            if (kind == 2) {
                a.add(new Area(shape()));
            }
            return a;
        }

        /** The geometry as a container: a polygon as it is, points and lines widened. */
        private Area hull() {
            return kind == 2 ? new Area(shape()) : margin(EPS);
        }

        /** The geometry as a content: a polygon as it is, points and lines narrower than a hull. */
        private Area core() {
            return kind == 2 ? new Area(shape()) : margin(EPS / 2);
        }

        /** A polygon less its boundary; a line less its end points; points as they are. */
        private Area interior() {
            if (kind == 2) {
                Area a = new Area(shape());
                a.subtract(margin(EPS));
                return a;
            }
            Area a = margin(EPS / 2);
            if (kind == 1) {
                for (double[][] part : parts) {
                    double[] p = part[0], q = part[part.length - 1];
                    if (p[0] != q[0] || p[1] != q[1]) {
                        a.subtract(new Geom(0, List.<double[][]>of(new double[][] { p, q })).margin(EPS));
                    }
                }
            }
            return a;
        }

        private static boolean meet(Area a, Area b) {
            Area c = new Area(a);
            c.intersect(b);
            return !c.isEmpty();
        }

        boolean contains(Geom o) {
            Area c = o.core();
            c.subtract(hull());
            return c.isEmpty();
        }

        /**
         * The OGC spatial operator (Disjoint, Equals, DWithin, Intersects, Touches, Crosses,
         * Within, Contains, Overlaps) between this geometry and o; distance (degrees) is DWithin's.
         */
        boolean relate(String op, Geom o, double distance) {
            boolean intersects = meet(area(EPS), o.area(EPS));
            switch (op) {
                case "Intersects":
                case "BBOX":
                    return intersects;
                case "Disjoint":
                    return !intersects;
                case "DWithin":
                    return meet(area(EPS), o.area(EPS + distance));
                case "Contains":
                    return contains(o);
                case "Within":
                    return o.contains(this);
                case "Equals":
                    return contains(o) && o.contains(this);
                case "Touches":
                    return intersects && !meet(interior(), o.interior());
                case "Crosses":
                case "Overlaps":
                    boolean partly = meet(interior(), o.interior()) && !contains(o) && !o.contains(this);
                    return partly && (op.equals("Overlaps") ? kind == o.kind : kind != o.kind || kind == 1);
                default:
                    throw new IllegalArgumentException("unknown spatial operator " + op);
            }
        }
    }
}
