/*
 * Checks the tile arithmetic of AbstractTileProvider and TileAligner on the Mercator and plate
 * carrée grids: world pixels, tile bounds, the tile holding a point, index ranges of a box, tile
 * placement in a view, drag alignment and the URL each provider builds. Tiles are made as
 * Tile(zoom, y, x), and ranges come as min column, min row, max column, max row.
 */
package calralia.tile.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.gis.GisManager;
import calralia.gis.GisTestSupport;
import calralia.gis.gadget.GridBbox;
import calralia.gis.impl.paint.GisMap;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.TileAligner;
import calralia.internal.gis.tile.layer.TileLayer;
import calralia.internal.gis.tile.provider.VirtualEarthProvider;

class TileArithmeticTest {
    /**
     * Mercator's north edge, atan(sinh(pi)) in degrees; tile bounds stop here rather than at 90.
     */
    static final double LAT = 85.0511287798066;
    /**
     * GoogleProvider gives the Mercator grid, 2^z tiles square, and WmsProvider gives the plate
     * carrée grid, with twice as many columns as rows.
     */
    final AbstractTileProvider mercator = new GoogleProvider(null), plate = new WmsProvider(null);

    @BeforeAll
    static void permit() {
        GisTestSupport.permitGis();
    }

    static void assertBox(double[] expected, GridBbox b) {
        assertArrayEquals(expected, new double[] { b.getMinx(), b.getMiny(), b.getMaxx(), b.getMaxy() }, 1e-9);
    }

    static int[] xy(Tile t) {
        return new int[] { t.getX(), t.getY() };
    }

    @Test
    void worldPixelsTileBoundsAndTheTileOfAPoint() {
        assertEquals(new Point2D.Double(128, 128), TileAligner.toPoint(new GeoCoordinate(0, 0), 0, 0));
        // toPoint takes zoom, then projection type. At zoom 0 the plate carrée world is 512 by 256
        // pixels with y counted from the south, so lon 90, lat -45 maps to (270 / 360 * 512, 45 /
        // 180 * 256) = (384, 64).
        assertEquals(new Point2D.Double(384, 64), TileAligner.toPoint(new GeoCoordinate(90, -45), 0, 1));
        // Mercator row 0 is the northern one, so at zoom 1 tile 0, 0 is the north-west quarter.
        assertBox(new double[] { -180, 0, 0, LAT }, mercator.getTileBbox(1, 0, 0));
        assertBox(new double[] { 90, -LAT, 180, -66.51326044311186 }, mercator.getTileBbox(2, 3, 3));
        // plate carree: 2 x 1 tiles at zoom 0, row 0 in the south
        assertBox(new double[] { 0, -90, 180, 90 }, plate.getTileBbox(0, 1, 0));
        assertBox(new double[] { 90, 0, 180, 90 }, plate.getTileBbox(1, 3, 1));
        // At zoom 3, -100, 40 lies 80 / 45 = 1.8 Mercator columns and about 3.0 rows from the
        // north, but 80 / 22.5 = 3.6 plate columns and 130 / 22.5 = 5.8 rows from the south.
        assertArrayEquals(new int[] { 1, 3 }, xy(mercator.tileForCoordinate(3, new GeoCoordinate(-100, 40))));
        assertArrayEquals(new int[] { 3, 5 }, xy(plate.tileForCoordinate(3, new GeoCoordinate(-100, 40))));
        // the world's edges and the Mercator poles fall in the edge tiles
        assertArrayEquals(new int[] { 7, 0 }, xy(mercator.tileForCoordinate(3, new GeoCoordinate(180, 90))));
        assertArrayEquals(new int[] { 0, 7 }, xy(mercator.tileForCoordinate(3, new GeoCoordinate(-180, -90))));
        assertArrayEquals(new int[] { 15, 7 }, xy(plate.tileForCoordinate(3, new GeoCoordinate(180, 90))));
        assertArrayEquals(new int[] { 0, 0 }, xy(plate.tileForCoordinate(3, new GeoCoordinate(-180, -90))));
    }

