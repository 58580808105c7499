// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network.inputhandler;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import calralia.Element;
import calralia.network.InteractionEvent;
import calralia.network.TNetwork;

/**
 * Reports finished moves: a left press on a selected element, a drag and the release fire an
 * InteractionEvent of type ELEMENTS_MOVED (3) whose source is the network's selection model.
 * It comes after the move handler in a mode, so the elements have moved when it fires.
 */
public class InteractionInputHandler extends InputAdapter {
    private final TNetwork network;
    private boolean pressedOnSelection;
    private boolean dragged;

    public InteractionInputHandler(TNetwork network) {
        this.network = network;
    }

    public void mousePressed(MouseEvent e) {
        Element element = SwingUtilities.isLeftMouseButton(e) ? network.getElementPhysicalAt(e.getPoint()) : null;
        pressedOnSelection = element != null && network.getSelectionModel().isSelected(element);
        dragged = false;
    }

    public void mouseDragged(MouseEvent e) {
        dragged = pressedOnSelection;
    }

    public void mouseReleased(MouseEvent e) {
        if (pressedOnSelection && dragged) {
            network.fireInteractionEvent(new InteractionEvent(network.getSelectionModel(), InteractionEvent.ELEMENTS_MOVED));
        }
        pressedOnSelection = false;
        dragged = false;
    }
}
