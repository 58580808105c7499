/*
 * Builds the XML bodies of WFS 1.1.0 GetFeature requests as strings, and reads WFS capabilities
 * and feature data from remote services, GeoJSON streams or a layer/feature XML format. Each
 * public build method keeps a single StringBuffer and grows it from the innermost fragment
 * outward. Opening tags are prepended with insert(0, ...) and closing tags are appended, so the
 * helpers must run in the order: filter content, operator, filter, query, GetFeature. The
 * capability readers fetch the GetCapabilities document through XMLUtils and turn each feature
 * type into a WMSLayerInfo. The feature readers produce GeographyFeatureImpl objects.
 */
package calralia.gis.ogc;

import java.awt.geom.PathIterator;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import calralia.internal.gis.feature.geojson.GeoJSONFeatureReader;
import calralia.gis.feature.GeographyFeatureImpl;
import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.tiles.ComparisonOperateCondition;
import calralia.gis.tiles.SpatialOperateCondition;
import calralia.gis.utils.XMLUtils;

/**
 * Tool class containing methods for building the XML documents that are
 * used as query conditions of WFS <CODE>GetFeature</CODE> requests, and for
 * reading WFS capabilities and features.
 * @see calralia.gis.tiles.ComparisonOperateCondition
 * @see calralia.gis.tiles.SpatialOperateCondition
 */
public class WFSUtils {

