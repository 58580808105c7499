/*
 * Toolbar button that installs a zoom mode in MAPMODE_ZOOMOUT for the current map. The
 * two-argument constructor ignores its map.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import calralia.internal.gis.util.GisUtil;
import calralia.TUIManager;
import calralia.gis.GeographyMap;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisNetworkZoomOutButton extends GisActionButton {
  public GisNetworkZoomOutButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisNetworkZoomOutButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon(TUIManager.getString("toolbar.icon.zoomout")));
    setToolTipText(GisUtil.getString("GisZoomout"));
  }

  public void act(ActionEvent e) {
    // The same zoom mode as zoom-in but with MAPMODE_ZOOMOUT, so each release zooms out one level,
    // bounded below by the map's low limit.
    network.setInteractionMode(GisInputHandlerFactory.createZoomMode(network, map, GeographyMap.MAPMODE_ZOOMOUT));
    super.act(e);
  }
}
