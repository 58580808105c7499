/*
 * Tests tile layers end to end against the map service from GisTestSupport: each service type, a
 * limited area, layer order and events, JSON listings, equality and icon file handles. paintLoaded
 * is the main check: it parses the tiles that toLayerString lists and repaints until each URL has
 * had a ready event. It then works out each tile's edges from its URL with edges, and compares
 * where tiles sit and the sampled pixels with the tile images.
 */
package calralia.internal.gis.tile.layer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calralia.gis.GisTestSupport;
import calralia.gis.event.OnReadyListener;
import calralia.gis.gadget.GridBbox;
import calralia.gis.impl.loader.image.TileLoader;
import calralia.gis.impl.paint.GisMap;
import calralia.gis.tile.TileManager;

public class TileLayerTest {
    /**
     * Base URL of the test map service, set once before all tests; expected URLs start with it,
     * and types 12 and 13 take it as namespace.
     */
    static String base;

    @BeforeAll
    static void start() {
        GisTestSupport.permitGis();
        base = GisTestSupport.mapService().getBaseUrl();
    }

    /** The tiles toLayerString lists: url, x, y. */
    static List<Object[]> listed(GisMap map) {
        List<Object[]> tiles = new ArrayList<>();
        // Takes the url and the two location numbers of each listed entry; entries laid out
        // otherwise are skipped.
        Matcher m = Pattern.compile("\"url\":\"([^\"]*)\",\"location\":\\[([^,]*),([^\\]]*)\\]").matcher(map.toLayerString());
        while (m.find()) {
            tiles.add(new Object[] { m.group(1), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)) });
        }
        return tiles;
    }

    public static BufferedImage paint(GisMap map) {
        Rectangle v = map.getViewport();
        // A new ARGB image is transparent, so pixels that no layer draws read 0.
        BufferedImage image = new BufferedImage(v.width, v.height, BufferedImage.TYPE_INT_ARGB);
        map.paintLayers(image.createGraphics());
        return image;
    }

    /**
     * Paints (queuing the tiles) until the map's layers have had the ready events that the
     * condition asks for, as the kit's ready listeners repaint; answers the ready URLs.
     */
    static Set<String> awaitReady(GisMap map, Predicate<Set<String>> done) {
        Set<String> ready = ConcurrentHashMap.newKeySet();
        Set<Object> providers = Arrays.stream(map.getLayers()).map(l -> ((TileLayer) l).getProvider()).collect(Collectors.toSet());
        OnReadyListener l = e -> {
            // The listeners are global to TileManager, so only tasks of this map's providers
            // count.
            if (e.getTask() instanceof TileLoader && providers.contains(((TileLoader) e.getTask()).getProvider())) {
                ready.add(e.getTask().getUrl());
            }
        };
        TileManager.addOnReadyListener(l);
        // paint never returns null, so it only repaints on each poll, queuing tiles not yet
        // loaded, while done decides when to stop.
        assertTrue(GisTestSupport.await(() -> done.test(ready) || paint(map) == null), () -> "ready " + ready);
        TileManager.removeOnReadyListener(l);
        return ready;
    }

    /**
     * Waits for the ready event of every tile toLayerString lists, then paints. Checks that each
     * listed tile's image spans the view points of its corners and is drawn there (blank if it
     * has none). Answers the share of the view that images cover.
     */
    public static double paintLoaded(GisMap map) throws Exception {
        List<Object[]> tiles = listed(map);
        assertFalse(tiles.isEmpty());
        awaitReady(map, ready -> tiles.stream().allMatch(t -> ready.contains(t[0])));
        BufferedImage painted = paint(map);
        List<BufferedImage> images = new ArrayList<>();
        for (Object[] t : tiles) {
            double[] e = edges((String) t[0]), nw = map.getXY(e[0], e[1]), se = map.getXY(e[2], e[3]);
            ImageIcon icon = TileManager.loadIcon(new URL((String) t[0]));
            images.add(icon == null ? null : (BufferedImage) icon.getImage());
            // A tile without an image takes its corner span as its size, so only its position is
            // tested; otherwise the view pixels of its north-west and south-east corners must
            // match its location and its location plus the image size.
            double w = icon == null ? se[0] - nw[0] : icon.getIconWidth(), h = icon == null ? se[1] - nw[1] : icon.getIconHeight();
            assertArrayEquals(new double[] { nw[0], nw[1], se[0], se[1] }, new double[] { (Double) t[1], (Double) t[2], (Double) t[1] + w, (Double) t[2] + h }, 1e-6, (String) t[0]);
        }
        int covered = 0, all = 0;
        for (int y = 3; y < painted.getHeight(); y += 17) {
            for (int x = 3; x < painted.getWidth(); x += 17, all++) {
                // Samples every 17th pixel from 3 on each axis; the expected colour is that of the
                // last listed tile covering the sample, or 0 where none does.
                int expected = 0;
                for (int i = 0; i < tiles.size(); i++) {
                    BufferedImage tile = images.get(i);
                    int tx = x - (int) Math.round((Double) tiles.get(i)[1]), ty = y - (int) Math.round((Double) tiles.get(i)[2]);
                    if (tile != null && tx >= 0 && ty >= 0 && tx < tile.getWidth() && ty < tile.getHeight()) {
                        expected = tile.getRGB(tx, ty);
                        covered++;
                    }
                }
                // Compares the four 8-bit channels, blue at shift 0 up to alpha at 24, allowing a
                // difference of 2 in each.
                for (int s = 0, p = painted.getRGB(x, y); s < 32; s += 8) {
                    assertEquals(expected >>> s & 255, p >>> s & 255, 2, "pixel " + x + "," + y);
                }
            }
        }
        // covered grows once for each tile covering a sample, and is divided by the number of
        // samples.
        return covered / (double) all;
    }

    /** The west, north, east and south edges of the tile a URL asks for. */
    static double[] edges(String url) {
        double[] c = new double[4];
        Matcher m = Pattern.compile("bbox=([^,]*),([^,]*),([^,]*),([^&]*)").matcher(url);
        if (m.find()) {
            // The bbox groups are minx, miny, maxx, maxy; the order 1, 4, 3, 2 reads them as west,
            // north, east, south.
            for (int i = 0, g[] = { 1, 4, 3, 2 }; i < 4; i++) {
                double v = Double.parseDouble(m.group(g[i])), r = 6378137;
                // Boxes in EPSG:900913 are spherical Mercator metres on radius 6378137 and turn
                // back into degrees as lon = v / r and lat = atan(sinh(v / r)); other boxes are in
                // degrees already.
                c[i] = !url.contains("900913") ? v : i % 2 == 0 ? Math.toDegrees(v / r) : Math.toDegrees(Math.atan(Math.sinh(v / r)));
            }
            return c;
        }
        int z = 0, x = 0, y = 0;
        if ((m = Pattern.compile("/r([0-3]+)\\.png").matcher(url)).find()) {
            // Each quadkey digit adds a zoom level and one bit of x (digit % 2) and one of y
            // (digit / 2): r213 gives z 3, x 0, 1, 3 and y 1, 2, 5.
            for (char q : m.group(1).toCharArray()) {
                z++;
                x = 2 * x + (q - '0') % 2;
                y = 2 * y + (q - '0') / 2;
            }
        } else if ((m = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png$").matcher(url)).find()) {
            z = Integer.parseInt(m.group(1));
            x = Integer.parseInt(m.group(2));
            y = Integer.parseInt(m.group(3));
        } else {
            assertTrue((m = Pattern.compile("&x=(\\d+)&y=(\\d+)&z=(\\d+)$").matcher(url)).find(), url);
            z = Integer.parseInt(m.group(3));
            x = Integer.parseInt(m.group(1));
            y = Integer.parseInt(m.group(2));
        }
        for (int i = 0; i < 4; i++) {
            // k is 0 for west and north and 1 for east and south, the next column or row;
            // /4/3/5.png gives west 3 * 360 / 16 - 180 = -112.5 and east -90.
            double n = 1 << z, k = i / 2;
            c[i] = i % 2 == 0 ? (x + k) * 360 / n - 180 : Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + k) / n))));
        }
        return c;
    }

    /** A map of that view with the layer of that type, centred on whole world pixels of its projection at zoom 3. */
    public static GisMap map(int w, int h, String name, int type, String namespace) {
        GisMap map = new GisMap();
        map.setViewport(new Rectangle(0, 0, w, h));
        map.addLayer(name, type, namespace);
        // The projection type is read after the layer is added. In 45-degree Mercator columns at
        // zoom 3, -101.25 lies 1.75 tiles, 448 pixels, east of -180.
        map.setCenterPoint(-101.25, map.getProjectionType() == 0 ? 40.97989806962013 : 39.375);
        map.setZoom(3);
        return map;
    }

    @Test
    void eachServiceTypeLoadsAndPaintsItsTilesInPlace() throws Exception {
        Object[][] layers = { { 5, "osm", null }, { 6, "g6", null }, { 7, "g7", null }, { 8, "g8", null }, { 11, "xyz", null },
                { 9, "mapabc", null }, { 12, "terra", base }, { 13, "bing", base }, { 1, "topp:states", null }, { 0, "topp:cities", null }, { 30, "topp:states", null } };
        for (Object[] d : layers) {
            int type = (Integer) d[0];
            GisMap map;
            if (type == 0) {
                map = new GisMap();
                map.setViewport(new Rectangle(0, 0, 400, 300));
                // Type 0 is added with the EPSG:900913 SRS named explicitly.
                map.addLayer((String) d[1], 0, null, null, "EPSG:900913", null);
                map.setCenterPoint(-101.25, 40.97989806962013);
                map.setZoom(3);
            } else {
                map = map(400, 300, (String) d[1], type, (String) d[2]);
            }
            // the type 1 layer keeps to its layer's box, the others fill the view
            assertEquals(1, paintLoaded(map), type == 1 ? 0.9 : 1e-9, "type " + type);
            BufferedImage at = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
            // Painting through paint, with zoom, viewport and centre given, must give the same
            // pixels as paintLayers.
            map.paint(at.createGraphics(), 3, map.getViewport(), map.getCenterPoint());
            assertArrayEquals(paint(map).getRGB(0, 0, 400, 300, null, 0, 400), at.getRGB(0, 0, 400, 300, null, 0, 400), "type " + type);
            ((TileLayer) map.getLayer(0)).setVisible(false);
            // A hidden layer lists no tiles and draws nothing.
            assertEquals("[\n]", map.toLayerString());
            assertEquals(0, paint(map).getRGB(200, 150), "type " + type);
        }
    }

    @Test
    void aLimitedAreaKeepsToItsTilesAfterAZoom() {
        GisMap map = map(400, 300, "limited", 5, null);
        // At zoom 4, both -112 and -100 fall in column 3 of the 22.5-degree columns from -180, and
        // latitudes 44 and 38 fall in Mercator rows 5 and 6, hence exactly tiles 3/5 and 3/6.
        map.setLimitedArea(new GridBbox(-112, 38, -100, 44));
        map.setZoom(4);
        assertEquals(Set.of(base + "/4/3/5.png", base + "/4/3/6.png"), awaitReady(map, ready -> ready.size() >= 2));
        BufferedImage painted = paint(map);
        double[] e = edges("/4/3/5.png"), nw = map.getXY(e[0], e[1]);
        // One column and two rows of 256-pixel tiles from the north-west corner of 3/5: whole
        // tiles are painted, not just the box.
        Rectangle tiles = new Rectangle((int) nw[0], (int) nw[1], 256, 512);
        for (int y = 0; y < 300; y += 7) {
            for (int x = 0; x < 400; x += 7) {
                assertEquals(tiles.contains(x, y), painted.getRGB(x, y) != 0, x + "," + y);
            }
        }
    }

    @Test
    void layersMoveHideAndGoWithTheirEvents() {
        GisMap map = new GisMap();
        List<String> events = new ArrayList<>();
        map.addMapLayerListeren(e -> events.add(e.getEventType() + ":" + String.join(",", e.getLayerNames())));
        map.setViewport(new Rectangle(0, 0, 300, 200));
        map.addLayer("a", 5);
        map.addLayer("b", 11);
        map.addLayer("c", 13);
        map.addLayer("d", 6);
        // Adding a name already present adds no layer and fires no event, so four names remain and
        // no fifth add is recorded.
        map.addLayer("a", 5);
        map.setCenterPoint(-100, 40);
        map.setZoom(2);
        map.moveLayer("a", 0);
        map.moveLayer("d", 3);
        assertArrayEquals(new Object[] { "d", "b", "a", "c" }, map.getAllLayerNames());
        ((TileLayer) map.getLayer("b")).setVisible(false);
        String listed = map.toLayerString();
        // The listing holds tile column 0, row 1 at zoom 2 in each visible layer's own form: path
        // /2/0/1, quadkey r02 (digits 0 then 2) and query x=0&y=1&z=2.
        assertTrue(listed.contains("/2/0/1.png") && listed.contains("/tiles/r02.png") && listed.contains("m@149&hl=en&x=0&y=1&z=2"), listed);
        assertFalse(listed.contains("t@126"), listed);
        assertEquals(3, new JSONArray(listed).length(), listed);
        map.removeLayer("a");
        map.removeLayers(new String[] { "b", "c" });
        map.removeAllLayers();
        // The codes are 0 add, 1 move, 3 hide, 2 remove one, 6 remove several with the names
        // joined, and 5 remove all with the names that were left.
        assertEquals(List.of("0:a", "0:b", "0:c", "0:d", "1:a", "1:d", "3:b", "2:a", "6:b,c", "5:d"), events);
        assertEquals(0, map.getLayerCount());
    }

    @Test
    void aLayerListsItsTilesAsJson() {
        GisMap map = map(400, 300, "osm", 5, null);
        JSONArray tiles = new JSONArray(((TileLayer) map.getLayer(0)).toJson());
        assertEquals(listed(map).size(), tiles.length());
        for (int i = 0; i < tiles.length(); i++) {
            JSONObject tile = tiles.getJSONObject(i).getJSONObject("tile");
            assertTrue(tile.getString("url").startsWith(base + "/3/") && tile.getJSONArray("location").length() == 2, tile.toString());
        }
    }

    @Test
    void layersBuiltAlikeAreEqualWithoutAUrl() {
        GridBbox box = new GridBbox(-180, -90, 180, 90);
        assertEquals(new TileLayer(), new TileLayer());
        // Layers with the same base URL, type, SRS and box are equal, while a different type and
        // SRS tells them apart.
        assertEquals(new TileLayer(base, 5, null, box), new TileLayer(base, 5, null, box));
        assertNotEquals(new TileLayer(base, 5, null, box), new TileLayer(base, 11, "EPSG:4326", box));
    }

    @Test
    void loadingAnIconLeavesItsFileClosed(@TempDir Path temp) throws Exception {
        Path tile = temp.resolve("t.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", tile.toFile());
        assertEquals(4, TileManager.loadIcon(tile.toUri().toURL()).getIconWidth());
        // The real path resolves symbolic links in the temporary directory so that it can equal
        // the target of a descriptor link.
        Path real = tile.toRealPath();
        // On Linux each open descriptor of the process shows as a symbolic link under
        // /proc/self/fd, and none may point at the tile.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return real.equals(Files.readSymbolicLink(fd));
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }
}
