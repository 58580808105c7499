package calralia.gis.gadget.inputhandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import calralia.internal.gis.util.GisUtil;
import calralia.GeoCoordinate;
import calralia.CalraLiaConst;
import calralia.gis.GeographyMap;
import calralia.gis.GisBackground;
import calralia.gis.GisManager;
import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.gis.utils.GisToolkits;
import calralia.network.CanvasMarker;
import calralia.network.InteractionMode;
import calralia.network.TNetwork;
import calralia.network.background.Background;
import calralia.network.inputhandler.InputAdapter;
import calralia.network.inputhandler.InputHandler;

/**
 * Draws a dashed polyline through clicked points with a rubber band to the cursor, as a canvas
 * marker.
 */
public class DistanceInputHandler extends InputAdapter implements CanvasMarker {
  private ArrayList points = new ArrayList();
  private TNetwork network;
  private Point2D mousePoint;
  private Rectangle dirtyRect;
  private GeographyMap map;
  private MapListener mapListener;
  private MapListener modeListener;

  public DistanceInputHandler(TNetwork network, GeographyMap map) {
    init(network, map);
  }

  /**
   * Registers as a canvas marker and puts the map in MAPMODE_DISTANCE. When the map fires a
   * MAP_MODE event, it removes its own listeners and marker and clears the points.
   */
  private void init(TNetwork network, GeographyMap map) {
    this.network = network;
    this.network.addCanvasMarker(this);
    this.map = map;
    if (map != null) {
      map.setMapMode(GeographyMap.MAPMODE_DISTANCE);
      mapListener = new MapListener() {
        public void mapChanged(MapEvent evt) {
          if (MapEvent.MAP_MODE == evt.getEventType()) {
            DistanceInputHandler.this.map.removeMapListener(mapListener);
            DistanceInputHandler.this.map.removeMapListener(modeListener);
            clear();
            DistanceInputHandler.this.network.removeCanvasMarker(DistanceInputHandler.this);
          }
        }
      };
      map.addMapListener(mapListener);
      addModeListener();
    }
  }

  /**
   * When the background is not a GisBackground, init is skipped and map stays null, so clicks add
   * no points.
   */
  public DistanceInputHandler(TNetwork network) {
    this.network = network;
    Background bk = network.getCurrentBackground();
    if (bk instanceof GisBackground) {
      map = ((GisBackground) bk).getMap();
      init(network, map);
    }
  }

  /**
   * Removed with the handler's own map listener on the first MAP_MODE event. On a MAP_MODE event
   * where the mode is no longer MAPMODE_DISTANCE, it clears the first distance handler in the
   * current interaction mode.
   */
  private void addModeListener() {
    modeListener = new MapListener() {
      public void mapChanged(MapEvent evt) {
        if (MapEvent.MAP_MODE == evt.getEventType()) {
          GeographyMap map = evt.getMap();
          int mode = map.getMapMode();
          if (mode != GeographyMap.MAPMODE_DISTANCE) {
            InteractionMode actionMode = network.getInteractionMode();
            if (actionMode != null) {
              InputHandler[] handlers = actionMode.getHandlers();
              for (int i = 0; i < handlers.length; i++) {
                if (handlers[i] instanceof DistanceInputHandler) {
                  ((DistanceInputHandler) handlers[i]).clear();
                  break;
                }
              }
            }
          }
        }
      }
    };
    if (map != null) {
      map.addMapListener(modeListener);
    }
  }

  /**
   * A single click adds a point only when its converted coordinate lies within longitude ±180 and
   * latitude ±90. A double click clears all points.
   */
  public void mouseClicked(MouseEvent e) {
    int count = e.getClickCount();
    if (count == 1) {
      Point2D point = e.getPoint();
      GeoCoordinate coordinate = GisToolkits.convertScreenToLatLong(map, e.getPoint());
      if (coordinate != null) {
        double longitude = coordinate.getLongitude();
        double latitude = coordinate.getLatitude();
        if (longitude <= 180 && longitude >= -180 &&
                latitude <= 90 && latitude >= -90) {
          // Screen points are stored, not coordinates, so the drawn line does not follow later
          // pans or zooms.
          points.add(point);
        }
      }
    } else if (count == 2) {
      points.clear();
      repaintBounds();
    }
  }

  /**
   * dirtyRect is null until the first mouse move after a point has been added.
   */
  private void repaintBounds() {
    network.getRenderer().repaintPhysicalBounds(dirtyRect);
  }

  public void mouseMoved(MouseEvent e) {
    if (!points.isEmpty()) {
      Point2D oldPoint = mousePoint;
      mousePoint = e.getPoint();
      // The repaint area covers all points plus the cursor and its earlier position, so the rubber
      // band segment from the earlier position is erased.
      dirtyRect = GisUtil.getBounds(points);
      if (dirtyRect != null) {
        dirtyRect.add(mousePoint);
        if (oldPoint != null) {
          dirtyRect.add(oldPoint);
        }
      }
      repaintBounds();
    }
  }

  /**
   * Restores the stroke and color so other markers are not affected. The color comes from the
   * "distance.mark.color" setting, or white.
   */
  public void mark(Graphics2D g) {
    Stroke oldStroke = g.getStroke();
    g.setStroke(CalraLiaConst.DASHED_STROKE);
    Color oldColor = g.getColor();

    Object color = GisManager.getDefaultSetting("distance.mark.color");
    if (color instanceof Color) {
      g.setColor((Color) color);
    } else {
      g.setColor(Color.WHITE);
    }

    if (!points.isEmpty()) {
      Object[] array = points.toArray();
      for (int i = 0; i < array.length - 1; i++) {
        Point2D start = (Point2D) array[i];
        Point2D end = (Point2D) array[i + 1];
        g.drawLine((int) start.getX(), (int) start.getY(), (int) end.getX(), (int) end.getY());
      }

      Point2D last = (Point2D) array[array.length - 1];
      if (mousePoint != null) {
        g.drawLine((int) last.getX(), (int) last.getY(), (int) mousePoint.getX(), (int) mousePoint.getY());
      }
    }

    g.setColor(oldColor);
    g.setStroke(oldStroke);
  }

  public void clear() {
    points.clear();
    repaintBounds();
  }
}
