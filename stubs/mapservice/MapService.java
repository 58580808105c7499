// Stand-in for the map servers that the GIS kit talks to (GeoServer/ArcGIS/MapXtreme WMS, a
// GeoServer WFS, and the OSM, Google, Bing, TerraServer and MapAbc tile services). It is not a map
// server: one small HTTP service on 127.0.0.1 that draws and queries its own small data
// (data.geojson beside this file) for the kit's runs and tests.
package mapservice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Routes:
 * <ul>
 * <li>/geoserver/wms and /geoserver/gwc/service/wms: WMS 1.1.1 (flat WMT_MS_Capabilities);
 * /arcgis/wms: WMS 1.3.0 (WMS_Capabilities); /mapxtreme/wms: WMS 1.1.1 in MapXtreme's nested
 * layout. REQUEST=GetCapabilities or GetMap.</li>
 * <li>/geoserver/wfs: WFS 1.1.0, GetCapabilities by GET, GetFeature by POST (GeoJSON out).</li>
 * <li>any other path: a 256 x 256 Web-Mercator tile, its index taken from a path ending in
 * /z/x/y.ext, from x, y and z parameters in the path or query (separated by '&amp;'), or from a
 * Bing quadkey as the last path segment (a letter, then digits 0-3); otherwise 404.</li>
 * </ul>
 */
public class MapService {

    private static final String FLAT = "flat", WMS130 = "1.3.0", NESTED = "nested";
    private static final Map<String, String> WMS_PATHS = Map.of("/geoserver/wms", FLAT, "/geoserver/gwc/service/wms", FLAT,
            "/arcgis/wms", WMS130, "/mapxtreme/wms", NESTED);
    private static final String WFS_PATH = "/geoserver/wfs";
    private static final Pattern ZXY = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.([A-Za-z]+)");
    private static final Pattern QUADKEY = Pattern.compile("[A-Za-z]([0-3]*)(\\.([A-Za-z]+))?");

    private final HttpServer server;
    private final ExecutorService executor;
    private final MapData data;

