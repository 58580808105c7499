/*
 * Builds OGC Web Map Service request strings and reads GetCapabilities responses into WMSLayerInfo
 * lists. The public getURL overloads chain the private *Param helpers in a fixed order into a
 * query string that starts with "request=" and has no leading "?" or "&". getWMSAbilities is the
 * entry point for capabilities: it appends "request=GetCapabilities" to the server string and, by
 * server type, hands the URL to one of three parsers for different document layouts. getLayerInfo
 * sits on top of getWMSAbilities and picks a single layer by name. No state is shared between
 * calls apart from one constant tag name.
 */
package calralia.gis.ogc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import calralia.gis.GisManager;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.tile.TileManager;
import calralia.gis.utils.XMLUtils;

public class WMSUtils{
    
    /**
     * Name of the synthetic root element that getFeatureInfo wraps around the raw server response,
     * so the parser sees a single root.
     */
    private static final String featureInfoTag = "featureinfo";
    
    private static Node getCapabilityNode(Node capabilitiesRoot) {
        return getChildNode(capabilitiesRoot, "Capability");
    }
    
    /**
     * Root element used by the older capabilities layout that getGeoWMSAbilities and
     * parseNestedLayers expect; a null document yields null rather than a lookup on nothing.
     */
    private static Node getWmtCapabilities(Document doc) {
        if (doc == null) {
            return null;
        }
        return getChildNode(doc, "WMT_MS_Capabilities");
    }
    
    /**
     * Root element used by the layout that parseWmsLayers reads, which has CRS and
     * EX_GeographicBoundingBox children.
     */
    private static Node getWmsCapabilities(Document doc) {
        if (doc == null) {
            return null;
        }
        return getChildNode(doc, "WMS_Capabilities");
    }
    
    private static List getChildNodes(Node parent, String name) {
        return XMLUtils.getChildren(parent, name);
    }
    
    private static Node getChildNode(Node parent, String sonTag) {
        return XMLUtils.getChild(parent, sonTag);
    }
    
    /**
     * Returns the first matching child. Null comes back only when the list lookup itself returns
     * null, so this depends on that lookup's convention for "no match".
     */
    private static Node getFirstChildNode(Node parent, String sonTag) {
        List result = getChildNodes(parent, sonTag);
        if (result != null) {
            return (Node) result.get(0);
        }
        return null;
    }
    
    /**
     * Reads the value of the first child node of the first matching element, which is the text
     * when the element holds plain text.
     */
    private static String getChildNodeValue(Node parent, String sonTag) {
        Node p = getFirstChildNode(parent, sonTag);
        if (p != null) {
            return p.getFirstChild().getNodeValue();
        }
        return null;
    }
    
    private static String getChildText(Node parent, String sonTag) {
        return XMLUtils.getSonValue(parent, sonTag);
    }
    
    private static String getPropertyValue(Node node, String property) {
        return XMLUtils.getPropertyValue(node, property);
    }
    
