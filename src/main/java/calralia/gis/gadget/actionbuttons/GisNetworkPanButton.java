/*
 * Toolbar button that switches the network into pan mode for the current map. The two-argument
 * constructor drops its map argument.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import calralia.internal.gis.util.GisUtil;
import calralia.gis.GeographyMap;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisNetworkPanButton extends GisActionButton {
  public GisNetworkPanButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisNetworkPanButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon("/calralia/gis/resources/gadget/pan_release.png"));
    setToolTipText(GisUtil.getString("GisPan"));
  }

  public void act(ActionEvent e) {
    // The pan mode gets the map resolved at click time, and the network is refreshed after it is
    // installed.
    network.setInteractionMode(GisInputHandlerFactory.createPanMode(network, map));
    super.act(e);
  }
}
