/*
 * Runs one long scenario over the ten GIS toolbar buttons of a shared `Net` fixture. Each step
 * relies on the state the previous step left behind: the zoom levels 6 and 5, the zoom-back
 * history, and the active tool. Buttons are pressed with `doClick` on the EDT, and each press is
 * checked through the map mode it sets: -1 for default and magnifier, 3 pan, 0 zoom in, 1 zoom
 * out, 5 distance and 7 query. The helpers read the centre, the classes of the current handlers,
 * components of the layered pane, the `ShapeNode`s in the data box, and any showing dialog.
 */
package calralia.gis.gadget.actionbuttons;

import static calralia.gis.GisTestSupport.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.CalraLiaConst;
import calralia.Element;
import calralia.GeoCoordinate;
import calralia.ShapeNode;
import calralia.gis.GisNetworkAdapterTest.Net;
import calralia.gis.gadget.GisOverviewPanel;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.inputhandler.CustomSelectionInteraction;
import calralia.gis.gadget.inputhandler.DefaultGisInterHandler;
import calralia.gis.gadget.inputhandler.DistanceInputHandler;
import calralia.internal.gis.gadget.Magnifier;
import calralia.internal.gis.util.GisUtil;
import calralia.network.InteractionModeFactory;
import calralia.network.inputhandler.InputHandler;

class GisToolbarTest {

    private static Net n;

    @BeforeAll
    static void setUp() {
        permitGis();
        n = new Net();
    }

    @AfterAll
    static void tearDown() {
        n.dispose();
    }

    private static void press(AbstractButton b) {
        onEdt(b::doClick);
    }

    private static double[] center() {
        return new double[] { n.map.getCenterPoint().getLongitude(), n.map.getCenterPoint().getLatitude() };
    }

    private static List<Class<?>> handlers() {
        // Handler classes of the current interaction mode, in the mode's own order.
        return Arrays.stream(n.net.getInteractionMode().getHandlers()).<Class<?>>map(Object::getClass).toList();
    }

