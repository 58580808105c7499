/*
 * Exercises GisMap end to end: how it converts between screen and geographic points, keeps zoom
 * within limits and snaps it to levels, keeps back-and-forward history, paints a grid and limits
 * every layer to one area. Most tests build their map through the map helper, which adds one layer
 * and then sets viewport, centre and zoom in that order. Settings registered with GisManager are
 * global, so tests that change them put them back in a finally block to keep later tests and maps
 * unaffected.
 */
package calralia.gis.impl.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.undo.CannotUndoException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.gis.GisManager;
import calralia.gis.GisTestSupport;
import calralia.gis.gadget.GridBbox;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.tile.provider.XyzTileProvider;

class GisMapTest {

    /**
     * Calls the two support steps once, before any test builds a map.
     */
    @BeforeAll
    static void permit() {
        GisTestSupport.permitGis();
        GisTestSupport.mapService();
    }

    private static GisMap map(String layer, int type, int width, int height, double lon, double lat, int zoom) {
        GisMap m = new GisMap();
        m.addLayer(layer, type);
        m.setViewport(new Rectangle(0, 0, width, height));
        m.setCenterPoint(lon, lat);
        m.setZoom(zoom);
        return m;
    }

    /**
     * Compares the centre with GeoCoordinate equality and the zoom exactly, so a change in either
     * one fails the check.
     */
    private static void assertCentre(GisMap m, double lon, double lat, int zoom) {
        assertEquals(new GeoCoordinate(lon, lat), m.getCenterPoint());
        assertEquals(zoom, m.getZoom());
    }

    @Test
    void callerJob() {
        GisMap m = map("osm", 5, 400, 300, -105, 40, 5);
        m.addLayer("sat", 6);
        assertCentre(m, -105, 40, 5);
        // With a 400 by 300 viewport the centre point must land on the middle pixel, (200, 150).
        assertArrayEquals(new double[]{200, 150}, m.getXY(-105, 40), 1e-9);
        // A screen point from getXY must convert back through getLL to the same longitude and
        // latitude.
        double[] xy = m.getXY(-100, 35);
        assertArrayEquals(new double[]{-100, 35}, m.getLL(xy[0], xy[1]), 1e-9);

        // 20 lies above the upper zoom limit, so the call reports false and the zoom stays at 5.
        assertFalse(m.setZoom(20));
        m.setZoomLevels(new int[]{3, 5, 8});
        // Zooming in from 5 to 6 misses the levels, so the zoom snaps up to the next level, 8.
        assertTrue(m.setZoom(6));
        assertEquals(8, m.getZoom());
        // Puts the zoom back on level 5 before the distance and area checks.
        m.setZoom(5);

        // One degree at the equator is about 111319 metres, the length of a degree on a sphere of
        // radius 6378137.
        assertEquals(111319, m.getDistance(0, 0, 0, 1), 1);
        // Screen y grows downward, so the south-west corner is pixel (0, 300) and the north-east
        // corner is (400, 0); the map area must span exactly these two corners.
        double[] sw = m.getLL(0, 300), ne = m.getLL(400, 0);
        Rectangle2D area = m.getMapArea();
        assertArrayEquals(new double[]{sw[0], sw[1], ne[0], ne[1]}, new double[]{area.getMinX(), area.getMinY(), area.getMaxX(), area.getMaxY()}, 1e-9);

        // The task records the whole view before both changes below, so one goBack undoes centre
        // and zoom together and goForward reapplies both.
        m.addBackAndForwardTask();
        m.setCenterPoint(-100, 35);
        m.setZoom(8);
        m.goBack();
        assertCentre(m, -105, 40, 5);
        m.goForward();
        assertCentre(m, -100, 35, 8);

        // Grid settings are global defaults, so the finally block clears them even when painting
        // fails.
        GisManager.registerDefaultSetting("grid.visible", Boolean.TRUE);
        GisManager.registerDefaultSetting("grid.color", Color.MAGENTA);
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            m.paintLayers(g);
        } finally {
            g.dispose();
            GisManager.registerDefaultSetting("grid.visible", null);
            GisManager.registerDefaultSetting("grid.color", null);
        }
        assertGraticuleWithLabels(image, Color.MAGENTA.getRGB());

