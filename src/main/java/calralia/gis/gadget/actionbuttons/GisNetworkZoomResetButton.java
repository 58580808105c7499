/*
 * Toolbar button that installs the reset mode for the current map and refreshes the network. It
 * then reselects the first button of the network's default button group, so the toolbar moves back
 * to that button instead of staying on reset.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

import calralia.internal.gis.util.GisUtil;
import calralia.TUIManager;
import calralia.gis.GeographyMap;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisNetworkZoomResetButton extends GisActionButton {
  public GisNetworkZoomResetButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisNetworkZoomResetButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon(TUIManager.getString("toolbar.icon.zoomreset")));
    setToolTipText(GisUtil.getString("GisReset"));
  }

  public void act(ActionEvent e) {
    // With a null network the button does nothing, because act has no network to act on.
    if (network != null) {
      network.setInteractionMode(GisInputHandlerFactory.createResetMode(network, map));
      super.act(e);
      ButtonGroup group = network.getDefaultButtonGroup();
      if (group != null) {
        // This takes the group's first element in enumeration order. An empty group makes
        // nextElement throw NoSuchElementException.
        Object selectedButton = group.getElements().nextElement();
        if (selectedButton instanceof AbstractButton) {
          group.setSelected(((AbstractButton) selectedButton).getModel(), true);
        }
      }
    }
  }
}
