/*
 * Exercises the GIS input handlers on a fresh `Net` for each test, so zoom, selection, interaction
 * mode and pan history always start anew. The tests cover the minimum pan distance and pan
 * filters, dragging a multi-selection, the point rules and repainting of the distance tool, the
 * separated default mode, and how the zoom tool depends on the map mode.
 */
package calralia.gis.gadget.inputhandler;

import static calralia.gis.GisTestSupport.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.Node;
import calralia.gis.GisManager;
import calralia.gis.GisNetworkAdapterTest.Net;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.network.TNetwork;

class GisInputHandlersTest {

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

    private GeoCoordinate center() {
        return new GeoCoordinate(n.map.getCenterPoint().x, n.map.getCenterPoint().y);
    }

    @Test
    void aDragOfFivePixelsOrLessOrRefusedByAFilterDoesNotPan() {
        GeoCoordinate c = center();
        // An offset of (3,4) is exactly 5 px long (√(9+16)), so the drag does not pan and no back
        // step is recorded. The (4,4) drag below is about 5.66 px and does pan.
        n.drag(BUTTON1, 100, 100, 103, 104);
        assertEquals(c, n.map.getCenterPoint());
        assertFalse(n.map.canGoBack());
        n.drag(BUTTON1, 100, 100, 104, 104);
        assertNotEquals(c, n.map.getCenterPoint());
        assertTrue(n.map.canGoBack());
        c = center();
        // A pan filter that answers false refuses even a 100 px drag.
        n.map.addPanActionFilter(map -> false);
        n.drag(BUTTON1, 100, 100, 200, 200);
        assertEquals(c, n.map.getCenterPoint());
    }

    @Test
    void aDragFromASelectedNodeMovesTheWholeSelectionNotTheMap() {
        Node other = new Node();
        other.putClientProperty("geocoordinates", new GeoCoordinate(-110, 41));
        onEdt(() -> n.net.getDataBox().addElement(other));
        // A plain press selects the fixture node. The CTRL press that follows adds the second
        // node, so two elements end up selected.
        n.mouse(MOUSE_PRESSED, (int) n.node.getX() + 5, (int) n.node.getY() + 5, BUTTON1, 1);
        JComponent c = n.net.getCanvas();
        onEdt(() -> c.dispatchEvent(new MouseEvent(c, MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK,
                (int) other.getX() + 5, (int) other.getY() + 5, 1, false, BUTTON1)));
        n.mouse(MOUSE_RELEASED, (int) other.getX() + 5, (int) other.getY() + 5, BUTTON1, 1);
        assertEquals(2, n.net.getSelectionModel().getAllSelectedElement().size());
        GeoCoordinate c0 = center();
        // Records `x0` from one node and `y0` from the other, so the drag is shown to move both of
        // them.
        double x0 = n.node.getX(), y0 = other.getY();
        int px = (int) other.getX() + 5, py = (int) other.getY() + 5;
        n.drag(BUTTON1, px, py, px + 40, py - 15);
        assertEquals(c0, n.map.getCenterPoint());
        // Both nodes shift by the drag offset (+40,-15) while the map centre stays where it was.
        assertEquals(x0 + 40, n.node.getX(), 1e-9);
        assertEquals(y0 - 15, other.getY(), 1e-9);
        for (Node e : new Node[] { n.node, other }) {
            GeoCoordinate g = (GeoCoordinate) e.getClientProperty("geocoordinates");
            // Each node's stored geocoordinate is updated to the lat/lon now under its corner
            // offset by (10,10).
            assertArrayEquals(n.ll(e.getX() + 10, e.getY() + 10), new double[] { g.x, g.y }, 1e-9);
        }
        // A click on empty canvas at (5,5) clears the selection.
        n.click(5, 5, 1);
        assertTrue(n.net.getSelectionModel().getAllSelectedElement().isEmpty());
    }