    /**
     * Outermost request element, wrapped around the buffer last by wrapGetFeature; it fixes the
     * protocol version at 1.1.0 and asks the server for JSON output.
     */
    private static final String wfsGetFeatureStart = "<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" outputFormat=\"JSON\" xmlns:topp=\"http://www.openplans.org/topp\"  xmlns:wfs=\"http://www.opengis.net/wfs\"  xmlns:ogc=\"http://www.opengis.net/ogc\"  xmlns:gml=\"http://www.opengis.net/gml\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.opengis.net/wfs http://schemas.opengis.net/wfs/1.1.0/wfs.xsd\">";
    private static final String wfsGetFeatureEnd = "</wfs:GetFeature>";
    private static final String wfsQueryStart = "<wfs:Query typeName=";
    private static final String wfsQueryEnd = "</wfs:Query>";
    private static final String wfsPropertyNameStart = "<wfs:PropertyName>";
    private static final String wfsPropertyNameEnd = "</wfs:PropertyName>";
    private static final String ogcFilterStart = "<ogc:Filter>";
    private static final String ogcFilterEnd = "</ogc:Filter>";
    private static final String ogcFeatureIdStart = "<ogc:FeatureId>";
    private static final String ogcFeatureIdEnd = "</ogc:FeatureId>";
    private static final String ogcPropertyNameStart = "<ogc:PropertyName>";
    private static final String ogcPropertyNameEnd = "</ogc:PropertyName>";
    private static final String ogcLowerBoundaryStart = "<ogc:LowerBoundary>";
    private static final String ogcLowerBoundaryEnd = "</ogc:LowerBoundary>";
    private static final String ogcUpperBoundaryStart = "<ogc:UpperBoundary>";
    private static final String ogcUpperBoundaryEnd = "</ogc:UpperBoundary>";
    private static final String ogcLiteralStart = "<ogc:Literal>";
    private static final String ogcLiteralEnd = "</ogc:Literal>";
    private static final String propertyNameStart = "<PropertyName>";
    private static final String propertyNameEnd = "</PropertyName>";
    private static final String filterStart = "<Filter>";
    private static final String filterEnd = "</Filter>";
    private static final String disjointStart = "<Disjoint>";
    private static final String disjointEnd = "</Disjoint>";
    private static final String equalsStart = "<Equals>";
    private static final String equalsEnd = "</Equals>";
    private static final String dWithinStart = "<DWithin>";
    private static final String dWithinEnd = "</DWithin>";
    private static final String intersectsStart = "<Intersects>";
    private static final String intersectsEnd = "</Intersects>";
    private static final String touchesStart = "<Touches>";
    private static final String touchesEnd = "</Touches>";
    private static final String crossesStart = "<Crosses>";
    private static final String crossesEnd = "</Crosses>";
    private static final String withinStart = "<Within>";
    private static final String withinEnd = "</Within>";
    private static final String containsStart = "<Contains>";
    private static final String containsEnd = "</Contains>";
    private static final String overlapsStart = "<Overlaps>";
    private static final String overlapsEnd = "</Overlaps>";
    private static final String distanceStart = "<Distance>";
    private static final String distanceEnd = "</Distance>";
    private static final String unitsStart = "<units>";
    private static final String unitsEnd = "</units>";
    /**
     * Indexed by the spatial operator type 0 to 8, in the same order as spatialOperatorEndTags, so
     * the start and end tag at one index always match; both arrays must change together.
     */
    private static final String[] spatialOperatorStartTags = new String[]{"<Disjoint>", "<Equals>", "<DWithin>", "<Intersects>", "<Touches>", "<Crosses>", "<Within>", "<Contains>", "<Overlaps>"};
    private static final String[] spatialOperatorEndTags = new String[]{"</Disjoint>", "</Equals>", "</DWithin>", "</Intersects>", "</Touches>", "</Crosses>", "</Within>", "</Contains>", "</Overlaps>"};
    private static final String ogcBboxStart = "<ogc:BBOX>";
    private static final String ogcBboxEnd = "</ogc:BBOX>";
    private static final String ogcPropertyNameOpen = "<ogc:PropertyName>";
    private static final String ogcPropertyNameClose = "</ogc:PropertyName>";
    /**
     * The srsName is fixed in this constant, so box coordinates must already be in that reference
     * system; nothing here reprojects them.
     */
    private static final String gmlEnvelopeStart = "<gml:Envelope srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\">";
    private static final String gmlEnvelopeEnd = "</gml:Envelope>";
    private static final String gmlLowerCornerStart = "<gml:lowerCorner>";
    private static final String gmlLowerCornerEnd = "</gml:lowerCorner>";
    private static final String gmlUpperCornerStart = "<gml:upperCorner>";
    private static final String gmlUpperCornerEnd = "</gml:upperCorner>";
    private static final String gmlBoxStart = "<gml:Box srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\">";
    private static final String gmlBoxEnd = "</gml:Box>";
    private static final String gmlOuterBoundaryStart = "<gml:outerBoundaryIs>";
    private static final String gmlOuterBoundaryEnd = "</gml:outerBoundaryIs>";
    private static final String gmlLineStringStart = "<gml:LineString srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\">";
    private static final String gmlLineStringEnd = "</gml:LineString>";
    private static final String gmlPolygonStart = "<gml:Polygon>";
    private static final String gmlPolygonEnd = "</gml:Polygon>";
    private static final String gmlLinearRingStart = "<gml:LinearRing>";
    private static final String gmlLinearRingEnd = "</gml:LinearRing>";
    private static final String gmlPointStart = "<gml:Point srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\">";
    private static final String gmlPointEnd = "</gml:Point>";
    private static final String gmlCoordinatesStart = "<gml:coordinates>";
    private static final String gmlCoordinatesEnd = "</gml:coordinates>";
    private static final String propertyIsEqualToStart = "<ogc:PropertyIsEqualTo>";
    private static final String propertyIsEqualToEnd = "</ogc:PropertyIsEqualTo>";
    private static final String propertyIsNotEqualToStart = "<ogc:PropertyIsNotEqualTo>";
    private static final String propertyIsNotEqualToEnd = "</ogc:PropertyIsNotEqualTo>";
    private static final String propertyIsLessThanStart = "<ogc:PropertyIsLessThan>";
    private static final String propertyIsLessThanEnd = "</ogc:PropertyIsLessThan>";
    private static final String propertyIsGreaterThanStart = "<ogc:PropertyIsGreaterThan>";
    private static final String propertyIsGreaterThanEnd = "</ogc:PropertyIsGreaterThan>";
    /**
     * The like pattern uses * for any run of characters, # for one character and ! as escape, so
     * values passed to a like comparison must follow these symbols.
     */
    private static final String propertyIsLikeStart = "<ogc:PropertyIsLike wildCard=\"*\" singleChar=\"#\" escapeChar=\"!\">";
    private static final String propertyIsLikeEnd = "</ogc:PropertyIsLike>";
    private static final String propertyIsBetweenStart = "<ogc:PropertyIsBetween>";
    private static final String propertyIsBetweenEnd = "</ogc:PropertyIsBetween>";
    private static final String propertyIsLessThanOrEqualToStart = "<ogc:PropertyIsLessThanOrEqualTo>";
    private static final String propertyIsLessThanOrEqualToEnd = "</ogc:PropertyIsLessThanOrEqualTo>";
    private static final String propertyIsGreaterThanOrEqualToStart = "<ogc:PropertyIsGreaterThanOrEqualTo>";
    private static final String propertyIsGreaterThanOrEqualToEnd = "</ogc:PropertyIsGreaterThanOrEqualTo>";
    private static final String ogcLiteralOpen = "<ogc:Literal>";
    private static final String ogcLiteralClose = "</ogc:Literal>";

