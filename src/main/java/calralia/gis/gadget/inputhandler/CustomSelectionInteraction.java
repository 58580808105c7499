package calralia.gis.gadget.inputhandler;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import calralia.DataBoxSelectionModel;
import calralia.Element;
import calralia.network.TNetwork;
import calralia.network.inputhandler.InputAdapter;

/**
 * Selection handler of the GIS default mode. A left press on an element selects it (with ctrl it
 * is added to the selection; pressing an element already selected keeps the selection, so several
 * can be dragged together). Drags are left to the pan and move handlers, so no rubber band is
 * drawn.
 */
public class CustomSelectionInteraction extends InputAdapter {
  private TNetwork network;

  public CustomSelectionInteraction(TNetwork network) {
    this.network = network;
  }

  public void mousePressed(MouseEvent e) {
    if (!SwingUtilities.isLeftMouseButton(e)) {
      return;
    }
    Element element = network.getElementPhysicalAt(e.getPoint());
    if (element == null) {
      return;
    }
    DataBoxSelectionModel selection = network.getSelectionModel();
    if (e.isControlDown()) {
      selection.appendSelection(element);
    } else if (!selection.isSelected(element)) {
      selection.setSelection(element);
    }
  }

  /**
   * A click without ctrl leaves only the element under the mouse selected, or nothing on empty
   * canvas. Swing sends no click after a drag, so a moved selection stays whole.
   */
  public void mouseClicked(MouseEvent e) {
    if (!SwingUtilities.isLeftMouseButton(e) || e.isControlDown()) {
      return;
    }
    Element element = network.getElementPhysicalAt(e.getPoint());
    if (element == null) {
      network.getSelectionModel().clearSelection();
    } else {
      network.getSelectionModel().setSelection(element);
    }
  }
}
