/*
 * Checks a tile map panel shown in a 400×300 frame. One panel, frame and map are built in
 * `@BeforeAll` and shared by both tests, so each test first resets layers, centre and zoom through
 * `layer()`. The first test compares the panel's pixels with an offscreen paint of the map, both
 * on screen and in a snapshot, and then drives a left drag with synthetic mouse events. The second
 * test sends wheel events and checks both the zoom step and the point held under the cursor.
 */
package calralia.gis.gadget;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.gis.GisTestSupport;
import calralia.gis.impl.paint.GisMap;
import calralia.internal.gis.tile.layer.TileLayerTest;

class TileMapPanelTest {
    static TileMapPanel panel;
    static JFrame frame;
    static GisMap map;

    @BeforeAll
    static void show() {
        GisTestSupport.permitGis();
        GisTestSupport.mapService();
        GisTestSupport.onEdt(() -> panel = new TileMapPanel());
        frame = GisTestSupport.show(panel, 400, 300);
        // The cast to `GisMap` gives access to `removeAllLayers`, `addLayer` and the other calls
        // that `layer()` and the assertions use.
        map = (GisMap) panel.getMap();
    }

    @AfterAll
    static void close() {
        GisTestSupport.onEdt(frame::dispose);
    }

    /**
     * Replaces every layer with the one named and fixes the view at longitude -101.25, the given
     * latitude and zoom 3, so the state one test leaves behind does not change what the next one
     * sees.
     */
    static void layer(String name, int type, double lat) {
        map.removeAllLayers();
        map.addLayer(name, type);
        map.setCenterPoint(-101.25, lat);
        map.setZoom(3);
    }

    static void send(AWTEvent e) {
        GisTestSupport.onEdt(() -> panel.dispatchEvent(e));
    }

    static void mouse(int id, int x, int y, int button) {
        // Press and drag events carry `BUTTON1_DOWN_MASK`; release carries no modifiers, because
        // the button is already up at that point. Callers pass `NOBUTTON` for drags, since a
        // motion event names no button.
        send(new MouseEvent(panel, id, 0, id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, button));
    }

    @Test
    void showsItsMapsLayersAndALeftDragMovesThem() throws Exception {
        layer("osm", 5, 40.97989806962013);
        assertEquals(panel.getVisibleRect(), map.getViewport());
        assertEquals(1, TileLayerTest.paintLoaded(map), 1e-9);
        // the shown panel repaints as its tiles load
        Robot robot = new Robot();
        int w = panel.getWidth(), h = panel.getHeight();
        // The screen capture has no alpha, so each pixel of the offscreen paint is forced opaque
        // with `| 0xff000000` before the comparison. The await keeps polling until tile loading
        // has been repainted onto the screen.
        assertTrue(GisTestSupport.await(() -> Arrays.equals(Arrays.stream(TileLayerTest.paint(map).getRGB(0, 0, w, h, null, 0, w)).map(p -> p | 0xff000000).toArray(),
                robot.createScreenCapture(new Rectangle(panel.getLocationOnScreen(), panel.getSize())).getRGB(0, 0, w, h, null, 0, w))));
        BufferedImage shown = GisTestSupport.snapshot(panel);
        assertArrayEquals(TileLayerTest.paint(map).getRGB(0, 0, 400, 300, null, 0, 400), shown.getRGB(0, 0, 400, 300, null, 0, 400));
        // Remembers the latitude and longitude under the press point, which the release point must
        // show once the drag ends.
        double[] pressed = map.getLL(100, 200);
        mouse(MouseEvent.MOUSE_PRESSED, 100, 200, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, 130, 180, MouseEvent.NOBUTTON);
        mouse(MouseEvent.MOUSE_DRAGGED, 160, 150, MouseEvent.NOBUTTON);
        // while dragging the view as it was, shifted with the mouse; after, the map moved so, its tiles kept
        assertArrayEquals(shown.getRGB(0, 50, 340, 250, null, 0, 340), GisTestSupport.snapshot(panel).getRGB(60, 0, 340, 250, null, 0, 340));
        mouse(MouseEvent.MOUSE_RELEASED, 160, 150, MouseEvent.BUTTON1);
        assertArrayEquals(shown.getRGB(0, 50, 340, 250, null, 0, 340), GisTestSupport.snapshot(panel).getRGB(60, 0, 340, 250, null, 0, 340));
        // The geographic point that was pressed now lies under the release point, within 1e-9.
        assertArrayEquals(pressed, map.getLL(160, 150), 1e-9);
    }

    @Test
    void wheelZoomsAtTheMouseInBothProjections() {
        // Layer type 5 uses the "osm" layer and type 1 uses "topp:states", so the test covers both
        // projections.
        for (int type : new int[] { 5, 1 }) {
            layer(type == 5 ? "osm" : "topp:states", type, 40);
            // Two rotations of -1 and then one of +1. The expected zoom is the old zoom minus the
            // rotation, so -1 zooms in by one level and +1 zooms back out.
            for (int rotation : new int[] { -1, -1, 1 }) {
                int zoom = map.getZoom();
                double[] at = map.getLL(300, 70);
                send(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 300, 70, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
                assertEquals(zoom - rotation, map.getZoom());
                // The lat/lon under the wheel point (300,70) must be the same before and after the
                // zoom.
                assertArrayEquals(at, map.getLL(300, 70), 1e-9);
            }
        }
    }
}
