/*
 * Rectangle selection of map features. A right-button press sets the start corner. On release, if
 * the map has layers and is in a select mode, a rectangle from start to release point is passed to
 * the map's selectFeatures. During a drag it repaints the old and new rubber-band areas.
 */
package calralia.gis.gadget.inputhandler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import calralia.CalraLiaUtil;
import calralia.gis.GeographyMap;
import calralia.network.TNetwork;
import calralia.network.inputhandler.RectangleInputHandler;

public class SelectInputHandler extends RectangleInputHandler {
  private GeographyMap map;
  private Point startPoint;
  private Point endPoint;

  public SelectInputHandler(TNetwork network, GeographyMap map) {
    super(network);
    this.map = map;
    // Building the handler switches the map to MAPMODE_AREA_DWITHIN_SELECT, one of the modes that
    // mouseReleased accepts.
    map.setMapMode(GeographyMap.MAPMODE_AREA_DWITHIN_SELECT);
  }

  private void setEndPoint(MouseEvent e) {
    this.endPoint = e.getPoint();
    selectRect();
  }

  private void selectRect() {
    if (startPoint != null && endPoint != null) {
      // Width and height are end minus start. For example, start (10,20) and end (60,50) give a
      // rectangle at (10,20) sized 50 by 30.
      Rectangle2D.Double rect = new Rectangle2D.Double(startPoint.getX(), startPoint.getY(), endPoint.getX() - startPoint.getX(), endPoint.getY() - startPoint.getY());
      this.map.selectFeatures(rect);
    }
    // Both corners are cleared after every attempt, so each selection needs a new right press.
    this.startPoint = null;
    this.endPoint = null;
  }

  public void rectangleProcess(TNetwork network, Rectangle rect) {
  }

  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    // Only the right button starts a selection. A left press leaves startPoint null, so no drag
    // repaint happens and release selects nothing.
    if (SwingUtilities.isRightMouseButton(e)) {
      startPoint = e.getPoint();
    }
  }

  public void mouseReleased(MouseEvent e) {
    super.mouseReleased(e);
    // With no map or no layers the release ends after the superclass handling, and startPoint is
    // not cleared.
    if (map == null || map.getLayerCount() == 0) {
      return;
    }
    int mode = map.getMapMode();
    // Selection runs only in modes MAPMODE_SELECT, MAPMODE_AREA_WITHIN_SELECT and
    // MAPMODE_AREA_DWITHIN_SELECT.
    if (mode == GeographyMap.MAPMODE_SELECT || mode == GeographyMap.MAPMODE_AREA_DWITHIN_SELECT
        || mode == GeographyMap.MAPMODE_AREA_WITHIN_SELECT) {
      setEndPoint(e);
    }
  }

  public void mouseDragged(MouseEvent e) {
    if (startPoint == null) {
      return;
    }
    // The first pass repaints the rectangle from the press to the previous cursor point, erasing
    // it. It then stores the new point, and the second pass repaints the rectangle up to that new
    // point.
    for (int i = 0; i < 2; i++) {
      if (mousePressedPoint != null && mouseCurrentPoint != null) {
        Rectangle rect = CalraLiaUtil.getRectangle(mousePressedPoint, mouseCurrentPoint);
        network.getRenderer().repaintPhysicalBounds(rect);
      }
      mouseCurrentPoint = e.getPoint();
    }
  }
}
