/*
 * Extends Background with a settable GeographyMap, plus map panning between two points,
 * grab-and-drag handling and going back.
 */
package calralia.gis;

import java.awt.Point;
import java.awt.geom.Point2D;

import calralia.network.background.Background;

public interface GisBackground extends Background {
  public void setMap(GeographyMap map);
  public GeographyMap getMap();
  void panMap(Point2D start,Point2D end);
  void grab(Point dp);
  void drag(Point dp);
  public void releaseGrabbing();
  
  public void goBack();
}
