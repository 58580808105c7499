/*
 * Toolbar button with a ruler icon that switches the network into distance-measuring mode. The
 * two-argument constructor drops its map, because the base class finds the map at click time.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import calralia.internal.gis.util.GisUtil;
import calralia.gis.GeographyMap;
import calralia.gis.event.MapListener;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisDistanceButton extends GisActionButton {
  private MapListener mapListener;

  public GisDistanceButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisDistanceButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon("/calralia/gis/resources/gadget/ruler.png"));
    setToolTipText(GisUtil.getString("GisDistanceButton"));
  }

  public void act(ActionEvent e) {
    // The distance mode is built for the map the base class has just resolved, and super.act then
    // refreshes the network.
    network.setInteractionMode(GisInputHandlerFactory.createDistanceMode(network, map));
    super.act(e);
  }
}
