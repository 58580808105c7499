/*
 * Checks WMSUtils against the test map service. Capabilities read for several layouts, chosen by
 * the type argument and a URL from GisManager settings, must give the same two layers with their
 * styles, coordinate systems and boxes. A layer added to a GisMap must take its box from those
 * capabilities and paint once its tiles arrive. getURL must build a GetMap query that the service
 * answers with an image. STATES and CITIES are the boxes every layout is expected to report.
 */
package calralia.gis.ogc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.gis.GisManager;
import calralia.gis.GisTestSupport;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.impl.paint.GisMap;
import calralia.gis.utils.GisToolkits;
import calralia.internal.gis.tile.layer.TileLayerApi;

class WMSUtilsTest {
    /**
     * Boxes in the order minimum longitude, minimum latitude, maximum longitude, maximum latitude.
     */
    static final GridBbox STATES = new GridBbox(-114.05, 31.33, -94.6, 45.0), CITIES = new GridBbox(-111.89, 35.69, -95.68, 41.14);

    @BeforeAll
    static void setUp() {
        GisTestSupport.permitGis();
        GisTestSupport.mapService();
    }

    /**
     * Casts the raw list entry and checks its name and style; a null style is expected where the
     * layout gives none.
     */
    static WMSLayerInfo layer(List infos, int i, String name, String style) {
        WMSLayerInfo info = (WMSLayerInfo) infos.get(i);
        assertEquals(name, info.getLayerName());
        assertEquals(style, info.getStyleName());
        return info;
    }

    @Test
    void capabilitiesOfEachLayout() {
        String[] srs111 = {"EPSG:4326", "EPSG:900913", "EPSG:3857"};
        for (int type = 0; type < 2; type++) {
            // Types 0 and 1 read from two different settings and must agree on everything checked.
            List infos = WMSUtils.getWMSAbilities(type, GisManager.getString(type == 0 ? "GeoServer.Tile" : "GeoServer.cached"));
            assertEquals(2, infos.size());
            WMSLayerInfo states = layer(infos, 0, "topp:states", "default");
            assertArrayEquals(srs111, states.getSrsArray());
            assertEquals("EPSG:4326", states.getSrs());
            assertEquals(STATES, states.getLatlonBox());
            assertEquals(STATES, states.getBoundingBox());
            assertEquals(CITIES, layer(infos, 1, "topp:cities", "default").getLatlonBox());
        }
        // Type 4 lists CRS:84 first among four codes and is checked through getBoundingBox.
        List infos = WMSUtils.getWMSAbilities(4, GisManager.getString("ArcGis"));
        assertEquals(2, infos.size());
        WMSLayerInfo states = layer(infos, 0, "topp:states", "default");
        assertArrayEquals(new String[]{"CRS:84", "EPSG:4326", "EPSG:3857", "EPSG:900913"}, states.getSrsArray());
        assertEquals(STATES, states.getBoundingBox());
        assertEquals(CITIES, layer(infos, 1, "topp:cities", "default").getBoundingBox());

        // Type 3 reports no style, so getStyleName is null; type 2 with the same URL returns null
        // instead of a list.
        infos = WMSUtils.getWMSAbilities(3, GisManager.getString("MapXtreme"));
        assertEquals(2, infos.size());
        assertArrayEquals(srs111, layer(infos, 0, "topp:states", null).getSrsArray());
        assertEquals(STATES, layer(infos, 0, "topp:states", null).getLatlonBox());
        assertEquals(CITIES, layer(infos, 1, "topp:cities", null).getLatlonBox());
        assertNull(WMSUtils.getWMSAbilities(2, GisManager.getString("MapXtreme")));
    }

    @Test
    void addedLayerShowsAsTiles() {
        GisMap map = new GisMap();
        // Viewport, zoom and centre are set before the layer is added.
        map.setViewport(new Rectangle(0, 0, 512, 512));
        map.setZoom(4);
        map.setCenterPoint(-104, 38);
        map.addLayer("topp:states", 1);
        assertEquals(1, map.getLayerCount());
        // The added layer's box comes from the states capabilities.
        assertEquals(STATES, ((TileLayerApi) map.getLayer(0)).getLayerBbox());
        AtomicInteger ready = new AtomicInteger();
        // The listener counts ready events; the first paint finds no tiles yet and draws nothing,
        // so the test waits for a ready event and then repaints until more than 1000 pixels are
        // drawn.
        GisToolkits.addOnReadyListener(e -> ready.incrementAndGet());
        assertEquals(0, painted(map));
        assertTrue(GisTestSupport.await(() -> ready.get() > 0));
        assertTrue(GisTestSupport.await(() -> painted(map) > 1000));
        map.addLayer("topp:roads", 1);
        // topp:roads gets the whole-world box, −180 to 180 by −90 to 90.
        assertEquals(new GridBbox(-180, -90, 180, 90), ((TileLayerApi) map.getLayer(1)).getLayerBbox());
    }

    @Test
    void wms13LayerInheritsCrsAndBoxFromItsParent(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // The root Layer declares CRS:84 and this geographic box; states declares neither, and
        // cities declares only its own CRS.
        String box = "<EX_GeographicBoundingBox><westBoundLongitude>-114.05</westBoundLongitude><eastBoundLongitude>-94.6</eastBoundLongitude>"
                + "<southBoundLatitude>31.33</southBoundLatitude><northBoundLatitude>45.0</northBoundLatitude></EX_GeographicBoundingBox>";
        Path caps = Files.writeString(dir.resolve("caps.xml"), "<WMS_Capabilities version=\"1.3.0\"><Capability><Layer><CRS>CRS:84</CRS>" + box
                + "<Layer><Name>topp:states</Name></Layer><Layer><Name>topp:cities</Name><CRS>EPSG:4326</CRS></Layer></Layer></Capability></WMS_Capabilities>");
        List infos = WMSUtils.getWMSAbilities(4, caps.toUri() + "#");
        assertEquals(2, infos.size());
        // states has only the parent's CRS:84 in its list.
        assertArrayEquals(new String[]{"CRS:84"}, layer(infos, 0, "topp:states", null).getSrsArray());
        // cities takes the parent's box as its bounding box.
        assertEquals(STATES, layer(infos, 1, "topp:cities", null).getBoundingBox());
    }

    static int painted(GisMap map) {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        map.paintLayers(image.createGraphics());
        int n = 0;
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                // Counts pixels whose alpha byte, the top 8 bits, is non-zero, that is, anything
                // drawn on the transparent image.
                n += (image.getRGB(x, y) >>> 24) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void getMapUrlIsAnsweredWithAnImage() throws Exception {
        // The query is appended to the GeoServer.Tile base URL, and the answer must be an image of
        // the requested 300 by 200 size.
        String query = WMSUtils.getURL("GetMap", "1.1.1", "EPSG:4326", new String[]{"topp:states", "topp:cities"}, null, "png", STATES, 300, 200);
        BufferedImage image = ImageIO.read(new URL(GisManager.getString("GeoServer.Tile") + query));
        assertNotNull(image);
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
    }

    @Test
    void stylesAreCommaSeparatedAndKeepTheirPlaces() {
        // Both null and "" become an empty slot, so each style keeps its layer's position: ",s,".
        String query = WMSUtils.getURL("GetMap", "1.1.1", "EPSG:4326", new String[]{"a", "b", "c"}, new String[]{null, "s", ""}, "png", STATES, 256, 256);
        assertTrue(query.contains("&layers=a,b,c&styles=,s,&"), query);
    }
}