    /**
     * Geometry property name that every spatial and bbox filter tests against; a layer whose
     * geometry column has another name is not matched by these filters.
     */
    private static final String defaultGeometryName = "the_geom";

    /**
     * With an empty buffer no filter is added, so every feature of typeName is requested; e.g.
     * typeName "roads" with {"NAME"} gives GetFeature, then Query typeName="roads", then a single
     * wfs:PropertyName NAME.
     */
    public static String buildNormalQuery(String typeName, String[] resultPropertyNames) {
        StringBuffer sb = new StringBuffer();
        appendQuery(sb, resultPropertyNames, typeName);
        wrapGetFeature(sb);
        return sb.toString();
    }

    /**
     * Builds inside out: comparison content, then ogc:Filter, then Query, then GetFeature. E.g.
     * query type 3, operator 4, property STATE, value A&B gives ogc:Filter > PropertyIsEqualTo >
     * PropertyName STATE, Literal A&amp;B, placed after the result property names.
     */
    public static String buildComparisonOperation(String typeName, String[] resultPropertyNames, ComparisonOperateCondition condition) {
        StringBuffer sb = new StringBuffer();
        appendComparisonCondition(sb, condition);
        wrapFilter(sb, false);
        appendQuery(sb, resultPropertyNames, typeName);
        wrapGetFeature(sb);
        return sb.toString();
    }

    private static void appendComparisonCondition(StringBuffer sb, ComparisonOperateCondition condition) {
        // Only index 0 of the value, property and operator arrays is read, so each needs at least
        // one element for the type that uses it.
        int type = condition.getQueryType();
        int[] operateTypes = condition.getOperateOperators();
        String[] referenceValues = condition.getReferenceValues();
        String[] referenceProperties = condition.getReferenceProperties();
        // query type 0 selects by feature id, 3 compares a property against a value
        if (type == 0) {
            // The FeatureId element alone forms the filter; the operator array is not read for
            // this type.
            sb.insert(0, buildFeatureIdFilter(referenceValues[0]));
        } else if (3 == type) {
            // The literal must be the whole buffer at this point, because the operator tags
            // appended next wrap everything in it; any other query type leaves the buffer empty,
            // which yields an empty ogc:Filter.
            sb.insert(0, buildPropertyLiteral(referenceProperties[0], referenceValues[0]));
            appendOperatorTags(sb, operateTypes[0]);
        }
    }

    /**
     * Produces PropertyName followed by Literal, the pair that every binary comparison element
     * expects as children.
     */
    private static String buildPropertyLiteral(String referencePropertyName, String value) {
        StringBuffer sb = new StringBuffer();
        sb.append(ogcPropertyNameStart);
        sb.append(referencePropertyName);
        sb.append(ogcPropertyNameEnd);
        sb.append(ogcLiteralStart);
        sb.append(escapeXml(value));
        sb.append(ogcLiteralEnd);
        return sb.toString();
    }

