/*
 * Checks that installing GisNetworkAdapter on a TNetwork keeps plain nodes and regions placed at
 * their geographical coordinates as the GisMap pans and zooms, and that mouse drags, the wheel and
 * double-clicks on the canvas drive the map. It also checks that uninstalling restores the
 * network's own view. Each test gets a fresh Net from setUp, built on the event dispatch thread,
 * and tearDown disposes its frame. Mouse events are dispatched through onEdt, which waits, so a
 * following assertion sees their effect; effects that arrive later are polled with await.
 */
package calralia.gis;

import static calralia.gis.GisTestSupport.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.ScrollPaneConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import calralia.BTSAntenna;
import calralia.Element;
import calralia.GeoCoordinate;
import calralia.Group;
import calralia.Link;
import calralia.Node;
import calralia.ShapeNode;
import calralia.TDataBox;
import calralia.gis.impl.paint.GisMap;
import calralia.gis.utils.GisToolkits;
import calralia.network.InteractionModeFactory;
import calralia.network.TNetwork;

public class GisNetworkAdapterTest {

    /**
     * A network with a node at Denver, the adapter installed, an OSM layer at zoom 5 around
     * (-106, 40), shown in an 800 x 600 frame; and mouse events sent to its canvas.
     */
    public static final class Net {
        public final TNetwork net = new TNetwork();
        /**
         * Built on the network but not installed; installAdapter runs later on the event dispatch
         * thread.
         */
        public final GisNetworkAdapter adapter = new GisNetworkAdapter(net);
        public final Node node = new Node();
        /**
         * Not final because it is assigned inside the event-thread lambda, after installAdapter
         * has created the map.
         */
        public GisMap map;
        public final JFrame frame;

        public Net() {
            // GisMap's class must initialise under the granted licence answer before
            // installAdapter builds a map; once the class is initialised, Class.forName does not
            // initialise it again.
            permitGis();
            // Registers the service's settings before any layer is added, so the layer's tile base
            // resolves to the running service.
            mapService();
            // The coordinates are set before the node enters the data box, so the adapter places
            // it when it installs.
            node.putClientProperty("geocoordinates", new GeoCoordinate(-104.99, 39.74));
            net.getDataBox().addElement(node);
            onEdt(() -> {
                adapter.installAdapter();
                map = (GisMap) adapter.getMap();
                map.addLayer("osm", 5);
                map.setZoom(5);
                map.setCenterPoint(-106, 40);
            });
            // The frame is shown only after install, so the map gets its viewport from the canvas
            // once the layout is done.
            frame = show(net, 800, 600);
            // The viewport is set after the frame lays out, so the constructor polls for it
            // instead of reading it at once.
            assertTrue(await(() -> map.getViewport() != null));
        }

