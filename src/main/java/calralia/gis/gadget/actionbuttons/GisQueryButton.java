/*
 * Toolbar button that switches the network into select mode for the current map. The two-argument
 * constructor drops its map argument.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import calralia.internal.gis.util.GisUtil;
import calralia.gis.GeographyMap;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisQueryButton extends GisActionButton {
  public GisQueryButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisQueryButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon("/calralia/gis/resources/gadget/query.gif"));
    setToolTipText(GisUtil.getString("GisQuery"));
  }

  public void act(ActionEvent e) {
    // The select mode is built for the map found at click time, and super.act then refreshes the
    // network.
    network.setInteractionMode(GisInputHandlerFactory.createSelectMode(network, map));
    super.act(e);
  }
}
