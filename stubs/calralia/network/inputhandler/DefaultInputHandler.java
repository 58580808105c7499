// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network.inputhandler;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import calralia.network.TNetwork;

/**
 * Gives the canvas the keyboard focus on a press, and a hand cursor over elements.
 */
public class DefaultInputHandler extends InputAdapter {
    private final TNetwork network;

    public DefaultInputHandler(TNetwork network) {
        this.network = network;
    }

    public void mousePressed(MouseEvent e) {
        network.getCanvas().requestFocusInWindow();
    }

    public void mouseMoved(MouseEvent e) {
        boolean over = network.getElementPhysicalAt(e.getPoint()) != null;
        network.getCanvas().setCursor(Cursor.getPredefinedCursor(over ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }
}
