/*
 * Checks that, with magnifier.realtime.update switched off, a Magnifier on the network view's
 * layered pane ignores mouse moves and moves only on a click. After the click, its location is the
 * clicked point converted into its parent's coordinates, less 75 on each axis.
 */
package calralia.internal.gis.gadget;

import static calralia.gis.GisTestSupport.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import calralia.gis.GisManager;
import calralia.gis.GisNetworkAdapterTest.Net;

class MagnifierTest {

    @Test
    void withoutRealtimeUpdateTheLensMovesOnClicksOnly() {
        permitGis();
        Net n = new Net();
        Magnifier m = new Magnifier(n.net);
        onEdt(() -> n.net.getLayeredPane().add(m, Integer.valueOf(30)));
        GisManager.registerDefaultSetting("magnifier.realtime.update", false);
        try {
            Point before = m.getLocation();
            n.mouse(MOUSE_MOVED, 100, 120, 0, 0);
            assertEquals(before, m.getLocation());
            n.click(100, 120, 1);
            Point p = SwingUtilities.convertPoint(n.net.getCanvas(), 100, 120, m.getParent());
            assertEquals(new Point(p.x - 75, p.y - 75), m.getLocation());
        } finally {
            // The setting is registered globally, so it is put back in finally for other tests,
            // and the view is disposed there too.
            GisManager.registerDefaultSetting("magnifier.realtime.update", true);
            n.dispose();
        }
    }
}