    @Test
    void indexRangesOfABox() {
        for (AbstractTileProvider p : new AbstractTileProvider[] { mercator, plate }) {
            int columns = p == mercator ? 8 : 16;
            // a tile's own bounds: its edges take in no neighbour
            assertArrayEquals(new int[] { 2, 5, 2, 5 }, p.tileIndexes(3, p.getTileBbox(3, 2, 5)));
            GridBbox b = p.getTileBbox(3, 2, 5);
            GridBbox wider = new GridBbox(b.getMinx() - 1e-3, b.getMiny(), b.getMaxx(), b.getMaxy() + 1e-3);
            // Widening west by 1e-3 adds column 1; widening north adds row 4 in Mercator, where
            // rows count from the north, but row 6 in plate carrée.
            assertArrayEquals(p == mercator ? new int[] { 1, 4, 2, 5 } : new int[] { 1, 5, 2, 6 }, p.tileIndexes(3, wider));
            // A null box, like one wider than the world, gives the whole grid, clamped to its last
            // column and row.
            assertArrayEquals(new int[] { 0, 0, columns - 1, 7 }, p.tileIndexes(3, null));
            assertArrayEquals(new int[] { 0, 0, columns - 1, 7 }, p.tileIndexes(3, new GridBbox(-200, -90, 200, 90)));
            // A box of zero size yields the single tile holding its point.
            assertArrayEquals(p == mercator ? new int[] { 1, 3, 1, 3 } : new int[] { 3, 4, 3, 4 }, p.tileIndexes(3, new GridBbox(-100, 10, -100, 10)));
        }
        assertArrayEquals(new int[] { 0, 0, 7, 7 }, mercator.tileIndexes(3, XyzTileProvider.WORLD_BBOX));
    }

    @Test
    void tilesFillTheViewEachAtTheViewPointOfItsNorthWestCorner() {
        Rectangle view = new Rectangle(0, 0, 500, 420);
        for (AbstractTileProvider p : new AbstractTileProvider[] { mercator, plate }) {
            int type = p.getProjectionType();
            // The coordinates near the antimeridian and the poles push the view past the world's
            // edge, so the range must clamp.
            for (GeoCoordinate c : new GeoCoordinate[] { new GeoCoordinate(-101.3, 40.1), new GeoCoordinate(-179.5, 84), new GeoCoordinate(179.9, -89) }) {
                Tile center = p.tileForCoordinate(2, c);
                // 250, 210 is the centre of the 500 by 420 view, where c is placed.
                p.placeTile(center, c, 250, 210);
                int[] range = p.computeTileRange(view, center);
                Rectangle2D bounds = TileAligner.toPixelBounds(view, c, 2, type);
                int last = type == 0 ? 3 : 7;
                // The view's world-pixel bounds are split into 256-pixel tiles and clamped to the
                // grid: last column 3 for Mercator and 7 for plate carrée at zoom 2, last row 3
                // for both.
                int[] expected = { (int) Math.max(0, Math.floor(bounds.getMinX() / 256)), (int) Math.max(0, Math.floor(bounds.getMinY() / 256)),
                        (int) Math.min(last, Math.floor(bounds.getMaxX() / 256)), (int) Math.min(3, Math.floor(bounds.getMaxY() / 256)) };
                assertArrayEquals(expected, range, p + " " + c.x);
                for (int y = range[1]; y <= range[3]; y++) {
                    for (int x = range[0]; x <= range[2]; x++) {
                        Tile t = new Tile(2, y, x);
                        p.alignTile(t, center);
                        GridBbox b = p.getTileBbox(2, x, y);
                        Point2D nw = TileAligner.geoToPixel(new GeoCoordinate(b.getMinx(), b.getMaxy()), bounds, 2, type, 256, 256);
                        assertEquals(nw.getX(), t.getPixelX(), 1e-6);
                        assertEquals(nw.getY(), t.getPixelY(), 1e-6);
                    }
                }
            }
        }
    }

