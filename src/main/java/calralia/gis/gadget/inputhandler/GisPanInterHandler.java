package calralia.gis.gadget.inputhandler;

import calralia.gis.GeographyMap;
import calralia.network.TNetwork;

/**
 * Pans even when the press lands on an element, because shouldPan ignores pressedElement.
 */
public class GisPanInterHandler extends DefaultGisInterHandler {

  public GisPanInterHandler(TNetwork network, GeographyMap map) {
    super(network, map);
    // MAPMODE_PAN is one of the two modes for which DefaultGisInterHandler commits a drag pan.
    map.setMapMode(GeographyMap.MAPMODE_PAN);
  }

  /**
   * No mode is set and there is no network, so the inherited press handling returns early.
   */
  public GisPanInterHandler(GeographyMap map) {
    super(map);
  }

  protected boolean shouldPan() {
    return map.canPan();
  }
}
