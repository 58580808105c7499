/*
 * A GeographyMap that can paint tiles for a given zoom, viewport and geographic center.
 */
package calralia.gis.impl.paint;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;

public interface TilePainter extends GeographyMap {
  void paint(Graphics2D g2d, int zoom, Rectangle viewport, GeoCoordinate center);
}
