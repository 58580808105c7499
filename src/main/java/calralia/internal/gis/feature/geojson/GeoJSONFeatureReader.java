package calralia.internal.gis.feature.geojson;

import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import calralia.GeoCoordinate;
import calralia.gis.feature.GeographyFeatureImpl;

/**
 * Reads a GeoJSON FeatureCollection into GeographyFeatureImpl features. Each feature keeps its
 * id, its properties as String attributes, and its geometry the way WFSUtils' TGeo reader builds
 * it: a two-element Vector {points, segment flags}, where every part (point, line, ring) starts
 * with flag 0 (move to) and continues with flag 1 (line to). GeoJSON positions are
 * [longitude, latitude].
 */
public class GeoJSONFeatureReader {

    /**
     * Returns null when the stream cannot be read or is not GeoJSON. With closeStream the stream
     * is closed once read; WFSRequest hands over a connection stream it never closes itself.
     */
    public static List readFeatures(InputStream in, boolean closeStream, String charset) {
        try {
            InputStreamReader reader = new InputStreamReader(in, charset == null ? "UTF-8" : charset);
            JSONObject collection = new JSONObject(new JSONTokener(reader));
            List result = new ArrayList();
            JSONArray features = collection.optJSONArray("features");
            if (features != null) {
                for (int i = 0; i < features.length(); i++) {
                    result.add(readFeature(features.getJSONObject(i)));
                }
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            System.err.println("Invalid GeoJSON\n" + e.getMessage());
        } finally {
            if (closeStream) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private static GeographyFeatureImpl readFeature(JSONObject json) {
        GeographyFeatureImpl feature = new GeographyFeatureImpl();
        Object id = json.opt("id");
        if (id != null && id != JSONObject.NULL) {
            feature.setId(id.toString());
        }
        Vector points = new Vector();
        Vector segments = new Vector();
        JSONObject geometry = json.optJSONObject("geometry");
        JSONArray coordinates = geometry == null ? null : geometry.optJSONArray("coordinates");
        if (coordinates != null) {
            readGeometry(geometry.optString("type"), coordinates, points, segments);
        }
        Vector ps = new Vector();
        ps.add(points);
        ps.add(segments);
        feature.setPoints(ps);
        JSONObject properties = json.optJSONObject("properties");
        // As in the TGeo reader, attributes are set only when the feature has at least one.
        if (properties != null && properties.length() > 0) {
            HashMap attributes = new HashMap();
            Iterator keys = properties.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = properties.get(key);
                attributes.put(key, value == JSONObject.NULL ? null : value.toString());
            }
            feature.setAttributes(attributes);
        }
        return feature;
    }

    /**
     * Nesting depth of the coordinates by type: a position for Point, a list of positions for
     * MultiPoint and LineString, lists of those for MultiLineString and Polygon (rings), and one
     * more level for MultiPolygon. Other types leave the geometry empty.
     */
    private static void readGeometry(String type, JSONArray coordinates, Vector points, Vector segments) {
        if ("Point".equals(type)) {
            addPart(new JSONArray().put(coordinates), points, segments);
        } else if ("MultiPoint".equals(type)) {
            for (int i = 0; i < coordinates.length(); i++) {
                addPart(new JSONArray().put(coordinates.getJSONArray(i)), points, segments);
            }
        } else if ("LineString".equals(type)) {
            addPart(coordinates, points, segments);
        } else if ("MultiLineString".equals(type) || "Polygon".equals(type)) {
            for (int i = 0; i < coordinates.length(); i++) {
                addPart(coordinates.getJSONArray(i), points, segments);
            }
        } else if ("MultiPolygon".equals(type)) {
            for (int i = 0; i < coordinates.length(); i++) {
                readGeometry("Polygon", coordinates.getJSONArray(i), points, segments);
            }
        }
    }

    private static void addPart(JSONArray positions, Vector points, Vector segments) {
        for (int i = 0; i < positions.length(); i++) {
            JSONArray position = positions.getJSONArray(i);
            points.add(new GeoCoordinate(position.getDouble(0), position.getDouble(1)));
            segments.add(Integer.valueOf(i == 0 ? PathIterator.SEG_MOVETO : PathIterator.SEG_LINETO));
        }
    }
}