    /**
     * Returns the first component of the given type in that layer of the network's layered pane,
     * or null if there is none.
     */
    private static <T> T inPane(Class<T> type, int layer) {
        JLayeredPane pane = n.net.getLayeredPane();
        return Arrays.stream(pane.getComponentsInLayer(layer)).filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    @Test
    void eachButtonDoesItsJob() {
        Component[] c = n.net.getToolbar().getComponents();
        // The exact toolbar order is asserted, so the indices b[0]…b[9] below map onto these
        // classes.
        assertEquals(List.of(GisNetworkDefaultButton.class, GisNetworkPanButton.class, GisNetworkZoomInButton.class, GisNetworkZoomOutButton.class,
                GisNetworkZoomResetButton.class, GisNetworkZoomBackButton.class, GisDistanceButton.class, GisMagnifierButton.class, GisOverviewButton.class,
                GisQueryButton.class), Arrays.stream(c).map(Object::getClass).toList());
        // Copying into an `AbstractButton[]` works only because all ten components are buttons.
        AbstractButton[] b = Arrays.copyOf(c, 10, AbstractButton[].class);

        // default
        onEdt(() -> {
            // Starts from the default interaction mode with map mode 3, so the default button is
            // seen to change the mode to -1.
            n.net.setInteractionMode(InteractionModeFactory.getDefaultMode(n.net));
            n.map.setMapMode(3);
        });
        press(b[0]);
        assertEquals(-1, n.map.getMapMode());
        assertEquals(DefaultGisInterHandler.class, handlers().get(0));
        assertTrue(handlers().contains(CustomSelectionInteraction.class));

        // pan: a drag pans even when it starts on a node
        press(b[1]);
        assertEquals(3, n.map.getMapMode());
        // Latitude and longitude at the node's corner offset by (10,10). After a pan the node must
        // still sit there geographically.
        double[] nodeGeo = n.ll(n.node.getX() + 10, n.node.getY() + 10);
        int x = (int) n.node.getX() + 10, y = (int) n.node.getY() + 10;
        double[] ll = n.ll(x, y);
        // The drag starts on the node and moves by (-80,+40). `assertShows` checks that the
        // pressed geographic point now lies under the end point, meaning the map panned.
        n.drag(BUTTON1, x, y, x - 80, y + 40);
        n.assertShows(ll, x - 80, y + 40);
        // The node kept its geographic place and moved with the map; it was not dragged by itself.
        assertArrayEquals(nodeGeo, n.ll(n.node.getX() + 10, n.node.getY() + 10), 1e-6);

        // zoom in and out at the click
        press(b[2]);
        assertEquals(0, n.map.getMapMode());
        ll = n.ll(600, 200);
        // A single click in zoom-in mode raises the zoom to 6 and centres the map on the clicked
        // point. The zoom-out click below brings it back to 5 and centres on its own point.
        n.click(600, 200, 1);
        assertEquals(6, n.map.getZoom());
        assertArrayEquals(ll, center(), 1e-9);
        press(b[3]);
        assertEquals(1, n.map.getMapMode());
        ll = n.ll(150, 400);
        n.click(150, 400, 1);
        assertEquals(5, n.map.getZoom());
        assertArrayEquals(ll, center(), 1e-9);

        // reset to the middle of the layers' bounds at the low zoom; the default button is selected
        double[] before = center();
        // Reset centres the map on the middle of the layers' geographic bounds at the low zoom
        // limit, and reselects the default button.
        press(b[4]);
        GridBbox g = n.map.getGeoBounds();
        assertArrayEquals(new double[] { (g.getMinx() + g.getMaxx()) / 2, (g.getMiny() + g.getMaxy()) / 2 }, center(), 1e-9);
        assertEquals(n.map.getZoomLowLimit(), n.map.getZoom());
        assertTrue(b[0].isSelected());

        // zoom back, step by step, then the message when there is nothing to go back to
        press(b[5]);
        assertEquals(5, n.map.getZoom());
        assertArrayEquals(before, center(), 1e-9);
        // Steps back until the history is empty. That ends at zoom 5 and centre (-106,40), the
        // fixture's starting view.
        while (n.map.canGoBack()) {
            press(b[5]);
        }
        assertEquals(5, n.map.getZoom());
        assertArrayEquals(new double[] { -106, 40 }, center(), 1e-9);
        // Uses `invokeLater` instead of `onEdt` because the message dialog is modal and would
        // block. The test then polls for a showing `JDialog`.
        SwingUtilities.invokeLater(b[5]::doClick);
        assertTrue(await(() -> dialog() != null));
        JDialog d = dialog();
        JOptionPane pane = (JOptionPane) d.getContentPane().getComponent(0);
        assertEquals(GisUtil.getString("error_zoomback"), pane.getMessage());
        assertNotNull(pane.getMessage());
        onEdt(d::dispose);

        // distance: clicks add points, the dashed line follows the mouse, a double-click clears
        press(b[6]);
        assertEquals(5, n.map.getMapMode());
        // In distance mode the first handler is the `DistanceInputHandler`.
        DistanceInputHandler h = (DistanceInputHandler) n.net.getInteractionMode().getHandlers()[0];
        n.click(100, 100, 1);
        n.click(200, 150, 1);
        n.mouse(MOUSE_MOVED, 260, 300, 0, 0);
        Graphics2D gr = mock(Graphics2D.class);
        // A mock `Graphics2D` records what `mark` draws: a dashed stroke, one line between the two
        // clicked points, and one line from the last point to the mouse.
        h.mark(gr);
        verify(gr).setStroke(CalraLiaConst.DASHED_STROKE);
        verify(gr).drawLine(100, 100, 200, 150);
        verify(gr).drawLine(200, 150, 260, 300);
        // A double-click clears the points, so `mark` then draws no line.
        n.click(200, 150, 2);
        Graphics2D cleared = mock(Graphics2D.class);
        h.mark(cleared);
        verify(cleared, never()).drawLine(anyInt(), anyInt(), anyInt(), anyInt());

        // magnifier: on at layer 30 following the mouse, showing the map; off when another tool is chosen
        press(b[7]);
        assertEquals(-1, n.map.getMapMode());
        // The magnifier lives in layer 30 of the layered pane.
        Magnifier m = inPane(Magnifier.class, 30);
        assertTrue(m.isVisible());
        n.mouse(MOUSE_MOVED, 300, 250, 0, 0);
        Point p = SwingUtilities.convertPoint(n.net.getCanvas(), 300, 250, m.getParent());
        // The magnifier is a 150×150 box centred on the mouse, with the mouse point converted into
        // the coordinates of the magnifier's parent.
        assertEquals(new Rectangle(p.x - 75, p.y - 75, 150, 150), m.getBounds());
        // The pixel at (40,75) must end up neither white nor transparent, which shows map content
        // in the lens.
        assertTrue(await(() -> snapshot(m).getRGB(40, 75) != Color.WHITE.getRGB() && snapshot(m).getRGB(40, 75) != 0));

        // overview: on and off, in the bottom-right corner of the layered pane
        press(b[8]);
        // Picking another tool hides the magnifier.
        assertFalse(m.isVisible());
        GisOverviewPanel o = inPane(GisOverviewPanel.class, 0);
        assertTrue(o.isVisible());
        JLayeredPane lp = n.net.getLayeredPane();
        // The overview is 200×150, placed flush with the layered pane's bottom-right corner.
        assertEquals(new Rectangle(lp.getWidth() - 200, lp.getHeight() - 150, 200, 150), o.getBounds());
        assertTrue(await(() -> Arrays.stream(snapshot(o).getRGB(0, 0, 200, 150, null, 0, 200)).anyMatch(v -> v == Color.RED.getRGB())), "main area");
        onEdt(() -> n.frame.setSize(700, 500));
        // After the frame is resized, the overview moves so it stays in the corner.
        assertTrue(await(() -> lp.getWidth() < 750 && o.getBounds().equals(new Rectangle(lp.getWidth() - 200, lp.getHeight() - 150, 200, 150))));
        press(b[8]);
        assertFalse(o.isVisible());

        // query: a right-drag rectangle over Colorado selects it, shown as a green region; an empty one clears it
        press(b[9]);
        assertEquals(7, n.map.getMapMode());
        // Screen positions of the corners (-108,40.5) and (-106,39.5), used for a right-button
        // drag.
        double[] a = n.map.getXY(-108, 40.5), z = n.map.getXY(-106, 39.5);
        n.drag(BUTTON3, (int) a[0], (int) a[1], (int) z[0], (int) z[1]);
        List<ShapeNode> shapes = shapes();
        assertEquals(1, shapes.size());
        ShapeNode s = shapes.get(0);
        assertEquals(Color.GREEN.brighter(), s.getCustomDrawFillColor());
        // The selected region's bounds must match the screen positions of (-109.05,41) and
        // (-102.05,37) within 1 px.
        double[] nw = n.map.getXY(-109.05, 41), se = n.map.getXY(-102.05, 37);
        Rectangle2D r = s.getShape().getBounds2D();
        assertEquals(nw[0], r.getMinX(), 1);
        assertEquals(nw[1], r.getMinY(), 1);
        assertEquals(se[0], r.getMaxX(), 1);
        assertEquals(se[1], r.getMaxY(), 1);
        // A rectangle near longitude -120 catches no feature. It clears the selection and removes
        // the shape.
        a = n.map.getXY(-121, 40.5);
        z = n.map.getXY(-119, 39.5);
        n.drag(BUTTON3, (int) a[0], (int) a[1], (int) z[0], (int) z[1]);
        assertEquals(0, n.map.getSelectedFeatures().length);
        assertEquals(List.of(), shapes());
    }

    private static List<ShapeNode> shapes() {
        List<?> all = n.net.getDataBox().getAllElements();
        return all.stream().filter(ShapeNode.class::isInstance).map(ShapeNode.class::cast).toList();
    }

    private static JDialog dialog() {
        // Returns the first `JDialog` among all windows that is showing, or null.
        return (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
    }
}