        public void mouse(int id, int x, int y, int button, int clicks) {
            JComponent c = net.getCanvas();
            // Pressed and dragged events carry the button-down mask, so the drag reads as a held
            // button; released and clicked events carry none.
            int mask = id == MOUSE_PRESSED || id == MOUSE_DRAGGED ? InputEvent.getMaskForButton(button) : 0;
            // Drag events report no button, as AWT reports them, so only the mask shows which
            // button is held.
            onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, clicks, false, id == MOUSE_DRAGGED ? 0 : button)));
        }

        public void drag(int button, int x0, int y0, int x1, int y1) {
            // The drag goes to its end point in one dragged event.
            mouse(MOUSE_PRESSED, x0, y0, button, 1);
            mouse(MOUSE_DRAGGED, x1, y1, button, 0);
            mouse(MOUSE_RELEASED, x1, y1, button, 1);
        }

        public void click(int x, int y, int clicks) {
            // The same click count goes on all three events, so passing 2 makes a double-click.
            mouse(MOUSE_PRESSED, x, y, BUTTON1, clicks);
            mouse(MOUSE_RELEASED, x, y, BUTTON1, clicks);
            mouse(MOUSE_CLICKED, x, y, BUTTON1, clicks);
        }

        public double[] ll(double x, double y) {
            return map.getLL(x, y);
        }

        /** Asserts that the geographical position shows at that viewport point (within a pixel). */
        public void assertShows(double[] ll, double x, double y) {
            double[] xy = map.getXY(ll[0], ll[1]);
            assertEquals(x, xy[0], 1, "x");
            assertEquals(y, xy[1], 1, "y");
        }

        public void dispose() {
            onEdt(frame::dispose);
        }
    }

    private Net n;

    @BeforeAll
    static void permit() {
        permitGis();
    }

    @BeforeEach
    void setUp() {
        n = new Net();
    }

    @AfterEach
    void tearDown() {
        n.dispose();
    }

    /**
     * The element's centre, its top-left plus half its size, must match the map point of its
     * coordinates to within 1e-6.
     */
    private static void assertPlaced(Element e, GeographyMap map) {
        GeoCoordinate c = (GeoCoordinate) e.getClientProperty("geocoordinates");
        double[] xy = map.getXY(c.getLongitude(), c.getLatitude());
        assertEquals(xy[0], e.getX() + e.getWidth() / 2, 1e-6);
        assertEquals(xy[1], e.getY() + e.getHeight() / 2, 1e-6);
    }

    private static double[] geo(Element e) {
        GeoCoordinate c = (GeoCoordinate) e.getClientProperty("geocoordinates");
        return new double[] { c.getLongitude(), c.getLatitude() };
    }

    @Test
    void installPlacesNodesAndUninstallRestoresTheView() {
        TNetwork net = n.net;
        GisMap map = n.map;
        assertPlaced(n.node, map);
        Node added = new Node();
        // The added node has no coordinates, so the adapter derives them from its centre, (110,
        // 110) for a 20 by 20 node, and leaves its location as it is.
        added.setLocation(100, 100);
        onEdt(() -> net.getDataBox().addElement(added));
        assertArrayEquals(map.getLL(110, 110), geo(added), 1e-9);
        assertEquals(100, added.getX(), 1e-6);
        // the user drags the node (its centre) 30 right and 20 down
        double cx = n.node.getX() + 10, cy = n.node.getY() + 10;
        // Kept to show that dragging a node moves only the node and does not pan the map.
        GeoCoordinate center = map.getCenterPoint();
        n.drag(BUTTON1, (int) cx, (int) cy, (int) cx + 30, (int) cy + 20);
        // On the drop, the node's coordinates are taken from the point where its centre ends up.
        assertArrayEquals(map.getLL(cx + 30, cy + 20), geo(n.node), 1e-9);
        assertEquals(center, map.getCenterPoint(), "the map did not pan");
        // After a pan and then a zoom, both nodes must be moved back over their coordinates.
        onEdt(() -> map.setCenterPoint(-100, 38));
        assertPlaced(n.node, map);
        assertPlaced(added, map);
        onEdt(() -> map.setZoom(7));
        assertPlaced(n.node, map);
        assertPlaced(added, map);

        onEdt(n.adapter::unInstallAdapter);
        // Uninstalling restores the scrollbar policies, a toolbar holding only the default mode
        // button, the default interaction handlers and no background.
        assertEquals(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, net.getCanvasScrollPane().getHorizontalScrollBarPolicy());
        assertEquals(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, net.getCanvasScrollPane().getVerticalScrollBarPolicy());
        assertEquals(1, net.getToolbar().getComponentCount());
        assertTrue(net.getToolbar().getComponent(0) instanceof TNetwork.DefaultModeButton);
        assertEquals(classes(InteractionModeFactory.getDefaultMode(net).getHandlers()), classes(net.getInteractionMode().getHandlers()));
        assertNull(net.getCurrentBackground());
        double x = n.node.getX();
        onEdt(() -> map.setCenterPoint(-90, 30));
        // A delta of 0: once uninstalled, the node must not move at all when the map pans.
        assertEquals(x, n.node.getX(), 0, "no longer follows the map");
        // installed on a network already shown, the map takes the view's viewport at once
        onEdt(n.adapter::installAdapter);
        // The map's viewport equals the scroll pane's visible rectangle as soon as installAdapter
        // returns.
        assertEquals(net.getCanvasScrollPane().getViewport().getVisibleRect(), n.adapter.getMap().getViewport());
        onEdt(n.adapter::unInstallAdapter);
    }

    /**
     * Handler instances differ between modes, so the modes are compared by their handler classes,
     * in order.
     */
    private static List<Class<?>> classes(Object[] os) {
        return Arrays.stream(os).<Class<?>>map(Object::getClass).toList();
    }

    @Test
    void regionFollowsPanAndZoom() {
        // Four corners, clockwise from the north-west one.
        GeoCoordinate[] co = { new GeoCoordinate(-109.05, 41), new GeoCoordinate(-102.05, 41), new GeoCoordinate(-102.05, 37),
                new GeoCoordinate(-109.05, 37) };
        ShapeNode region = new ShapeNode();
        // the last corner is within the zoom's tolerance of the one before it, so it is left out
        region.putClientProperty("shape_bounds", new java.util.Vector<>(List.of(co[0], co[1], co[2], co[3], new GeoCoordinate(-109.04, 37))));
        onEdt(() -> n.net.getDataBox().addElement(region));
        // Each of the region's four screen points must equal its corner converted to screen by the
        // map.
        Runnable check = () -> {
            List<?> points = region.getPoints();
            assertEquals(4, points.size());
            for (int i = 0; i < 4; i++) {
                assertEquals(GisToolkits.convertLatLongToScreen(n.map, co[i]), points.get(i));
            }
        };
        check.run();
        onEdt(() -> n.map.setCenterPoint(-104, 38));
        check.run();
        onEdt(() -> n.map.setZoom(6));
        check.run();
        onEdt(() -> n.map.setZoom(n.map.getZoomUpLimit()));
        // At the highest zoom only the first corner is compared.
        assertEquals(GisToolkits.convertLatLongToScreen(n.map, co[0]), region.getPoints().get(0));

        // installed and given a layer before its network shows, the region is drawn once the view has a viewport
        TNetwork early = new TNetwork();
        GisNetworkAdapter adapter = new GisNetworkAdapter(early);
        ShapeNode shown = new ShapeNode();
        shown.putClientProperty("shape_bounds", region.getClientProperty("shape_bounds"));
        early.getDataBox().addElement(shown);
        onEdt(() -> {
            adapter.installAdapter();
            adapter.getMap().addLayer("osm", 5);
            adapter.getMap().setZoom(5);
            adapter.getMap().setCenterPoint(-106, 40);
        });
        JFrame frame = show(early, 800, 600);
        // Waits for both the viewport and the region's four points, since the region is drawn only
        // after the view has a viewport.
        assertTrue(await(() -> adapter.getMap().getViewport() != null && shown.getPoints().size() == 4));
        assertEquals(GisToolkits.convertLatLongToScreen(adapter.getMap(), co[0]), shown.getPoints().get(0));
        // This frame is the test's own, so the test disposes it; tearDown disposes only the
        // fixture's frame.
        onEdt(frame::dispose);
    }

    @Test
    void visibleElementsBoundsSpanTheElementsWestToEastAndSouthToNorth() {
        Node other = new Node();
        // Like the node added in the first test, this one gets its coordinates from its centre
        // when it is added.
        other.setLocation(300, 200);
        onEdt(() -> n.net.getDataBox().addElement(other));
        for (double[] center : new double[][] { { -106, 40 }, { -80, 25 } }) {
            onEdt(() -> n.map.setCenterPoint(center[0], center[1]));
            Rectangle a = n.node.getBounds(), b = other.getBounds();
            Rectangle u = a.union(b);
            // The north-west corner comes from the union's top-left and the south-east corner from
            // its bottom-right.
            double[] nw = n.ll(u.x, u.y), se = n.ll(u.x + u.width, u.y + u.height);
            assertTrue(center[0] == -106 || u.x + u.width < 0 && u.y + u.height < 0, "the second time, all lie off the upper left");
            // The expected box runs from west to east in x and from south to north in y, with
            // height north latitude minus south latitude.
            assertEquals(new Rectangle2D.Double(nw[0], se[1], se[0] - nw[0], nw[1] - se[1]), GisToolkits.getVisibleElementsBounds(n.net, n.map));
        }
    }

    @Test
    void elementsAddedToAReplacedDataBoxArePlaced() {
        TDataBox box = new TDataBox();
        // Elements added to the new box must still be placed, so the adapter has to follow the
        // replaced data box.
        onEdt(() -> n.net.setDataBox(box));
        Node added = new Node();
        added.putClientProperty("geocoordinates", new GeoCoordinate(-100, 38));
        onEdt(() -> box.addElement(added));
        assertPlaced(added, n.map);
    }

    @Test
    void draggingTheBackgroundPansTheMap() {
        double[] ll = n.ll(100, 100);
        // No history before the pan; the background drag must add an entry that canGoBack reports.
        assertFalse(n.map.canGoBack());
        n.drag(BUTTON1, 100, 100, 160, 140);
        // A drag of (60, 40) must carry the point first seen at (100, 100) to (160, 140).
        n.assertShows(ll, 160, 140);
        assertTrue(n.map.canGoBack());
        assertPlaced(n.node, n.map);
    }

    @Test
    void wheelZoomsAtTheMouse() {
        double[] ll = n.ll(600, 200);
        JComponent c = n.net.getCanvas();
        // A wheel rotation of -1 at (600, 200) must zoom in one level, from 5 to 6, about the
        // mouse.
        onEdt(() -> c.dispatchEvent(new MouseWheelEvent(c, MOUSE_WHEEL, 0, 0, 600, 200, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1)));
        assertEquals(6, n.map.getZoom());
        // Zooming about the mouse keeps the geographical point under it at the same viewport
        // point.
        n.assertShows(ll, 600, 200);
        assertEquals(-1, n.map.getMapMode());
        // the wheel zooms in map mode 0, so the nodes follow on the relocation timer's tick
        assertTrue(await(() -> Math.abs(n.node.getX() + 10 - n.map.getXY(-104.99, 39.74)[0]) < 1e-6));
    }

    @Test
    void doubleClickZoomsInAtThePointOnlyWhenAskedAndNotOnANode() {
        // Zoom-in by double-click is off by default, so the zoom stays at 5.
        n.click(200, 150, 2);
        assertEquals(5, n.map.getZoom());
        n.adapter.setZoomInByDoubleClick(true);
        int nx = (int) n.node.getX() + 10, ny = (int) n.node.getY() + 10;
        // A double-click on the node's centre selects the node instead of zooming.
        n.click(nx, ny, 2);
        assertEquals(5, n.map.getZoom(), "a node was selected");
        double[] ll = n.ll(200, 150);
        n.click(200, 150, 2);
        assertEquals(6, n.map.getZoom());
        // After the zoom the map is centred on the point that was under the double-click.
        assertArrayEquals(ll, new double[] { n.map.getCenterPoint().getLongitude(), n.map.getCenterPoint().getLatitude() }, 1e-9);
    }

    @Test
    void onlyPlainNodesArePlacedAndGroupsPassCoordinatesToTheirChildren() {
        Node a = new Node(), b = new Node();
        // BTSAntenna, Link, ShapeNode and Group are compared with Node by exact class, so only the
        // last element gets a screen location.
        Element[] es = { new BTSAntenna(), new Link(a, b), new ShapeNode(), new Group(), new Node() };
        for (Element e : es) {
            e.putClientProperty("geocoordinates", new GeoCoordinate(-104, 40));
            Point2D p = GisToolkits.getScreenLocation(e, n.map);
            assertEquals(e.getClass() == Node.class, p != null, e.toString());
        }
        // The plain node's screen location is the map point of its coordinates.
        assertArrayEquals(n.map.getXY(-104, 40), new double[] { GisToolkits.getScreenLocation(es[4], n.map).getX(), GisToolkits.getScreenLocation(es[4], n.map).getY() }, 1e-9);
        assertNull(GisToolkits.getScreenLocation(a, n.map), "no coordinates");
        Group g = new Group();
        g.addChild(a);
        a.setLocation(200, 100);
        onEdt(() -> n.net.getDataBox().addElement(g));
        // The group's child gets coordinates from its centre, (210, 110), while the group itself
        // gets none.
        assertArrayEquals(n.map.getLL(210, 110), geo(a), 1e-9);
        assertNull(g.getClientProperty("geocoordinates"));
    }
}
