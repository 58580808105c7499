/*
 * Turns mouse-wheel movement into a zoom step that keeps the geographic point under the cursor at
 * the same screen position. It acts only when the enable.wheel.zoom setting is on and the map is a
 * TilePainter that allows wheel zoom. During the change the map mode is set to zoom-in or
 * zoom-out, and the saved mode is restored afterwards.
 */
package calralia.gis.impl.sync;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;
import calralia.gis.GisManager;
import calralia.internal.gis.tile.TileAligner;
import calralia.gis.impl.paint.TilePainter;

public class WheelZoomListener implements MouseWheelListener {

  private GeographyMap map;

  public WheelZoomListener(GeographyMap map) {
    this.map = map;
  }

  public void mouseWheelMoved(MouseWheelEvent e) {
    if (GisManager.getBoolean("enable.wheel.zoom")) {
      int mode = map.getMapMode();
      if (map instanceof TilePainter) {
        TilePainter painter = (TilePainter) map;
        if (!painter.isEnableMouseWheelZoom()) {
          // Leaving here needs no mode restore because the mode has not been changed yet.
          return;
        }
        int oldZoom = painter.getZoom();
        // Wheel rotation is negative when the wheel is rolled away from the user, so a rotation of
        // -1 turns zoom 10 into 11; a zero rotation is treated as zoom-out.
        int zoom = oldZoom - e.getWheelRotation();
        if (zoom <= oldZoom) {
          map.setMapMode(GeographyMap.MAPMODE_ZOOMOUT);
        } else {
          map.setMapMode(GeographyMap.MAPMODE_ZOOMIN);
        }
        zoomAt(e.getPoint(), zoom);
      }
      map.setMapMode(mode);
    }
  }

  /**
   * Converts a screen point using the map's current zoom and viewport bounds, so zoomAt calls it
   * before setZoom changes the zoom.
   */
  private GeoCoordinate toGeoCoordinate(Point2D point) {
    return TileAligner.toGeoCoordinate(point.getX(), point.getY(), map.getViewportBounds(),
        map.getZoom(), map.getProjectionType());
  }

  private void zoomAt(Point2D point, int zoom) {
    final int projectionType = map.getProjectionType();
    // 鼠标位置的经纬度
    GeoCoordinate coord = toGeoCoordinate(point);
    // 视图中央的屏幕坐标
    Point2D centerOfViewport = new Point2D.Double(map.getViewport().getWidth() / 2, map.getViewport().getHeight() / 2);
    // 鼠标相对视图中央的偏移
    double dCenterX = centerOfViewport.getX() - point.getX();
    // For example, an 800x600 viewport with the cursor at (100, 200) gives an offset of (300, 100)
    // from the cursor to the center.
    double dCenterY = centerOfViewport.getY() - point.getY();
    // 新缩放级别下鼠标位置的像素坐标
    Point2D mousePixel = TileAligner.toPoint(coord, zoom, projectionType);
    // 非 0 投影类型的 y 轴方向相反
    int ySign = projectionType == 0 ? 1 : -1;
    // The new center is the cursor's pixel at the new zoom shifted by the center offset, so the
    // same geographic point stays under the cursor; the center is moved only when setZoom reports
    // that the zoom changed.
    if (map.setZoom(zoom)) {// changed
      map.setCenterPoint(TileAligner.toGeoCoordinate(mousePixel.getX() + dCenterX,
          mousePixel.getY() + ySign * dCenterY, zoom, projectionType));
    }
  }

}