    @Test
    void distanceKeepsOnlyPointsOnTheWorldAndClearsWhenTheToolChanges() {
        // At zoom 0 the world's west edge at -180 is on screen. A click 20 px west of it falls off
        // the world and must be dropped.
        onEdt(() -> n.map.setZoom(0));
        DistanceInputHandler h = new DistanceInputHandler(n.net, n.map);
        onEdt(() -> n.net.setInteractionMode(new calralia.network.InteractionMode(new calralia.network.inputhandler.InputHandler[] { h })));
        double[] west = n.map.getXY(-180, 0);
        n.click((int) west[0] - 20, 100, 1);
        n.click(400, 100, 1);
        n.mouse(MOUSE_MOVED, 450, 150, 0, 0);
        Graphics2D g = mock(Graphics2D.class);
        h.mark(g);
        // Only one line is drawn, from the kept point (400,100) to the mouse at (450,150). This
        // shows that the off-world click added no point.
        verify(g, times(1)).drawLine(anyInt(), anyInt(), anyInt(), anyInt());
        verify(g).drawLine(400, 100, 450, 150);
        n.click(420, 120, 1);
        // Switching to pan mode clears the distance points, so `mark` draws nothing afterwards.
        onEdt(() -> n.net.setInteractionMode(GisInputHandlerFactory.createPanMode(n.net, n.map)));
        Graphics2D after = mock(Graphics2D.class);
        h.mark(after);
        verify(after, never()).drawLine(anyInt(), anyInt(), anyInt(), anyInt());
    }

    @Test
    void distanceRepaintsTheEarlierRubberBandAndBearsANetworkWithoutAMap() {
        DistanceInputHandler h = new DistanceInputHandler(n.net, n.map);
        onEdt(() -> n.net.setInteractionMode(new calralia.network.InteractionMode(new calralia.network.inputhandler.InputHandler[] { h })));
        n.click(100, 100, 1);
        n.mouse(MOUSE_MOVED, 500, 400, 0, 0);
        JComponent c = n.net.getCanvas();
        onEdt(() -> {
            RepaintManager repaints = RepaintManager.currentManager(c);
            repaints.markCompletelyClean(c);
            // Moving from (500,400) to (120,110) must mark the old rubber band, which ended at
            // (500,400), as dirty so it gets erased.
            h.mouseMoved(new MouseEvent(c, MOUSE_MOVED, 0, 0, 120, 110, 0, false));
            assertTrue(repaints.getDirtyRegion(c).contains(500, 400), "the segment to the earlier cursor is erased");
        });
        // A handler built from the network alone must accept a double-click without throwing.
        DistanceInputHandler plain = new DistanceInputHandler(new TNetwork());
        assertDoesNotThrow(() -> plain.mouseClicked(new MouseEvent(c, MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
    }

    @Test
    void theSeparatedDefaultModeSelectsByRubberBandInsteadOfPanning() {
        // Both settings are true only while the default mode is created. The `finally` block
        // resets them so other tests see them off.
        GisManager.registerDefaultSetting("use.seperate.default.mode", true);
        GisManager.registerDefaultSetting("show.selection.area", true);
        try {
            onEdt(() -> n.net.setInteractionMode(GisInputHandlerFactory.createDefaultMode(n.net, n.map)));
        } finally {
            GisManager.registerDefaultSetting("use.seperate.default.mode", false);
            GisManager.registerDefaultSetting("show.selection.area", false);
        }
        GeoCoordinate c = center();
        int x = (int) n.node.getX(), y = (int) n.node.getY();
        // The drag runs from 30 px above-left of the node to 40 px below-right, enclosing it. It
        // selects the node and does not pan.
        n.drag(BUTTON1, x - 30, y - 30, x + 40, y + 40);
        assertEquals(c, n.map.getCenterPoint());
        assertEquals(List.of(n.node), n.net.getSelectionModel().getAllSelectedElement());
    }

    @Test
    void zoomOutStopsAtTheLowLimitAndTheZoomToolFollowsTheMapMode() {
        // The zoom mode is created with 1, which zooms out in map mode 1.
        onEdt(() -> n.net.setInteractionMode(GisInputHandlerFactory.createZoomMode(n.net, n.map, 1)));
        onEdt(() -> n.map.setZoom(n.map.getZoomLowLimit()));
        GeoCoordinate c = center();
        // At the low zoom limit a zoom-out click changes neither the zoom nor the centre.
        n.click(100, 100, 1);
        assertEquals(n.map.getZoomLowLimit(), n.map.getZoom());
        assertEquals(c, n.map.getCenterPoint());
        // With map mode 0 the same tool zooms in by one level. With mode -1 it does nothing.
        onEdt(() -> n.map.setMapMode(0));
        n.click(100, 100, 1);
        assertEquals(n.map.getZoomLowLimit() + 1, n.map.getZoom());
        onEdt(() -> n.map.setMapMode(-1));
        n.click(100, 100, 1);
        assertEquals(n.map.getZoomLowLimit() + 1, n.map.getZoom());
    }
}
