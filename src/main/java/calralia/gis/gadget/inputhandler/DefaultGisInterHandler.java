/*
 * Mouse handler that pans the GIS background by dragging. A left press records the point and any
 * element under it. The first drag grabs the background and later drags move it. On release the
 * handler either commits a pan, when the drag is long enough and the map is in pan or default
 * mode, or it sends the background back.
 */
package calralia.gis.gadget.inputhandler;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import calralia.Element;
import calralia.gis.GeographyMap;
import calralia.gis.GisBackground;
import calralia.network.TNetwork;
import calralia.network.background.Background;
import calralia.network.inputhandler.InputAdapter;

public class DefaultGisInterHandler extends InputAdapter {
  protected GeographyMap map;
  private Point pressPoint;
  private Point dragPoint;
  private GisBackground background;
  private boolean grabbing;
  private TNetwork network;
  private Element pressedElement;

  public DefaultGisInterHandler(TNetwork network, GeographyMap map) {
    this.map = map;
    this.network = network;
    Background bk = network.getCurrentBackground();
    if (bk instanceof GisBackground) {
      this.background = (GisBackground) bk;
    }
  }

  /**
   * With this constructor network and background stay null, so mousePressed returns early and no
   * press point is ever recorded.
   */
  public DefaultGisInterHandler(GeographyMap map) {
    this.map = map;
  }

  /**
   * Panning needs the map to allow it and the press to have landed on empty space. Pressing on a
   * network element blocks panning, so elements can be dragged instead.
   */
  protected boolean shouldPan() {
    if (map.canPan() && pressedElement == null) {
      return true;
    }
    return false;
  }

  public void mousePressed(MouseEvent e) {
    if (SwingUtilities.isLeftMouseButton(e)) {
      if (map == null) {
        return;
      }
      if (network == null) {
        return;
      }
      pressPoint = e.getPoint();
      pressedElement = network.getElementPhysicalAt(e.getPoint());
      // grabbing marks that grab has not yet been sent for this press. mouseDragged sends it once,
      // on the first drag event.
      grabbing = true;
    }
  }

  public void mouseDragged(MouseEvent e) {
    if (!shouldPan()) {
      return;
    }
    if (pressPoint == null) {
      return;
    }
    if (this.background != null) {
      // grab is sent only on the first drag after a press; every drag event, the first included,
      // then calls drag with the cursor point.
      if (this.grabbing) {
        this.background.grab(e.getPoint());
        this.grabbing = false;
      }
      this.background.drag(e.getPoint());
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (!shouldPan()) {
      // When no pan is allowed, goBack is called on the background, which restores it from any
      // drag already shown.
      if (this.background != null) {
        this.background.goBack();
      }
      return;
    }
    pressedElement = null;
    if (this.background != null) {
      map = this.background.getMap();
      if (map != null) {
        int mode = map.getMapMode();
        // Only MAPMODE_PAN and MAPMODE_DEFAULT commit a drag as a map pan.
        if (GeographyMap.MAPMODE_PAN == mode || GeographyMap.MAPMODE_DEFAULT == mode) {
          panByDrag(e);
        }
      }
      this.background.releaseGrabbing();
    }
  }

  private void panByDrag(MouseEvent e) {
    this.dragPoint = e.getPoint();
    // Drags of 5 pixels or less do not pan. For example, a press at (100,100) and release at
    // (103,104) is exactly 5 away, so nothing is recorded. When the pan is committed, a
    // back/forward step is recorded before it.
    if (pressPoint != null && dragPoint.distance(pressPoint) > 5) {
      map.addBackAndForwardTask();
      this.background.panMap(pressPoint, dragPoint);
    }
    this.pressPoint = null;
    this.dragPoint = null;
  }
}