    private MapService(int port) throws IOException {
        try (InputStream in = MapService.class.getResourceAsStream("/mapservice/data.geojson")) {
            if (in == null) {
                throw new IOException("resource /mapservice/data.geojson not found");
            }
            data = new MapData(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on 127.0.0.1 at that port (0: a free one). */
    public static MapService start(int port) {
        try {
            return new MapService(port);
        } catch (IOException e) {
            throw new IllegalStateException("map service stand-in did not start: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        MapService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println(service.getBaseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The GisManager settings pointed at this service, shaped like the kit's defaults (for
     * GisManager.registerDefaultSetting). Bing.Map is the host only: the Bing provider appends
     * "/tiles/...". MapAbc is a base under which layer type 9 asks for z/x/y.png, served here.
     */
    public Map<String, Object> settings() {
        return settings(getBaseUrl());
    }

    /** The same settings for a service already running at base URL b (such as "http://127.0.0.1:8088"). */
    public static Map<String, Object> settings(String b) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("OpenStreetMap", b + "/");
        s.put("GoogleMap", b + "/vt/lyrs=m@149");
        s.put("Google.Statellite", b + "/kh/v=83");
        s.put("Google.Label", b + "/vt/lyrs=h@142");
        s.put("GoogleMap.Terrain", b + "/vt/lyrs=t@126,r@149");
        s.put("MapAbc", b + "/mapabc/maptile");
        s.put("GeoServer.Tile", b + "/geoserver/wms?");
        s.put("GeoServer.cached", b + "/geoserver/gwc/service/wms?");
        s.put("ArcGis", b + "/arcgis/wms?");
        s.put("MapXtreme", b + "/mapxtreme/wms?");
        s.put("Bing.Map", b);
        s.put("wfs.url", b + WFS_PATH);
        s.put("wfs.layername", "topp:states");
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            String request = params.getOrDefault("request", "");
            if (WMS_PATHS.containsKey(path)) {
                if (request.equalsIgnoreCase("GetCapabilities")) {
                    // Each path answers in one fixed layout, whatever VERSION the request names,
                    // whereas a WMS server negotiates the version and answers a request for an
                    // older version it supports with that version's capabilities.
                    send(ex, 200, "application/vnd.ogc.wms_xml", capabilities(WMS_PATHS.get(path), path).getBytes(StandardCharsets.UTF_8));
                } else if (request.equalsIgnoreCase("GetMap")) {
                    getMap(ex, params);
                } else {
                    send(ex, 400, "text/plain", ("unsupported WMS request " + request).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals(WFS_PATH)) {
                if (ex.getRequestMethod().equals("POST")) {
                    byte[] json = WfsQuery.getFeature(data, ex.getRequestBody()).toString().getBytes(StandardCharsets.UTF_8);
                    send(ex, 200, "application/json;charset=UTF-8", json);
                } else if (request.equalsIgnoreCase("GetCapabilities")) {
                    send(ex, 200, "text/xml;charset=UTF-8", wfsCapabilities().getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 400, "text/plain", ("unsupported WFS request " + request).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                tile(ex, path, ex.getRequestURI().getRawQuery());
            }
        } catch (IllegalArgumentException | org.xml.sax.SAXException e) {
            // In this stub every rejected request, WMS ones included, gets HTTP 400 with the bare
            // message as plain text; a WMS server instead reports such errors as an OGC service
            // exception XML document by default.
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("map service stand-in: " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Query parameters by lower-case name. */
    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8).toLowerCase(),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private void tile(HttpExchange ex, String path, String query) throws IOException {
        int z = -1, x = -1, y = -1;
        String ext = null;
        Matcher m = ZXY.matcher(path);
        Map<String, String> p = new HashMap<>();
        for (String pair : (path + "&" + (query == null ? "" : query)).split("[&?/]")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(pair.substring(0, i).toLowerCase(), pair.substring(i + 1));
            }
        }
        Matcher q = QUADKEY.matcher(path.substring(path.lastIndexOf('/') + 1));
        if (m.matches()) {
            z = Integer.parseInt(m.group(1));
            x = Integer.parseInt(m.group(2));
            y = Integer.parseInt(m.group(3));
            ext = m.group(4);
        } else if (p.containsKey("x") && p.containsKey("y") && p.containsKey("z")) {
            try {
                x = Integer.parseInt(p.get("x"));
                y = Integer.parseInt(p.get("y"));
                z = Integer.parseInt(p.get("z"));
            } catch (NumberFormatException e) {
                z = -1;
            }
        } else if (q.matches() && (!q.group(1).isEmpty() || q.group(2) != null)) {
            z = q.group(1).length();
            x = y = 0;
            for (char c : q.group(1).toCharArray()) {
                x = 2 * x + ((c - '0') & 1);
                y = 2 * y + ((c - '0') >> 1);
            }
            ext = q.group(3);
        }
        if (z < 0 || z > 24 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            send(ex, 404, "text/plain", "no tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double world = 2 * Math.PI * MapData.RADIUS, size = world / (1 << z);
        double minX = -world / 2 + x * size, maxY = world / 2 - y * size;
        BufferedImage image = data.draw(null, new double[] { minX, maxY - size, minX + size, maxY }, 256, 256, true, false);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, 255, 255);
        g.setColor(Color.BLACK);
        // The grey border and the z/x/y label are drawn over every tile here, which the public
        // tile services do not draw.
        g.drawString(z + "/" + x + "/" + y, 6, 16);
        g.dispose();
        sendImage(ex, image, ext == null ? "png" : ext);
    }

    private void getMap(HttpExchange ex, Map<String, String> p) throws IOException {
        List<String> layers = new ArrayList<>();
        for (String name : p.getOrDefault("layers", "").split(",")) {
            String layer = data.layerName(name.trim());
            if (layer == null) {
                throw new IllegalArgumentException("LayerNotDefined: " + name);
            }
            layers.add(layer);
        }
        String[] b = p.getOrDefault("bbox", "").split(",");
        if (b.length != 4) {
            throw new IllegalArgumentException("bad BBOX");
        }
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            box[i] = Double.parseDouble(b[i].trim());
        }
        String srs = p.getOrDefault("srs", p.getOrDefault("crs", "EPSG:4326")).toUpperCase();
        boolean mercator = srs.equals("EPSG:900913") || srs.equals("EPSG:3857");
        // An unknown SRS is reported as InvalidSRS even for a 1.3.0 request, whereas WMS 1.3.0
        // names this exception code InvalidCRS.
        if (!mercator && !srs.equals("EPSG:4326") && !srs.equals("CRS:84")) {
            throw new IllegalArgumentException("InvalidSRS: " + srs);
        }
        if (srs.equals("EPSG:4326") && "1.3.0".equals(p.get("version"))) {
            box = new double[] { box[1], box[0], box[3], box[2] };
        }
        int w = Integer.parseInt(p.getOrDefault("width", "256")), h = Integer.parseInt(p.getOrDefault("height", "256"));
        if (w <= 0 || h <= 0 || w > 4096 || h > 4096 || box[2] <= box[0] || box[3] <= box[1]) {
            throw new IllegalArgumentException("bad size or BBOX");
        }
        boolean transparent = "true".equalsIgnoreCase(p.get("transparent"));
        sendImage(ex, data.draw(layers, box, w, h, mercator, transparent), p.getOrDefault("format", "image/png"));
    }

    /** PNG, or JPEG when the format names it (drawn without alpha). */
    private static void sendImage(HttpExchange ex, BufferedImage image, String format) throws IOException {
        // In this stub any format not containing "jp" yields PNG, even a format that is not an
        // image at all; a WMS server answers a format it does not offer with an InvalidFormat
        // exception.
        boolean jpeg = format.toLowerCase().contains("jp");
        if (jpeg && image.getColorModel().hasAlpha()) {
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(image, 0, 0, Color.WHITE, null);
            g.dispose();
            image = rgb;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, jpeg ? "jpeg" : "png", out);
        send(ex, 200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** The WMS capabilities of the data's layers in one of the three layouts. */
    private String capabilities(String layout, String path) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        String title = "<Title>Map service stand-in</Title>";
        String online = "<OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"" + getBaseUrl() + path + "?\"/>";
        if (layout.equals(WMS130)) {
            s.append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\">\n<Service><Name>WMS</Name>").append(title).append(online);
            s.append("</Service>\n<Capability>\n<Layer>").append(title).append("<CRS>CRS:84</CRS>\n");
            for (Map.Entry<String, double[]> l : data.layers.entrySet()) {
                double[] b = l.getValue();
                s.append("<Layer><Name>").append(esc(l.getKey())).append("</Name><Title>").append(esc(l.getKey())).append("</Title>");
                s.append("<CRS>CRS:84</CRS><CRS>EPSG:4326</CRS><CRS>EPSG:3857</CRS><CRS>EPSG:900913</CRS>");
                s.append("<EX_GeographicBoundingBox><westBoundLongitude>").append(b[0]).append("</westBoundLongitude><eastBoundLongitude>").append(b[2]);
                s.append("</eastBoundLongitude><southBoundLatitude>").append(b[1]).append("</southBoundLatitude><northBoundLatitude>").append(b[3]);
                s.append("</northBoundLatitude></EX_GeographicBoundingBox>").append(box("BoundingBox", "CRS", "CRS:84", b));
                s.append("<Style><Name>default</Name><Title>default</Title></Style></Layer>\n");
            }
            return s.append("</Layer>\n</Capability>\n</WMS_Capabilities>\n").toString();
        }
        s.append("<WMT_MS_Capabilities version=\"1.1.1\">\n<Service><Name>OGC:WMS</Name>").append(title).append(online);
        s.append("</Service>\n<Capability>\n<Layer>").append(title).append("\n");
        String srs = "<SRS>EPSG:4326</SRS><SRS>EPSG:900913</SRS><SRS>EPSG:3857</SRS>";
        if (layout.equals(FLAT)) {
            for (Map.Entry<String, double[]> l : data.layers.entrySet()) {
                s.append("<Layer><Name>").append(esc(l.getKey())).append("</Name><Title>").append(esc(l.getKey())).append("</Title>").append(srs);
                s.append(box("LatLonBoundingBox", null, null, l.getValue())).append(box("BoundingBox", "SRS", "EPSG:4326", l.getValue()));
                s.append("<Style><Name>default</Name><Title>default</Title></Style></Layer>\n");
            }
        } else {
            // MapXtreme's nesting: root, map (with the SRS list), one group layer, then a group per
            // namespace holding the named layers.
            s.append("<Layer><Title>map</Title>").append(srs).append("\n<Layer><Title>layers</Title>\n");
            Map<String, List<String>> groups = new LinkedHashMap<>();
            for (String name : data.layers.keySet()) {
                groups.computeIfAbsent(name.contains(":") ? name.substring(0, name.indexOf(':')) : name, k -> new ArrayList<>()).add(name);
            }
            for (Map.Entry<String, List<String>> group : groups.entrySet()) {
                s.append("<Layer><Title>").append(esc(group.getKey())).append("</Title>\n");
                for (String name : group.getValue()) {
                    s.append("<Layer><Name>").append(esc(name)).append("</Name><Title>").append(esc(name)).append("</Title>");
                    s.append(box("LatLonBoundingBox", null, null, data.layers.get(name))).append("</Layer>\n");
                }
                s.append("</Layer>\n");
            }
            s.append("</Layer>\n</Layer>\n");
        }
        return s.append("</Layer>\n</Capability>\n</WMT_MS_Capabilities>\n").toString();
    }

    private static String box(String tag, String srsAttribute, String srs, double[] b) {
        return "<" + tag + (srsAttribute == null ? "" : " " + srsAttribute + "=\"" + srs + "\"") + " minx=\"" + b[0] + "\" miny=\"" + b[1]
                + "\" maxx=\"" + b[2] + "\" maxy=\"" + b[3] + "\"/>";
    }

    /**
     * This document carries only the service identification and the feature type list; a WFS 1.1.0
     * capabilities document also has OperationsMetadata and Filter_Capabilities sections, which
     * this stub leaves out.
     */
    private String wfsCapabilities() {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        s.append("<wfs:WFS_Capabilities version=\"1.1.0\" xmlns=\"http://www.opengis.net/wfs\" xmlns:wfs=\"http://www.opengis.net/wfs\"");
        s.append(" xmlns:ows=\"http://www.opengis.net/ows\">\n<ows:ServiceIdentification><ows:Title>Map service stand-in</ows:Title>");
        s.append("<ows:ServiceType>WFS</ows:ServiceType><ows:ServiceTypeVersion>1.1.0</ows:ServiceTypeVersion></ows:ServiceIdentification>\n");
        s.append("<FeatureTypeList>\n<Operations><Operation>Query</Operation></Operations>\n");
        for (Map.Entry<String, double[]> l : data.layers.entrySet()) {
            double[] b = l.getValue();
            s.append("<FeatureType><Name>").append(esc(l.getKey())).append("</Name><Title>").append(esc(l.getKey())).append("</Title>");
            s.append("<DefaultSRS>EPSG:4326</DefaultSRS><OutputFormats><Format>JSON</Format></OutputFormats>");
            s.append("<ows:WGS84BoundingBox><ows:LowerCorner>").append(b[0]).append(' ').append(b[1]).append("</ows:LowerCorner><ows:UpperCorner>");
            s.append(b[2]).append(' ').append(b[3]).append("</ows:UpperCorner></ows:WGS84BoundingBox></FeatureType>\n");
        }
        return s.append("</FeatureTypeList>\n</wfs:WFS_Capabilities>\n").toString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
