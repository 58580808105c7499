// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network.inputhandler;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import calralia.DataBoxSelectionModel;
import calralia.Element;
import calralia.network.TNetwork;

/**
 * Left button: a press on an element selects it (ctrl or shift adds it; an element already
 * selected keeps the selection so it can be dragged with the others), a click selects only it;
 * a press on empty canvas clears the selection (unless ctrl or shift) and starts a rubber band
 * that selects the elements inside it.
 */
public class SelectionInputHandler extends RectangleInputHandler {

    public SelectionInputHandler(TNetwork network) {
        super(network);
    }

    public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        boolean adding = e.isControlDown() || e.isShiftDown();
        DataBoxSelectionModel selection = network.getSelectionModel();
        Element element = network.getElementPhysicalAt(e.getPoint());
        if (element != null) {
            if (adding) {
                selection.appendSelection(element);
            } else if (!selection.isSelected(element)) {
                selection.setSelection(element);
            }
        } else {
            if (!adding) {
                selection.clearSelection();
            }
            super.mousePressed(e);
        }
    }

    public void mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e) || e.isControlDown() || e.isShiftDown()) {
            return;
        }
        Element element = network.getElementPhysicalAt(e.getPoint());
        if (element != null) {
            network.getSelectionModel().setSelection(element);
        }
    }
}