        // After setLimitedArea, both layers, including the one added second, report the limit as
        // their extent.
        GridBbox limit = new GridBbox(-110, 35, -100, 45);
        m.setLimitedArea(limit);
        assertEquals(2, m.getLayerCount());
        for (Object layer : m.getLayers()) {
            assertEquals(limit, ((TileLayerApi) layer).getExtent());
        }
    }

    /** Grid lines are rows or columns mostly of that colour; labels are the pixels of it off them. */
    private static void assertGraticuleWithLabels(BufferedImage image, int rgb) {
        int w = image.getWidth(), h = image.getHeight();
        // Only pixels of exactly the grid colour are counted; a blended or anti-aliased pixel does
        // not match the RGB value.
        int[] rows = new int[h], cols = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (image.getRGB(x, y) == rgb) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        int lineRows = 0, lineCols = 0, label = 0;
        for (int y = 0; y < h; y++) {
            // A row counts as a grid line when more than a third of its pixels have the colour:
            // over 133 of 400 for a row, over 100 of 300 for a column.
            lineRows += rows[y] > w / 3 ? 1 : 0;
        }
        for (int x = 0; x < w; x++) {
            lineCols += cols[x] > h / 3 ? 1 : 0;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A label pixel has the colour but sits on a row and a column that are both at or
                // under their thresholds, so text between the lines is counted apart from the
                // lines.
                label += image.getRGB(x, y) == rgb && rows[y] <= w / 3 && cols[x] <= h / 3 ? 1 : 0;
            }
        }
        // Needs at least five lines each way and over 200 label pixels; on failure the message
        // gives all three counts.
        assertTrue(lineRows >= 5 && lineCols >= 5 && label > 200, lineRows + " rows, " + lineCols + " columns, " + label + " label pixels");
    }

    @Test
    void conversionsInBothProjections() {
        // type 0: spherical Mercator, y southward
        GisMap osm = map("osm", 5, 256, 256, 0, 0, 0);
        assertEquals(0, osm.getProjectionType());
        // At zoom 0 the world is 256 pixels wide: x = (90 + 180) / 360 × 256 = 192, and y = (1 −
        // ln(tan 45° + sec 45°) / π) / 2 × 256 ≈ (1 − 0.88137 / 3.14159) / 2 × 256 ≈ 92.0896.
        assertArrayEquals(new double[]{192, 92.0896}, osm.getXY(90, 45), 1e-4);
        assertArrayEquals(new double[]{90, 45}, osm.getLL(192, 92.0896), 1e-4);
        // Latitudes past the Mercator limit 85.0511287798066 are clamped, so 89 gives the same
        // screen point as the limit itself.
        assertArrayEquals(osm.getXY(0, 85.0511287798066), osm.getXY(0, 89), 1e-9);
        assertEquals(new Rectangle2D.Double(-180, -85.0511287798066, 360, 170.1022575596132), osm.getMapArea());
        assertEquals(XyzTileProvider.WORLD_BBOX, osm.getGeoBounds());
        // type 1: plate carree of a WMS layer in EPSG:4326, y northward
        GisMap wms = map("topp:states", 1, 512, 256, 0, 0, 0);
        assertEquals(1, wms.getProjectionType());
        // Over 512 by 256 pixels: x = (90 + 180) / 360 × 512 = 384 and y = (90 − 45) / 180 × 256 =
        // 64, so the corner (−180, 90) lands on (0, 0).
        assertArrayEquals(new double[]{384, 64}, wms.getXY(90, 45), 1e-9);
        assertArrayEquals(new double[]{90, 45}, wms.getLL(384, 64), 1e-9);
        assertArrayEquals(new double[]{0, 0}, wms.getXY(-180, 90), 1e-9);
        assertEquals(new Rectangle2D.Double(-180, -90, 360, 180), wms.getMapArea());
    }

    @Test
    void zoomKeepsToTheLimitsAndSnapsToTheLevels() {
        GisMap m = map("osm", 5, 400, 300, 0, 0, 0);
        // With no levels set, −1 is below the lower limit while 19 is still allowed.
        assertFalse(m.setZoom(-1));
        assertTrue(m.setZoom(19));
        int[] levels = {8, 3, 5, 12};
        // setZoomLevels sorts the caller's array in place, and its two ends become the lower and
        // upper limits.
        m.setZoomLevels(levels);
        assertArrayEquals(new int[]{3, 5, 8, 12}, levels);
        assertEquals(3, m.getZoomLowLimit());
        assertEquals(12, m.getZoomUpLimit());
        // Values outside 3..12 are refused.
        assertFalse(m.setZoom(2));
        assertFalse(m.setZoom(13));
        // zooming out snaps to the next level down; a request that snaps to the current zoom changes nothing
        assertTrue(m.setZoom(7));
        assertEquals(5, m.getZoom());
        assertFalse(m.setZoom(5));
    }

    @Test
    void historyKeepsToItsLimitAndRefusesWhenEmpty() {
        GisMap m = map("osm", 5, 400, 300, 0, 0, 1);
        // An empty history refuses goBack with CannotUndoException instead of doing nothing.
        assertThrows(CannotUndoException.class, m::goBack);
        m.setBackAndForwardLimit(2);
        // Each pass records the current view and then moves to (i, i) at zoom i, so three views
        // are offered, (0,0,1), (2,2,2) and (3,3,3), and the map ends on (4,4,4).
        for (int i = 2; i <= 4; i++) {
            m.addBackAndForwardTask();
            m.setCenterPoint(i, i);
            m.setZoom(i);
        }
        m.goBack();
        assertCentre(m, 3, 3, 3);
        m.goBack();
        assertCentre(m, 2, 2, 2);
        // Limit 2 keeps only the two newest entries, so the starting view (0, 0, 1) is gone and a
        // third goBack fails.
        assertThrows(CannotUndoException.class, m::goBack);
        // With support off, addBackAndForwardTask records nothing, so goBack still has nothing to
        // undo.
        m.setSupportingBackAndForward(false);
        m.addBackAndForwardTask();
        assertThrows(CannotUndoException.class, m::goBack);
    }

    @Test
    void aLimitRegisteredLaterHoldsForNewMaps() {
        // Registered before the map is built and set back to 10 in finally, so maps in other tests
        // are not held to one entry.
        GisManager.registerMapBackAndForwardLimint(1);
        GisMap m;
        try {
            m = map("osm", 5, 400, 300, 0, 0, 1);
        } finally {
            GisManager.registerMapBackAndForwardLimint(10);
        }
        // Two tasks are recorded but the limit keeps one, so exactly one goBack succeeds.
        for (int i = 2; i <= 3; i++) {
            m.addBackAndForwardTask();
            m.setZoom(i);
        }
        m.goBack();
        assertThrows(CannotUndoException.class, m::goBack);
    }

    @Test
    void panFiltersAndPathLength() {
        // A fresh map with no filters allows panning; a filter that answers false for the map
        // blocks it.
        GisMap m = new GisMap();
        assertTrue(m.canPan());
        m.addPanActionFilter(map -> false);
        assertFalse(m.canPan());
        // Three one-degree legs, along a meridian and then along the equator, give 3 × 111319.49
        // metres; every leg is summed, even the one that returns to the start.
        assertEquals(3 * 111319.49, m.getDistance(new ArrayList<>(Arrays.asList(
                new GeoCoordinate(0, 0), new GeoCoordinate(0, 1), new GeoCoordinate(0, 0), new GeoCoordinate(1, 0)))), 0.1);
    }
}
