// Stand-in for the host framework's interface (not the real thing): only what the GIS kit uses.
package calralia.network.inputhandler;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Gets the mouse, motion and wheel events of a TNetwork canvas while its InteractionMode is
 * current. Event coordinates are physical (canvas pixels).
 */
public interface InputHandler extends MouseListener, MouseMotionListener, MouseWheelListener {
}
