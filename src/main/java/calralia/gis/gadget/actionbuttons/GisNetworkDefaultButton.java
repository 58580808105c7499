/*
 * Toolbar button that restores the network's default interaction mode for the current map. The map
 * passed to the two-argument constructor is not stored.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import calralia.internal.gis.util.GisUtil;
import calralia.TUIManager;
import calralia.gis.GeographyMap;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisNetworkDefaultButton extends GisActionButton {
  public GisNetworkDefaultButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisNetworkDefaultButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon(TUIManager.getString("toolbar.icon.select")));
    setToolTipText(GisUtil.getString("GisDefault"));
  }

  public void act(ActionEvent e) {
    // The default mode is built for the map resolved in actionPerformed; super.act then refreshes
    // the network.
    network.setInteractionMode(GisInputHandlerFactory.createDefaultMode(network, map));
    super.act(e);
  }
}
