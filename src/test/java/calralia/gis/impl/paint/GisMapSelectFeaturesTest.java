/*
 * Shows a network with the GIS adapter at zoom 5, centred on (-106,39), in an 800×600 frame, and
 * records the type of every map event. `select()` runs one selection on the EDT and expects
 * exactly one event, of type 4. It returns the selected feature IDs, and checks that each
 * `ShapeNode` on the network is filled and outlined in `Color.GREEN.brighter()` and that the
 * nodes' "shape_bounds" equal the features' points in the same order. The test selects by
 * attribute, by point and by rectangle, and then by a value that matches nothing.
 */
package calralia.gis.impl.paint;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.ShapeNode;
import calralia.gis.GeographyFeature;
import calralia.gis.GisNetworkAdapter;
import calralia.gis.GisTestSupport;
import calralia.network.TNetwork;

class GisMapSelectFeaturesTest {
    static JFrame frame;
    static TNetwork network;
    static GisMap map;
    /**
     * Static and shared with the listener added in `setUp`; `select()` clears it before each
     * selection.
     */
    static final List<Integer> events = new ArrayList<>();

    @BeforeAll
    static void setUp() {
        GisTestSupport.permitGis();
        GisTestSupport.mapService();
        GisTestSupport.onEdt(() -> {
            network = new TNetwork();
            GisNetworkAdapter adapter = new GisNetworkAdapter(network);
            adapter.installAdapter();
            map = (GisMap) adapter.getMap();
            map.setZoom(5);
            map.setCenterPoint(-106, 39);
            map.addMapListener(e -> events.add(e.getEventType()));
        });
        frame = GisTestSupport.show(network, 800, 600);
        assertTrue(GisTestSupport.await(() -> map.getViewport() != null));
    }

    @AfterAll
    static void tearDown() {
        GisTestSupport.onEdt(frame::dispose);
    }

    /** Selects on the EDT; answers the selected ids, checking they show as the only green shapes. */
    static String select(Runnable selection) {
        events.clear();
        GisTestSupport.onEdt(selection);
        assertEquals(List.of(4), events);
        List<String> ids = new ArrayList<>();
        List<Object> points = new ArrayList<>();
        for (GeographyFeature f : map.getSelectedFeatures()) {
            ids.add(f.getID());
            points.add(f.getPoints());
        }
        List<Object> shapes = new ArrayList<>();
        for (Object e : network.getDataBox().getAllElements()) {
            if (e instanceof ShapeNode) {
                ShapeNode s = (ShapeNode) e;
                assertEquals(Color.GREEN.brighter(), s.getCustomDrawFillColor());
                assertEquals(Color.GREEN.brighter(), s.getCustomDrawOutlineColor());
                shapes.add(s.getClientProperty("shape_bounds"));
            }
        }
        // The shapes must match the selected features one for one, which also shows that shapes
        // from an earlier selection were removed.
        assertEquals(points, shapes);
        return String.join(",", ids);
    }

    static double[] xy(double lon, double lat) {
        return map.getXY(lon, lat);
    }

    @Test
    void selectionsShowOnTheNetworkAndReplaceEachOther() {
        assertEquals("states.1", select(() -> map.selectFeatures("STATE_ABBR", 4, "CO")));
        double[] slc = xy(-111.89, 40.76);
        assertEquals("states.3", select(() -> map.selectFeatures(slc[0], slc[1])));
        double[] sw = xy(-105, 40), ne = xy(-103, 41.5);
        // Screen y grows downward, so the rectangle's top comes from the north-east corner and its
        // height is the south-west y minus the north-east y.
        Rectangle2D rect = new Rectangle2D.Double(sw[0], ne[1], ne[0] - sw[0], sw[1] - ne[1]);
        assertEquals("states.1,states.2,states.6", select(() -> map.selectFeatures(rect)));
        Rectangle2D area = map.getSelectedFeaturesArea();
        // The selected area is the union of the three selected states' extents: (-111.05,37) to
        // (-95.3,45).
        assertArrayEquals(new double[]{-111.05, 37, -95.3, 45}, new double[]{area.getMinX(), area.getMinY(), area.getMaxX(), area.getMaxY()}, 1e-9);
        // An attribute value that matches no feature leaves an empty selection, an empty ID string
        // and a null area.
        assertEquals("", select(() -> map.selectFeatures("PERSONS", 2, "9999999")));
        assertNull(map.getSelectedFeaturesArea());
    }
}