    /**
     * Answers true whenever the child lookup returns any list at all, so the result follows
     * XMLUtils.getChildren's choice between null and an empty list.
     */
    private static boolean hasChild(Node parent, String tag) {
        List result = getChildNodes(parent, tag);
        if (result == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /*
     * more request parameters constructor type
     */
    private static final String buildRequestParams(String requestType,
            String version,
            String srs,
            String[] layers,
            String format,
            double bbox[]) {
        // Same parameter order as the long getURL, but with a double[] box and without styles,
        // width, height and transparent.
        StringBuffer result = new StringBuffer();
        result.append(requestParam(requestType));
        result.append(versionParam(version));
        result.append(formatParam(format));
        result.append(layersParam(layers));
        result.append(srsParam(srs));
        
        result.append(bboxArrayParam(bbox));
        return result.toString();
    }
    
    /**
     * Every parameter except the first starts with "&", so the helpers can be concatenated
     * directly after requestParam.
     */
    private static final StringBuffer paramHead(String parameterName) {
        StringBuffer result = new StringBuffer();
        result.append("&").append(parameterName).append("=");
        return result;
    }
    
    /**
     * Has no leading "&" because it is always appended first. The caller supplies the "?" or "&"
     * that joins it to the server address.
     */
    private static final String requestParam(String requestType) {
        StringBuffer result = new StringBuffer();
        result.append("request").append("=");
        result.append(requestType);
        return result.toString();
    }
    
    private static final String versionParam(String version) {
        StringBuffer result = paramHead("version");
        result.append(version);
        return result.toString();
    }
    
    /**
     * Null layers still emits an empty "&layers=". For {"a","b"} the loop adds a comma only before
     * the last index, giving "&layers=a,b".
     */
    private static final String layersParam(String layers[]) {
        StringBuffer result = paramHead("layers");
        if (layers != null) {
            int lastIndex = layers.length - 1;
            for (int i = 0; i < layers.length; i++) {
                result.append(layers[i]);
                if (i < lastIndex) {
                    result.append(",");
                }
            }
        }
        return result.toString();
    }
    
    /**
     * Null entries keep their slot as an empty value, so {"s", null} becomes "&styles=s,". This
     * keeps positions aligned with the layer list. The array itself must be non-null, which is why
     * getURL checks it first.
     */
    private static final String stylesParam(String styles[]) {
        StringBuffer result = paramHead("styles");
        int lastIndex = styles.length - 1;
        for (int i = 0; i < styles.length; i++) {
            if (styles[i] != null) {
                result.append(styles[i]);
            }
            if (i < lastIndex) {
                result.append(",");
            }
        }
        return result.toString();
    }
    
    /**
     * Prefixes "image/", so callers pass a bare subtype: "png" gives "image/png", while
     * "image/png" would become "image/image/png".
     */
    private static final String formatParam(String format) {
        StringBuffer result = paramHead("format");
        result.append("image/").append(format);
        return result.toString();
    }
    
    private static final String widthParam(int width) {
        StringBuffer result = paramHead("width");
        result.append(width);
        return result.toString();
    }
    
    private static final String heightParam(int height) {
        StringBuffer result = paramHead("height");
        result.append(height);
        return result.toString();
    }
    
    /**
     * Any code other than the three listed ones, null included, is replaced with EPSG:4326. For
     * example, "EPSG:3857" is sent as "EPSG:4326".
     */
    private static final String srsParam(String srs) {
        StringBuffer result = paramHead("srs");
        if (!"EPSG:4326".equals(srs) && !"EPSG:900913".equals(srs) && !"EPSG:4230".equals(srs)) {
            srs = "EPSG:4326";
        }
        result.append(srs);
        return result.toString();
    }
    
    private static final String transparentParam(boolean transparent) {
        StringBuffer result = paramHead("transparent");
        if (transparent) {
            result.append("true");
        } else {
            result.append("false");
        }
        return result.toString();
    }
    
    /**
     * A null box falls back to the whole-world extent in minx,miny,maxx,maxy order.
     */
    private static final String bboxParam(GridBbox bbox) {
        StringBuffer result = paramHead("bbox");
        if (bbox != null) {
            result.append(bbox.getMinx()).append(",").append(bbox.getMiny()).append(",");
            result.append(bbox.getMaxx()).append(",").append(bbox.getMaxy());
        } else {
            result.append("-180,-90,180,90");
        }
        return result.toString();
    }
    
    /**
     * Accepts only an array of exactly four values in minx,miny,maxx,maxy order; any other length
     * or null gets the world extent. Values go through Java's double formatting, so -180 is
     * written as "-180.0".
     */
    private static final String bboxArrayParam(double[] bbox) {
        StringBuffer result = paramHead("bbox");
        if (bbox != null && bbox.length == 4) {
            for (int i = 0; i < 4; i++) {
                result.append(bbox[i]);
                if (i < 3) {
                    result.append(",");
                }
            }
            return result.toString();
        }
        result.append("-180,-90,180,90");
        return result.toString();
    }
    
    /**
     * Shortcut for map tiles: no styles, and the tile dimensions from TileManager as the image
     * size.
     */
    public final static String getURL(String requestType,
            String version,
            String srs,
            String[] layers,
            String format,
            GridBbox bbox) {
        return getURL(requestType, version, srs, layers, null, format, bbox, TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
    }
    
    /**
     * Example: "GetMap", "1.1.1", "EPSG:3857", {"a","b"}, null, "png", null, 256, 256 gives
     * "request=GetMap&version=1.1.1&format=image/png&layers=a,b&styles=&srs=EPSG:4326&bbox=-180,-90,180,90&width=256&height=256&transparent=true".
     */
    public final static String getURL(String requestType,
            String version,
            String srs,
            String layers[],
            String[] styles,
            String format,
            GridBbox bbox,
            int width,
            int height) {
        StringBuffer result = new StringBuffer();
        result.append(requestParam(requestType));
        result.append(versionParam(version));
        result.append(formatParam(format));
        result.append(layersParam(layers));
        // The styles parameter is always written, even when empty, and transparency is always
        // requested as true.
        if (styles != null) {
            result.append(stylesParam(styles));
        } else {
            result.append("&styles=");
        }
        result.append(srsParam(srs));
        result.append(bboxParam(bbox));
        result.append(widthParam(width));
        result.append(heightParam(height));
        result.append(transparentParam(true));
        return result.toString();
    }
    
    /**
     * Fetches a feature-info response from the given URL, wraps its lines in a featureinfo root
     * and parses that as XML. It then walks featureinfo/html/body/table/tr, noting for each table
     * whether a row with th cells appears. Failures are printed and swallowed.
     */
    public static List getFeatureInfo(String urlString) {
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            // The declaration has to come before the wrapper element, because XML allows a
            // declaration only at the very start of a document.
            sb.append("<?xml   version=\"1.0\"  encoding=\"UTF-8\"?>");
            sb.append("<").append(featureInfoTag).append(">");
            String line;
            
            // Each line is re-joined with "\n". The finally block closes the reader even when
            // reading fails partway.
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            } finally {
                reader.close();
            }
            sb.append("</").append(featureInfoTag).append(">");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes());
            Document doc = db.parse(bis);
            bis.close();
            // The wrapper is the only root, so the html element is looked up beneath it rather
            // than on the document.
            Node featureinfo = getChildNode(doc, featureInfoTag);
            Node html = getChildNode(featureinfo, "html");
            Node body = getChildNode(html, "body");
            List tables = getChildNodes(body, "table");
            int length = tables.size();
            for (int i = 0; i < length; i++) {
                Node table = (Node) tables.get(i);
                List trs = getChildNodes(table, "tr");
                int trsNum = trs.size();
                boolean findTh = false;
                // findTh latches to true once any row in the current table has a th child; it is
                // reset for each table.
                for (int t = 0; t < trsNum; t++) {
                    Node tr = (Node) trs.get(t);
                    if (!findTh) {
                        if (hasChild(tr, "th")) {
                            findTh = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads the capabilities layout with a WMS_Capabilities root. It takes only the direct Layer
     * children of the first Layer under Capability, one level deep, and gives each its name, CRS
     * codes, geographic box and first style name. Any exception is printed, and whatever list was
     * built up to that point is returned: null, partial or complete.
     */
    private static List parseWmsLayers(String urlString, String charset) {
        List result = null;
        if (urlString != null) {
            try {
                URL url = new URL(urlString);
                String contents = XMLUtils.getRequestResult(url, charset);
                Document doc = XMLUtils.createDocument(contents, charset);
                Node root = getWmsCapabilities(doc);
                Node capabilities = getCapabilityNode(root);
                Node abstractLayer = getChildNode(capabilities, "Layer");
                // A null result from this lookup makes the method return null immediately. Any
                // other result, even an empty list, produces a list.
                List layers = getChildNodes(abstractLayer, "Layer");
                if (layers != null) {
                    result = new ArrayList();
                    int length = layers.size();
                    for (int i = 0; i < length; i++) {
                        Node layer = (Node) layers.get(i);
                        String layerName = getChildText(layer, "Name");
                        List crsNodes = getChildNodes(layer, "CRS");
                        // A layer that declares no CRS or geographic box of its own inherits its
                        // parent's.
                        if (crsNodes.isEmpty()) {
                            crsNodes = getChildNodes(abstractLayer, "CRS");
                        }
                        int crsCount = crsNodes.size();
                        String[] crses = new String[crsCount];
                        // Each of the four bounds is read as element text, not as an attribute. A
                        // bound that is missing, so that its value is null, makes parseDouble
                        // throw and ends the loop through the catch below.
                        Node exGeographicBoundingBox = XMLUtils.getChild(layer, "EX_GeographicBoundingBox");
                        if (exGeographicBoundingBox == null) {
                            exGeographicBoundingBox = XMLUtils.getChild(abstractLayer, "EX_GeographicBoundingBox");
                        }
                        String minLongitude = getChildText(exGeographicBoundingBox, "westBoundLongitude");
                        String maxLongitude = getChildText(exGeographicBoundingBox, "eastBoundLongitude");
                        String minLatitude = getChildText(exGeographicBoundingBox, "southBoundLatitude");
                        String maxLatitude = getChildText(exGeographicBoundingBox, "northBoundLatitude");
                        // Fills the array that was sized from the possibly inherited CRS list, so
                        // every slot is set.
                        for (int bc = 0; bc < crsCount; bc++) {
                            crses[bc] = XMLUtils.getNodeValue((Node) crsNodes.get(bc));
                        }
                        Node style = getChildNode(layer, "Style");
                        String styleName = getChildText(style, "Name");
                        WMSLayerInfo layerInfo = new WMSLayerInfo();
                        layerInfo.setLayerName(layerName);
                        layerInfo.setSrsArray(crses);
                        layerInfo.setStyleName(styleName);
                        // Arguments go in west, south, east, north order, so longitudes fill the x
                        // positions and latitudes the y positions.
                        layerInfo.setBoundingBox(new GridBbox(Double.parseDouble(minLongitude), Double.parseDouble(minLatitude), Double.parseDouble(maxLongitude), Double.parseDouble(maxLatitude)));
                        result.add(layerInfo);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Reads a deeper layout with a WMT_MS_Capabilities root, where the named layers sit four Layer
     * levels below Capability. The SRS codes are read once from the second level, and that same
     * array is given to every layer. Each layer also gets its name and LatLonBoundingBox.
     * Exceptions are printed, and the partial result is returned.
     */
    private static List parseNestedLayers(String urlString, String charset) {
        List result = null;
        if (urlString != null) {
            try {
                URL url = new URL(urlString);
                String contents = XMLUtils.getRequestResult(url, charset);
                Document doc = XMLUtils.createDocument(contents, charset);
                Node root = getWmtCapabilities(doc);
                Node capabilities = getCapabilityNode(root);
                Node topLayer = getChildNode(capabilities, "Layer");
                // This second-level Layer supplies the SRS list. If that list is null, no layers
                // are read and the result stays null.
                Node secondLayer = getChildNode(topLayer, "Layer");
                List srsList = getChildNodes(secondLayer, "SRS");
                String srs[] = null;
                if (srsList != null) {
                    
                    int size = srsList.size();
                    srs = new String[size];
                    Iterator iterator = srsList.iterator();
                    int index = 0;
                    Node srsNode;
                    
                    while (iterator.hasNext()) {
                        srsNode = (Node) iterator.next();
                        srs[index++] = XMLUtils.getNodeValue(srsNode);
                    }
                    
                    // Takes the first Layer under the second level, then its Layer children. Each
                    // of those groups holds the named layers.
                    Node thirdLayer = getChildNode(secondLayer, "Layer");
                    List fourthLayers = getChildNodes(thirdLayer, "Layer");
                    // Returning here discards nothing yet, but the later check at the fifth level
                    // returns null even after earlier groups have filled the result list.
                    if (fourthLayers == null) {
                        return null;
                    }
                    result = new ArrayList();
                    Iterator fourthIterator = fourthLayers.iterator();
                    Node fourthLayer;
                    
                    while (fourthIterator.hasNext()) {
                        
                        fourthLayer = (Node) fourthIterator.next();
                        List layers = getChildNodes(fourthLayer, "Layer");
                        
                        // One group with no Layer children makes the whole call return null,
                        // dropping layers already collected from earlier groups.
                        if (layers == null) {
                            return null;
                        }
                        int length = layers.size();
                        
                        for (int i = 0; i < length; i++) {
                            Node layer = (Node) layers.get(i);
                            String layerName = getChildText(layer, "Name");
                            Node bbox = getChildNode(layer, "LatLonBoundingBox");
                            WMSLayerInfo layerInfo = new WMSLayerInfo();
                            if (srs != null) {
                                layerInfo.setSrsArray(srs);
                            }
                            layerInfo.setLayerName(layerName);
                            layerInfo.setLatlonBox(parseBbox(bbox));
                            result.add(layerInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Uses UTF-8 to read and parse the response.
     */
    public static List getGeoWMSAbilities(String urlString) {
        return getGeoWMSAbilities(urlString, "UTF-8");
    }
    
    /**
     * Reads the WMT_MS_Capabilities layout through the direct Layer children of Capability/Layer.
     * Each layer gets its name, its first style name, its own SRS list if non-empty, its
     * LatLonBoundingBox, and its BoundingBox together with that box's SRS attribute. The two boxes
     * are optional per layer. A parse failure is printed, and the list built so far is returned.
     */
    public static List getGeoWMSAbilities(String urlString, String charset) {
        List result = null;
        if (urlString != null) {
            try {
                URL url = new URL(urlString);
                String contents = XMLUtils.getRequestResult(url, charset);
                Document doc = XMLUtils.createDocument(contents, charset);
                Node root = getWmtCapabilities(doc);
                Node capabilities = getCapabilityNode(root);
                Node abstractLayer = getChildNode(capabilities, "Layer");
                List layers = getChildNodes(abstractLayer, "Layer");
                if (layers != null) {
                    result = new ArrayList();
                    int length = layers.size();
                    for (int i = 0; i < length; i++) {
                        Node layer = (Node) layers.get(i);
                        String layerName = getChildText(layer, "Name");
                        String[] srsArray = null;
                        // Unlike parseWmsLayers, a layer that lists no SRS of its own does not
                        // inherit the parent's codes.
                        List srses = XMLUtils.getChildren(layer, "SRS");
                        if (srses != null) {
                            Iterator iterator = srses.iterator();
                            srsArray = new String[srses.size()];
                            int index = 0;
                            while (iterator.hasNext()) {
                                srsArray[index] = XMLUtils.getNodeValue((Node) iterator.next());
                                index++;
                            }
                        }
                        Node latlonBox = getChildNode(layer, "LatLonBoundingBox");
                        Node bbox = getChildNode(layer, "BoundingBox");
                        
                        Node style = getChildNode(layer, "Style");
                        String styleName = getChildText(style, "Name");
                        
                        WMSLayerInfo layerInfo = new WMSLayerInfo();
                        layerInfo.setLayerName(layerName);
                        layerInfo.setStyleName(styleName);
                        // The srs and boundingBox fields are set only from a BoundingBox element.
                        // A layer with only a LatLonBoundingBox leaves both unset.
                        if (bbox != null) {
                            layerInfo.setSrs(getPropertyValue(bbox, "SRS"));
                            layerInfo.setBoundingBox(parseBbox(bbox));
                        }
                        if (srsArray != null && srsArray.length > 0) {
                            layerInfo.setSrsArray(srsArray);
                        }
                        if (latlonBox != null) {
                            layerInfo.setLatlonBox(parseBbox(latlonBox));
                        }
                        result.add(layerInfo);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Reads the minx, miny, maxx and maxy attributes, which serves both LatLonBoundingBox and
     * BoundingBox elements. A missing or non-numeric attribute makes parseDouble throw, and the
     * calling parser's catch handles it.
     */
    private static GridBbox parseBbox(Node node) {
        GridBbox box = new GridBbox();
        box.setMinx(Double.parseDouble(getPropertyValue(node, "minx")));
        box.setMiny(Double.parseDouble(getPropertyValue(node, "miny")));
        box.setMaxx(Double.parseDouble(getPropertyValue(node, "maxx")));
        box.setMaxy(Double.parseDouble(getPropertyValue(node, "maxy")));
        return box;
    }
    
    /**
     * Loads all layers for the server and returns the first whose name matches exactly,
     * case-sensitively; returns null when nothing matches.
     */
    public static WMSLayerInfo getLayerInfo(String layerName, String server, int type) {
        String abilityServer = server;
        List infos = getWMSAbilities(type, abilityServer);
        // The retry against the configured "GeoServer.Tile" server happens only when the caller
        // passed exactly 1. A type of 31, which getWMSAbilities treats like 1, gets no retry.
        if (infos == null && 1 == type) {
            abilityServer = GisManager.getDefaultSetting("GeoServer.Tile").toString();
            infos = getWMSAbilities(type, abilityServer);
        }
        WMSLayerInfo layerInfo = null;
        if (infos != null) {
            Iterator iterator = infos.iterator();
            while (iterator.hasNext()) {
                layerInfo = (WMSLayerInfo) iterator.next();
                if (layerInfo.getLayerName().equals(layerName)) {
                    return layerInfo;
                }
            }
        }
        return null;
    }
    
    public static List getWMSAbilities(int type, String server) {
        return getWMSAbilities(type, server, "UTF-8");
    }
    
    /**
     * Returns null for a type with no parser, and also whenever the chosen parser returns null.
     */
    public static List getWMSAbilities(int type, String server, String charset) {
        // The server string is concatenated as is, so it has to end with "?" or "&" for the result
        // to be a valid query.
        String url = server + "request=GetCapabilities";
        // Types are folded modulo 30, so 34 is handled as 4 and 31 as 1. A negative type stays
        // negative, for example -26, matches no branch and returns null.
        type = type % 30;
        // the server type selects which capabilities layout is parsed
        if (4 == type) {
            return parseWmsLayers(url, charset);
        }else if(1 == type || 0 == type || 30 == type){
            return getGeoWMSAbilities(url, charset);
        }else if(3 == type){
            return parseNestedLayers(url, charset);
        }
        return null;
    }
}
