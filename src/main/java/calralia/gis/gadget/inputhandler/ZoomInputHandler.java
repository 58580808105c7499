/*
 * Zoom tool for a tile map that zooms on mouse release, centred on the release point, in whichever
 * direction the map's mode says. The three-argument constructor sets that mode. Each zoom records
 * a back/forward step first. Zooming out is bounded by the map's low zoom limit.
 */
package calralia.gis.gadget.inputhandler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import calralia.gis.impl.paint.TilePainter;
import calralia.gis.GeographyMap;
import calralia.network.TNetwork;
import calralia.network.inputhandler.RectangleInputHandler;

public class ZoomInputHandler extends RectangleInputHandler {
  private GeographyMap map;
  private Point pressPoint;
  private Point anchor;

  public ZoomInputHandler(TNetwork network, GeographyMap map) {
    super(network);
    this.map = map;
  }

  /**
   * The mode passed here, MAPMODE_ZOOMIN or MAPMODE_ZOOMOUT, is what zoomByMode reads on each
   * release.
   */
  public ZoomInputHandler(TNetwork network, GeographyMap map, int mode) {
    super(network);
    this.map = map;
    map.setMapMode(mode);
  }

  /**
   * Clicks are ignored on purpose; zooming happens only in mouseReleased.
   */
  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    pressPoint = e.getPoint();
  }

  public void mouseReleased(MouseEvent e) {
    if (map == null) {
      return;
    }
    // With a null map the superclass release handling is skipped as well.
    super.mouseReleased(e);
    zoomByMode(e);
  }

  public void mouseMoved(MouseEvent e) {

  }

  // MAPMODE_ZOOMIN zooms in, MAPMODE_ZOOMOUT zooms out, centered on the released point
  private void zoomByMode(MouseEvent e) {
    switch (map.getMapMode()) {
      case GeographyMap.MAPMODE_ZOOMIN:
        zoomIn(e);
        break;
      case GeographyMap.MAPMODE_ZOOMOUT:
        zoomOut(e);
        break;
    }
  }

  public void rectangleProcess(TNetwork network, Rectangle rect) {
  }

  private void zoomIn(MouseEvent e) {
    double centerx = e.getPoint().getX();
    double centery = e.getPoint().getY();
    // The back/forward step is recorded before the view changes, so going back returns to the view
    // from before this zoom.
    map.addBackAndForwardTask();
    // Assumes the map is a TilePainter; any other GeographyMap throws ClassCastException.
    TilePainter geoMap = (TilePainter) map;
    double[] ll = geoMap.getLL(centerx, centery);
    if (ll != null) {
      geoMap.setCenterPoint(ll[0], ll[1]);
      // The clicked point becomes the new centre and the zoom level goes up by one, for example
      // from 5 to 6. There is no upper-limit check here.
      geoMap.setZoom(geoMap.getZoom() + 1);
    }
  }

  private void zoomOut(MouseEvent e) {
    double centerx = e.getPoint().getX();
    double centery = e.getPoint().getY();
    // The back/forward step is recorded even when the zoom-out below is then blocked by the low
    // limit.
    map.addBackAndForwardTask();
    TilePainter geoMap = (TilePainter) map;
    int mapZoom = geoMap.getZoom();
    // The zoom goes down only while it is above the low limit. With a limit of 3, zoom 5 becomes
    // 4, and at zoom 3 nothing changes.
    if (mapZoom > geoMap.getZoomLowLimit()) {
      double[] ll = geoMap.getLL(centerx, centery);
      if (ll != null) {
        geoMap.setCenterPoint(ll[0], ll[1]);
        geoMap.setZoom(geoMap.getZoom() - 1);
      }
    }
  }
}
