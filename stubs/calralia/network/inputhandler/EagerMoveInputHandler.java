// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network.inputhandler;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import calralia.Element;
import calralia.Link;
import calralia.PolyLine;
import calralia.network.TNetwork;

/**
 * Dragging (left button) from a selected element moves all selected elements with the mouse.
 * Links and polylines follow their nodes and are not moved themselves.
 */
public class EagerMoveInputHandler extends InputAdapter {
    private final TNetwork network;
    private Point lastPoint;

    public EagerMoveInputHandler(TNetwork network) {
        this.network = network;
    }

    public void mousePressed(MouseEvent e) {
        lastPoint = null;
        if (SwingUtilities.isLeftMouseButton(e)) {
            Element element = network.getElementPhysicalAt(e.getPoint());
            if (element != null && network.getSelectionModel().isSelected(element)) {
                lastPoint = e.getPoint();
            }
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (lastPoint == null) {
            return;
        }
        double dx = (e.getX() - lastPoint.x) / network.getZoom();
        double dy = (e.getY() - lastPoint.y) / network.getZoom();
        lastPoint = e.getPoint();
        for (Iterator it = network.getSelectionModel().getAllSelectedElement().iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            if (!(element instanceof Link) && !(element instanceof PolyLine)) {
                element.setLocation(element.getX() + dx, element.getY() + dy);
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
        lastPoint = null;
    }
}