    // Escapes XML special characters so that a value cannot alter the request document.
    private static String escapeXml(String text) {
        // A null value is returned unchanged rather than as an empty string.
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each special character is replaced by its entity, e.g. a<b & 'c' becomes a&lt;b
            // &amp; &apos;c&apos;.
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Maps operator 4 to equal, 2 to greater than, 3 to greater than or equal, and 5 to like; any
     * other value keeps head and tail empty, so the literal is left unwrapped.
     */
    private static void appendOperatorTags(StringBuffer sb, int operateType) {
        String head = "";
        String tail = "";
        if (4 == operateType) {
            head = propertyIsEqualToStart;
            tail = propertyIsEqualToEnd;
        } else if (2 == operateType) {
            head = propertyIsGreaterThanStart;
            tail = propertyIsGreaterThanEnd;
        } else if (3 == operateType) {
            head = propertyIsGreaterThanOrEqualToStart;
            tail = propertyIsGreaterThanOrEqualToEnd;
        } else if (5 == operateType) {
            head = propertyIsLikeStart;
            tail = propertyIsLikeEnd;
        }
        // Prepending at 0 and appending at the current length wraps the entire buffer, not just
        // its last fragment.
        sb.insert(0, head);
        sb.insert(sb.length(), tail);
    }

    private static String buildFeatureIdFilter(String fid) {
        // The id goes into a quoted attribute, so it is escaped to keep a quote inside the id from
        // ending the attribute.
        return "<ogc:FeatureId fid=\"" + escapeXml(fid) + "\"/>";
    }

    /**
     * conditionInfo must not be null, because its operator type is read directly here. The result
     * nests an unprefixed Filter, then the operator element, then PropertyName the_geom followed
     * by the GML geometry; e.g. operator 3 with a point gives Filter > Intersects > PropertyName,
     * gml:Point.
     */
    public static String buildSpatialOperation(String typeName, String[] resultPropertyNames, SpatialOperateCondition conditionInfo) {
        StringBuffer sb = new StringBuffer();
        appendSpatialPropertyName(sb, defaultGeometryName, true);
        appendSpatialCondition(sb, conditionInfo);
        int operatorType = conditionInfo.getOperatorType();
        appendSpatialOperator(operatorType, sb);
        wrapFilter(sb, true);
        appendQuery(sb, resultPropertyNames, typeName);
        wrapGetFeature(sb);
        return sb.toString();
    }

    /**
     * E.g. a bbox of 100,20 to 110,30 gives ogc:Filter > ogc:BBOX > ogc:PropertyName the_geom plus
     * a gml:Envelope with lowerCorner "100 20" and upperCorner "110 30", each value written as its
     * getter returns it.
     */
    public static String buildBBoxOperation(String typeName, String[] resultPropertyNames, GridBbox bbox) {
        StringBuffer sb = new StringBuffer();
        appendBboxEnvelope(sb, bbox);
        wrapBboxFilter(sb);
        wrapFilter(sb, false);
        appendQuery(sb, resultPropertyNames, typeName);
        wrapGetFeature(sb);
        return sb.toString();
    }

    /**
     * Writes longitude,latitude pairs separated by single spaces with none after the last, e.g.
     * two corners give "lon1,lat1 lon2,lat2"; an empty array writes empty coordinates.
     */
    private static String buildBoxGeometry(GeoCoordinate[] coordinates) {
        StringBuffer sb = new StringBuffer();
        sb.append(gmlBoxStart);
        sb.append(gmlCoordinatesStart);
        int last = coordinates.length - 1;
        for (int i = 0; i < coordinates.length; i++) {
            sb.append(coordinates[i].getLongitude()).append(",").append(coordinates[i].getLatitude());
            if (i < last) {
                sb.append(" ");
            }
        }
        sb.append(gmlCoordinatesEnd);
        sb.append(gmlBoxEnd);
        return sb.toString();
    }

    private static void wrapBboxFilter(StringBuffer sb) {
        // Applied after appendBboxEnvelope, so the BBOX element encloses both the property name
        // and the envelope.
        sb.insert(0, ogcBboxStart);
        sb.insert(sb.length(), ogcBboxEnd);
    }

    private static void appendBboxEnvelope(StringBuffer sb, GridBbox bbox) {
        sb.append(ogcPropertyNameOpen);
        sb.append(defaultGeometryName);
        sb.append(ogcPropertyNameClose);
        sb.append(gmlEnvelopeStart);
        sb.append(gmlLowerCornerStart);
        // Envelope corners separate x and y with a space, unlike gml:coordinates, which joins them
        // with a comma.
        sb.append(bbox.getMinx()).append(" ").append(bbox.getMiny());
        sb.append(gmlLowerCornerEnd);
        sb.append(gmlUpperCornerStart);
        sb.append(bbox.getMaxx()).append(" ").append(bbox.getMaxy());
        sb.append(gmlUpperCornerEnd);
        sb.append(gmlEnvelopeEnd);
    }

    /**
     * Every pair is followed by a space, the last one included, so one coordinate gives "lon,lat
     * "; all given coordinates go into the one Point element.
     */
    private static String buildPointGeometry(GeoCoordinate[] coordinates) {
        StringBuffer sb = new StringBuffer();
        sb.append(gmlPointStart);
        sb.append(gmlCoordinatesStart);
        for (int i = 0; i < coordinates.length; i++) {
            sb.append(coordinates[i].getLongitude()).append(",").append(coordinates[i].getLatitude()).append(" ");
        }
        sb.append(gmlCoordinatesEnd);
        sb.append(gmlPointEnd);
        return sb.toString();
    }

    /**
     * The outer boundary is written as a LineString inside outerBoundaryIs, and no closing point
     * is added, so the ring holds exactly the given coordinates in order.
     */
    private static String buildPolygonGeometry(GeoCoordinate[] coordinates) {
        StringBuffer sb = new StringBuffer();
        sb.append(gmlPolygonStart);
        sb.append(gmlOuterBoundaryStart);
        sb.append(gmlLineStringStart);
        sb.append(gmlCoordinatesStart);
        for (int i = 0; i < coordinates.length; i++) {
            sb.append(coordinates[i].getLongitude()).append(",").append(coordinates[i].getLatitude()).append(" ");
        }
        sb.append(gmlCoordinatesEnd);
        sb.append(gmlLineStringEnd);
        sb.append(gmlOuterBoundaryEnd);
        sb.append(gmlPolygonEnd);
        return sb.toString();
    }

    private static String buildLineStringGeometry(GeoCoordinate[] coordinates) {
        StringBuffer sb = new StringBuffer();
        sb.append(gmlLineStringStart);
        sb.append(gmlCoordinatesStart);
        // Same pair format as the point builder, with a trailing space after each pair.
        for (int i = 0; i < coordinates.length; i++) {
            sb.append(coordinates[i].getLongitude()).append(",").append(coordinates[i].getLatitude()).append(" ");
        }
        sb.append(gmlCoordinatesEnd);
        sb.append(gmlLineStringEnd);
        return sb.toString();
    }

    private static void appendSpatialCondition(StringBuffer sb, SpatialOperateCondition conditionInfo) {
        // A null condition, or a GML type other than 0, 2 or 3, appends nothing, leaving only the
        // property name inside the operator.
        if (conditionInfo != null) {
            int type = conditionInfo.getGMLType();
            GeoCoordinate[] coordinates = conditionInfo.getCoordinates();
            // GML type 0 is a point, 2 a line string, 3 a box
            if (type == 0) {
                sb.append(buildPointGeometry(coordinates));
            } else if (2 == type) {
                sb.append(buildLineStringGeometry(coordinates));
            } else if (3 == type) {
                sb.append(buildBoxGeometry(coordinates));
            }
        }
    }

    /**
     * E.g. unit "cm" and distance 0 give Distance > units cm, then 0.0, since a double is appended
     * in its Java text form.
     */
    private static String buildDistanceFilter(String unit, double distance) {
        StringBuffer sb = new StringBuffer();
        sb.append(distanceStart);
        sb.append(unitsStart).append(unit);
        sb.append(unitsEnd);
        sb.append(distance);
        sb.append(distanceEnd);
        return sb.toString();
    }

    private static void appendSpatialOperator(int operatorType, StringBuffer sb) {
        // An out of range operator adds no operator element, so the property name and geometry sit
        // directly inside Filter.
        if (isValidSpatialOperator(operatorType)) {
            sb.insert(0, spatialOperatorStartTags[operatorType]);
            // operator 2 is DWithin, which needs a distance
            if (2 == operatorType) {
                // DWithin is the only operator that takes a distance; it is appended after the
                // geometry and before the closing tag, always as 0 in cm.
                sb.insert(sb.length(), buildDistanceFilter("cm", 0));
            }
            sb.insert(sb.length(), spatialOperatorEndTags[operatorType]);
        }
    }

    private static boolean isValidSpatialOperator(int operatorType) {
        // Accepts 0 to 8 inclusive, matching the nine entries in each tag array, so the array
        // lookups cannot go out of bounds.
        if (operatorType < 0 || operatorType > 8) {
            return false;
        } else {
            return true;
        }
    }

    private static void wrapFilter(StringBuffer sb, boolean spatial) {
        // Spatial requests use the unprefixed Filter element; comparison and bbox requests use
        // ogc:Filter.
        if (spatial) {
            sb.insert(0, filterStart);
            sb.insert(sb.length(), filterEnd);
        } else {
            sb.insert(0, ogcFilterStart);
            sb.insert(sb.length(), ogcFilterEnd);
        }
    }

    /**
     * resultPropertyNames must not be null; an empty array adds no property name elements.
     */
    private static void appendQuery(StringBuffer contents, String[] resultPropertyNames, String typeName) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < resultPropertyNames.length; i++) {
            appendQueryPropertyName(sb, resultPropertyNames[i]);
        }
        // Property names are inserted at the front first, then the Query start tag is inserted
        // before them, so the final order is start tag, names, existing filter, end tag.
        contents.insert(0, sb);
        // typeName is placed between double quotes to form the typeName attribute.
        contents.insert(0, wfsQueryStart + "\"" + typeName + "\">");
        contents.insert(contents.length(), wfsQueryEnd);
    }

    private static void appendQueryPropertyName(StringBuffer sb, String propertyName) {
        sb.append(wfsPropertyNameStart);
        sb.append(propertyName);
        sb.append(wfsPropertyNameEnd);
    }

    private static void appendSpatialPropertyName(StringBuffer sb, String propertyName, boolean spatial) {
        // The spatial flag selects the unprefixed PropertyName used inside spatial operators;
        // otherwise the wfs:PropertyName form used in the query is written.
        if (spatial) {
            sb.append(propertyNameStart);
            sb.append(propertyName);
            sb.append(propertyNameEnd);
        } else {
            sb.append(wfsPropertyNameStart);
            sb.append(propertyName);
            sb.append(wfsPropertyNameEnd);
        }
    }

    private static void wrapGetFeature(StringBuffer sb) {
        // Must run last, because it encloses whatever the buffer holds at that moment.
        sb.insert(0, wfsGetFeatureStart);
        sb.insert(sb.length(), wfsGetFeatureEnd);
    }

    private static void appendQueryStart(StringBuffer contents, String layerName) {
        // Leaves the start tag open: no closing angle bracket is written after the quoted layer
        // name.
        contents.append(wfsQueryStart).append("\"");
        contents.append(layerName).append("\"");
    }

    private static void appendQueryEnd(StringBuffer contents) {
        contents.append(wfsQueryEnd);
    }

    /**
     * Obtains all the layers supported by the WFS service that the <CODE>urlString</CODE> indicates.
     * All the layers are returned as a list of <CODE>WMSLayerInfo</CODE>. the specified character set of xml is default to <CODE>utf-8</CODE>.
     * @param executorType currently unused
     * @param urlString which is the url of the WFS service
     * @return gets all the layers supported by the WFS service that the <CODE>urlString</CODE> indicates
     */
    public static List getWFSLayers(int executorType, String urlString) {
        return getWFSLayers(executorType, urlString, "UTF-8");
    }

    /**
     * Obtains all the layers supported by the WFS service that the <CODE>urlString</CODE> indicates.
     * All the layers are returned as a list of <CODE>WMSLayerInfo</CODE>.
     * @param executorType currently unused
     * @param urlString which is the url of the WFS service
     * @param charset specified character set of xml
     * @return gets all the layers supported by the WFS service that the <CODE>urlString</CODE> indicates
     */
    public static List getWFSLayers(int executorType, String urlString, String charset) {
        List result = null;
        if (urlString != null) {
            try {
                // The GetCapabilities parameters are appended with a leading question mark, so
                // urlString must be the bare service address without its own query string.
                URL url = new URL(urlString + "?VERSION=1.1.0&service=WFS&request=GetCapabilities");
                String contents = XMLUtils.getRequestResult(url, charset);

                Document doc = XMLUtils.createDocument(contents, charset);
                // Capability documents may name the root with or without the wfs prefix, so the
                // prefixed name is tried first and the plain name second.
                Node root = XMLUtils.getChild(doc, "wfs:WFS_Capabilities");
                if (root == null) {
                    root = XMLUtils.getChild(doc, "WFS_Capabilities");
                }
                Node featureTypeList = XMLUtils.getChild(root, "FeatureTypeList");
                List layers = XMLUtils.getChildren(featureTypeList, "FeatureType");
                if (layers != null) {
                    result = new ArrayList();
                    int length = layers.size();
                    for (int i = 0; i < length; i++) {
                        Node layer = (Node) layers.get(i);
                        String layerName = XMLUtils.getSonValue(layer, "Name");
                        String srs = XMLUtils.getSonValue(layer, "DefaultSRS");
                        // DefaultSRS is read first, and the older SRS child is used only when it
                        // is absent.
                        if (srs == null) {
                            srs = XMLUtils.getSonValue(layer, "SRS");
                        }
                        WMSLayerInfo layerInfo = new WMSLayerInfo();
                        layerInfo.setLayerName(layerName);
                        layerInfo.setSrs(srs);
                        Node bbox = XMLUtils.getChild(layer, "LatLongBoundingBox");
                        // Without the LatLongBoundingBox element the layer must carry
                        // ows:WGS84BoundingBox, whose corners are parsed from text instead of
                        // attributes.
                        if (bbox == null) {
                            bbox = XMLUtils.getChild(layer, "ows:WGS84BoundingBox");
                            String lowerCorner = XMLUtils.getSonValue(bbox, "ows:LowerCorner");
                            // Each corner holds x then y separated by spaces, e.g. "-180 -90"
                            // gives minx -180 and miny -90.
                            String[] values = splitTokens(lowerCorner);
                            GridBbox latlonBoundingBox = new GridBbox();
                            latlonBoundingBox.setMinx(Double.parseDouble(values[0]));
                            latlonBoundingBox.setMiny(Double.parseDouble(values[1]));
                            String upperCorner = XMLUtils.getSonValue(bbox, "ows:UpperCorner");
                            values = splitTokens(upperCorner);
                            latlonBoundingBox.setMaxx(Double.parseDouble(values[0]));
                            latlonBoundingBox.setMaxy(Double.parseDouble(values[1]));
                            layerInfo.setLatlonBox(latlonBoundingBox);
                        } else {
                            GridBbox latlonBoundingBox = new GridBbox();
                            // The LatLongBoundingBox form carries its four bounds as the
                            // attributes minx, miny, maxx and maxy.
                            latlonBoundingBox.setMinx(Double.parseDouble(XMLUtils.getPropertyValue(bbox, "minx")));
                            latlonBoundingBox.setMiny(Double.parseDouble(XMLUtils.getPropertyValue(bbox, "miny")));
                            latlonBoundingBox.setMaxx(Double.parseDouble(XMLUtils.getPropertyValue(bbox, "maxx")));
                            latlonBoundingBox.setMaxy(Double.parseDouble(XMLUtils.getPropertyValue(bbox, "maxy")));
                            layerInfo.setLatlonBox(latlonBoundingBox);
                        }
                        result.add(layerInfo);
                    }
                    return result;
                } else {
                    // No FeatureType children gives null rather than an empty list.
                    return null;
                }
            } catch (Exception e) {
                // After an exception the method falls through to return result, which is null if
                // the failure came before the list was created, or the layers read so far if it
                // failed inside the loop.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Makes to fetch the WFS service of the <CODE>urlString</CODE> indicates, then returns the abilities supported by the service in the form of <CODE>String</CODE>.
     * @param executorType currently unused
     * @param urlString which is the url of the WFS service
     * @return abilities supported by the service in the form of <CODE>String</CODE>
     */
    public static String getWFSAbilities(int executorType, String urlString) {
        return getWFSAbilities(executorType, urlString, "UTF-8");
    }

    /**
     * Makes to fetch the WFS service of the <CODE>urlString</CODE> indicates, then returns the abilities supported by the service in the form of <CODE>String</CODE>.
     * @param executorType currently unused
     * @param urlString which is the url of the WFS service
     * @param resultCharset specified character set of xml
     * @return abilities supported by the service in the form of <CODE>String</CODE>
     */
    public static String getWFSAbilities(int executorType, String urlString, String resultCharset) {
        // Returns the raw capability text without parsing it; a null url or any exception during
        // the request gives null.
        String contents = null;
        if (urlString != null) {
            try {
                URL url = new URL(urlString + "?VERSION=1.1.0&service=WFS&request=GetCapabilities");
                contents = XMLUtils.getRequestResult(url, resultCharset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return contents;
    }

    private static String[] splitTokens(String source) {
        // Runs of spaces count as one separator and produce no empty tokens, e.g. "  1.5  2.5 "
        // gives exactly two tokens.
        StringTokenizer st = new StringTokenizer(source, " ");
        String[] result = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            result[i] = st.nextToken();
            i++;
        }
        return result;
    }

    /**
     * A null or empty feature list returns null rather than an empty array. The array's runtime
     * type is GeographyFeatureImpl[], so every element must be one.
     */
    public static GeographyFeature[] getFeaturesByGeoJSON(InputStream jsonIs, String charset) {
        List features = GeoJSONFeatureReader.readFeatures(jsonIs, true, charset);
        GeographyFeature[] resultFeatures = null;
        if (features != null) {
            int size = features.size();
            if (size > 0) {
                // A features list that is null or empty skips this branch, and the method returns
                // the initial null.
                resultFeatures = new GeographyFeatureImpl[size];
                for (int i = 0; i < size; i++) {
                    resultFeatures[i] = (GeographyFeatureImpl) features.get(i);
                }
                return resultFeatures;
            }
        }
        return resultFeatures;
    }

    public static List getFeaturesFromTGeoXML(String xml, String charset) {
        // Expects a root layer element holding feature elements; each feature has an attribute
        // child with a elements and a shape child with lines elements, each holding l elements of
        // coordinate text.
        List result = new ArrayList();
        Document doc = XMLUtils.createDocument(xml, charset);
        Node root = XMLUtils.getChild(doc, "layer");
        List features = XMLUtils.getChildren(root, "feature");
        int size = features.size();
        for (int i = 0; i < size; i++) {
            Node featureNode = (Node) features.get(i);
            Node attributeRoot = XMLUtils.getChild(featureNode, "attribute");
            List attributeList = XMLUtils.getChildren(attributeRoot, "a");
            HashMap attributes = new HashMap();
            for (int ai = 0; ai < attributeList.size(); ai++) {
                Node aNode = (Node) attributeList.get(ai);
                // Attributes n and v become the key and value; a repeated key keeps the last value
                // read.
                String key = XMLUtils.getPropertyValue(aNode, "n");
                String value = XMLUtils.getPropertyValue(aNode, "v");
                attributes.put(key, value);
            }
            Node shape = XMLUtils.getChild(featureNode, "shape");
            List surfaces = XMLUtils.getChildren(shape, "lines");
            //geometry describe
            Vector points = new Vector();
            // Holds one path segment code per point, at the same index as that point, so points
            // and segments always have equal length.
            Vector segments = new Vector();

            int sc = surfaces.size();
            for (int j = 0; j < sc; j++) {
                Node surface = (Node) surfaces.get(j);
                List lines = XMLUtils.getChildren(surface, "l");
                int lc = lines.size();
                for (int lineIndex = 0; lineIndex < lc; lineIndex++) {
                    Node lineNode = (Node) lines.get(lineIndex);
                    String cline = XMLUtils.getNodeValue(lineNode);
                    List line = new Vector();
                    // Coordinates must be separated by exactly one space, since split(" ") keeps
                    // empty tokens, which would then fail to parse.
                    String[] coStrings = cline.split(" ");
                    for (int coindex = 0; coindex < coStrings.length; coindex++) {
                        // The first point of each l element starts a new subpath and the rest
                        // continue it, e.g. "1,2 3,4 5,6" gives MOVETO, LINETO, LINETO.
                        if (coindex == 0) {
                            segments.add(new Integer(PathIterator.SEG_MOVETO));
                        } else {
                            segments.add(new Integer(PathIterator.SEG_LINETO));
                        }
                        String cs = coStrings[coindex];
                        String[] co = cs.split(",");
                        // Each pair is split on the comma, and the second number is passed to the
                        // constructor first, ahead of the first number.
                        GeoCoordinate geo = new GeoCoordinate(Double.parseDouble(co[1]), Double.parseDouble(co[0]));
                        line.add(geo);
                    }
                    // The points of every line of every surface are flattened into one list; only
                    // the MOVETO codes mark where each line starts.
                    points.addAll(line);
                }
            }
            GeographyFeatureImpl feature = new GeographyFeatureImpl();
            Vector ps = new Vector();
            // The feature's points vector holds the point list at index 0 and the matching segment
            // codes at index 1.
            ps.add(points);
            ps.add(segments);
            feature.setPoints(ps);
            // A feature with no a elements is left without an attributes map.
            if (attributes.size() > 0) {
                feature.setAttributes(attributes);
            }
            result.add(feature);
        }
        return result;
    }
}
