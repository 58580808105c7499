/*
 * Builds a network with four nodes placed by geographic coordinate, installs the GIS adapter with
 * an osm layer, and turns on the Voronoi display with a filter that leaves one node out. It then
 * shows the network at 700×500 and samples canvas pixels beside each node. The samples are taken
 * after setup, after a pan, after a zoom change, after an area colour generator is set, and after
 * the display is hidden. With no generator set, a site's cell is expected in that node's border
 * colour.
 */
package calralia.gis.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.RepaintManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.Element;
import calralia.GeoCoordinate;
import calralia.Node;
import calralia.gis.GisNetworkAdapter;
import calralia.gis.GisTestSupport;
import calralia.gis.cache.TileBackground;
import calralia.network.TNetwork;

class VoronoiOverlayTest {

    private static JFrame frame;

    @BeforeAll
    static void permit() {
        GisTestSupport.permitGis();
        GisTestSupport.mapService();
    }

    @AfterAll
    static void close() {
        if (frame != null) {
            GisTestSupport.onEdt(frame::dispose);
        }
    }

    /**
     * Stores the position under the "geocoordinates" client property, through which the adapter
     * places the node. The border colour doubles as the expected default cell colour.
     */
    private static Node node(TNetwork network, double lon, double lat, Color border) {
        Node n = new Node();
        n.putClientProperty("geocoordinates", new GeoCoordinate(lon, lat));
        n.setBorderColor(border);
        network.getDataBox().addElement(n);
        return n;
    }

    @Test
    void backgroundPaintsTheCellsOfTheChosenElementsWhereverTheyGo() {
        TNetwork network = new TNetwork();
        Node[] sites = {node(network, -104.99, 39.74, new Color(200, 30, 30)), node(network, -111.89, 40.76, new Color(30, 160, 30)),
            node(network, -106.65, 35.08, new Color(30, 30, 200))};
        // This node lies among the three sites. The filter set below excludes it, so it must get
        // no cell.
        Node other = node(network, -100.5, 37.5, new Color(120, 20, 140));
        GisNetworkAdapter adapter = new GisNetworkAdapter(network);
        // All of the setup runs on the EDT in one task. The filter is set before the Voronoi graph
        // is enabled.
        GisTestSupport.onEdt(() -> {
            adapter.installAdapter();
            adapter.getMap().addLayer("osm", 5);
            adapter.getMap().setZoom(5);
            adapter.getMap().setCenterPoint(-106, 38);
            adapter.setVoronoiElementFilter(e -> e != other);
            adapter.enableVoronoiGraphVisible(true);
        });
        frame = GisTestSupport.show(network, 700, 500);
        // Waits until the map has a viewport, which means the canvas has been laid out and pixels
        // can be sampled.
        assertTrue(GisTestSupport.await(() -> adapter.getMap().getViewport() != null));
        Function<Element, Color> border = Element::getBorderColor;
        assertCells(network, sites, other, border);

        Point before = sites[0].getCenterLocation();
        // Panning from (300,200) to (260,230) is an offset of (-40,+30). The next line expects the
        // site's screen centre to move by exactly that amount.
        GisTestSupport.onEdt(() -> ((TileBackground) network.getCurrentBackground()).panMap(new Point(300, 200), new Point(260, 230)));
        assertEquals(new Point(before.x - 40, before.y + 30), sites[0].getCenterLocation());
        assertCells(network, sites, other, border);
        GisTestSupport.onEdt(() -> adapter.getMap().setZoom(4));
        // Changing the zoom moves the sites elsewhere on screen, and the cells are then checked at
        // their new places.
        assertNotEquals(new Point(before.x - 40, before.y + 30), sites[0].getCenterLocation());
        assertCells(network, sites, other, border);

        Function<Element, Color> generated = e -> e.getBorderColor().brighter();
        GisTestSupport.onEdt(() -> {
            adapter.getVoronoiDiagram().setAreaColorGenerator(e -> generated.apply((Element) e));
            // The graph is enabled again after the generator is set. From then on the cells are
            // expected in the brighter generated colours.
            adapter.enableVoronoiGraphVisible(true);
        });
        assertCells(network, sites, other, generated);
        GisTestSupport.onEdt(() -> {
            RepaintManager repaints = RepaintManager.currentManager(network.getCanvas());
            // Marks the canvas clean first, so that a dirty region seen afterwards can only come
            // from hiding the graph.
            repaints.markCompletelyClean(network.getCanvas());
            adapter.enableVoronoiGraphVisible(false);
            assertFalse(repaints.getDirtyRegion(network.getCanvas()).isEmpty(), "the canvas repaints");
        });
        // A null colour asks `assertCells` to check that the cells are gone.
        assertCells(network, sites, other, null);
    }

    /** Beside each site, off its box, its cell shows in the expected colour (none: hidden). */
    private static void assertCells(TNetwork network, Node[] sites, Node other, Function<Element, Color> colour) {
        BufferedImage image = GisTestSupport.snapshot(network.getCanvas());
        for (Node site : sites) {
            Point c = site.getCenterLocation();
            // Samples 18 px right of, left of and above each centre. These points lie outside the
            // node's own box but inside its cell.
            for (int[] d : new int[][]{{18, 0}, {-18, 0}, {0, -18}}) {
                int rgb = image.getRGB(c.x + d[0], c.y + d[1]);
                if (colour != null) {
                    assertEquals(colour.apply(site).getRGB(), rgb, "cell of the site at " + c);
                } else {
                    // When hidden, the sampled pixel must not match the site's border colour,
                    // which is the default cell colour.
                    assertNotEquals(site.getBorderColor().getRGB(), rgb);
                }
            }
        }
        Point c = other.getCenterLocation();
        // Only one sample, 18 px to the right, is taken for the excluded node.
        assertNotEquals(other.getBorderColor().getRGB(), image.getRGB(c.x + 18, c.y), "the element left out has no cell");
    }
}