    @Test
    void dragAndSingleTileAlignInBothProjections() {
        GisMap map = new GisMap();
        // Without a viewport, alignCenter has nothing to align and returns null.
        assertNull(TileAligner.alignCenter(map, new Point(1, 1), new Point(5, 5)));
        map.setViewport(new Rectangle(0, 0, 400, 300));
        for (int type = 0; type < 2; type++) {
            map.setProjectionType(type);
            map.setCenterPoint(-100 - type, 40);
            map.setZoom(4);
            double[] pressed = map.getLL(100, 200);
            // The new centre puts the point pressed at 100, 200 under 160, 150, as a drag keeps
            // the grabbed point under the cursor.
            map.setCenterPoint(TileAligner.alignCenter(map, new Point(100, 200), new Point(160, 150)));
            assertArrayEquals(pressed, map.getLL(160, 150), 1e-9);
        }
        Tile single = new Tile(4, 0, 0);
        // A tile aligned on its own spans the whole viewport, with the view's corner coordinates
        // as its box; the map is in projection type 1 here.
        TileAligner.align(single, map.getViewport(), map.getCenterPoint());
        double[] sw = map.getLL(0, 300), ne = map.getLL(400, 0);
        assertBox(new double[] { sw[0], sw[1], ne[0], ne[1] }, single.getBbox());
        assertArrayEquals(new double[] { 0, 0, 400, 300 }, new double[] { single.getPixelX(), single.getPixelY(), single.getWidth(), single.getHeight() });
    }

    @Test
    void providerUrlForms() {
        AbstractTileProvider bing = new VirtualEarthProvider(null), google = new GoogleRoadProvider(null), folder = new TilesPathProvider(null);
        bing.setBaseUrl("http://h");
        // Each quadkey digit is x bit + 2 * y bit, from the top: x 3 = 011 and y 5 = 101 give 2,
        // 1, 3.
        assertEquals("http://h/tiles/r213.png?g=1", bing.resolveUrl(new Tile(3, 5, 3)));
        assertEquals("http://h/tiles/r1.png?g=1", bing.resolveUrl(new Tile(1, 0, 1)));
        google.setBaseUrl("http://h/mt/v=");
        assertEquals("http://h/mt/v=w2.97&hl=en&x=3&y=5&z=3", google.resolveUrl(new Tile(3, 5, 3)));
        TileLayer wms = new TileLayer("http://h/wms", 1, "EPSG:4326", null);
        wms.setUrl("topp:states");
        // setUrl fills the WMS layers parameter; tile x 1 at zoom 0 is the eastern half, bbox
        // 0,-90,180,90.
        assertTrue(((AbstractTileProvider) wms.getProvider()).resolveUrl(new Tile(0, 0, 1)).startsWith(
                "http://h/wms?service=WMS&request=GetMap&version=1.1.1&format=image/png&layers=topp:states&styles=&srs=EPSG:4326&bbox=0.0,-90.0,180.0,90.0&"));
        folder.setBaseUrl("/tmp/tiles");
        // A folder base becomes a file URL with a zoom/x/y path.
        assertEquals("file:/tmp/tiles/3/3/5.png", folder.resolveUrl(new Tile(3, 5, 3)));
        // Bing's host without a base url follows bingmap.locale
        assertEquals("http://ecn.t4.tiles.virtualearth.net", ((AbstractTileProvider) new TileLayer(null, 13, "b", null).getProvider()).getBaseUrl());
        GisManager.registerDefaultSetting("bingmap.locale", "CN");
        try {
            assertEquals("http://r3.tiles.ditu.live.com", ((AbstractTileProvider) new TileLayer(null, 13, "b", null).getProvider()).getBaseUrl());
        } finally {
            // The setting is global, so it is put back in finally.
            GisManager.registerDefaultSetting("bingmap.locale", "en");
        }
    }
}
