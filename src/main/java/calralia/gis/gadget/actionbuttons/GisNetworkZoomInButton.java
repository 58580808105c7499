/*
 * Toolbar button that installs a zoom mode in MAPMODE_ZOOMIN for the current map. The two-argument
 * constructor drops its map argument.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import calralia.internal.gis.util.GisUtil;
import calralia.TUIManager;
import calralia.gis.GeographyMap;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisNetworkZoomInButton extends GisActionButton {
  public GisNetworkZoomInButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisNetworkZoomInButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon(TUIManager.getString("toolbar.icon.zoomin")));
    setToolTipText(GisUtil.getString("GisZoomin"));
  }

  public void act(ActionEvent e) {
    // The mode constant tells the zoom handler which direction to zoom on release; the network is
    // refreshed afterward.
    network.setInteractionMode(GisInputHandlerFactory.createZoomMode(network, map, GeographyMap.MAPMODE_ZOOMIN));
    super.act(e);
  }
}
