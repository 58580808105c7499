/*
 * One-shot toolbar button that steps the map view back one entry and then refreshes the network.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import calralia.internal.gis.util.GisUtil;
import calralia.TUIManager;
import calralia.gis.GeographyMap;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisNetworkZoomBackButton extends GisActionButton {
  public GisNetworkZoomBackButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisNetworkZoomBackButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon(TUIManager.getString("toolbar.icon.zoomback")));
    setToolTipText(GisUtil.getString("GisZoomback"));
  }

  public void act(ActionEvent e) {
    // It is deselected first so the toggle does not stay pressed after a one-time command.
    this.setSelected(false);
    GisToolkits.goBack(network, map);
    super.act(e);
  }
}
