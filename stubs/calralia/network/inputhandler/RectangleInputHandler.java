// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network.inputhandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import calralia.CalraLiaConst;
import calralia.CalraLiaUtil;
import calralia.network.CanvasMarker;
import calralia.network.TNetwork;

/**
 * Drags out a rectangle: a press records mousePressedPoint, each drag moves mouseCurrentPoint
 * and redraws the dashed rectangle between them (as a canvas marker while the button is down),
 * and a release after a drag hands the rectangle (physical coordinates) to rectangleProcess.
 * By default rectangleProcess selects the elements inside the rectangle, added to the selection
 * when ctrl or shift was down at the press.
 */
public class RectangleInputHandler extends InputAdapter implements CanvasMarker {
    protected TNetwork network;
    protected Point mousePressedPoint;
    protected Point mouseCurrentPoint;
    private boolean appending;

    public RectangleInputHandler(TNetwork network) {
        this.network = network;
    }

    public void mousePressed(MouseEvent e) {
        mousePressedPoint = e.getPoint();
        mouseCurrentPoint = null;
        appending = e.isControlDown() || e.isShiftDown();
        network.addCanvasMarker(this);
    }

    public void mouseDragged(MouseEvent e) {
        if (mousePressedPoint == null) {
            return;
        }
        if (mouseCurrentPoint != null) {
            network.getRenderer().repaintPhysicalBounds(CalraLiaUtil.getRectangle(mousePressedPoint, mouseCurrentPoint));
        }
        mouseCurrentPoint = e.getPoint();
        network.getRenderer().repaintPhysicalBounds(CalraLiaUtil.getRectangle(mousePressedPoint, mouseCurrentPoint));
    }

    public void mouseReleased(MouseEvent e) {
        network.removeCanvasMarker(this);
        if (mousePressedPoint != null && mouseCurrentPoint != null) {
            Rectangle rect = CalraLiaUtil.getRectangle(mousePressedPoint, mouseCurrentPoint);
            network.getRenderer().repaintPhysicalBounds(rect);
            mousePressedPoint = null;
            mouseCurrentPoint = null;
            rectangleProcess(network, rect);
        }
        mousePressedPoint = null;
        mouseCurrentPoint = null;
    }

    public void rectangleProcess(TNetwork network, Rectangle rect) {
        network.selectPhysicalBounds(rect, appending);
    }

    public void mark(Graphics2D g) {
        if (mousePressedPoint == null || mouseCurrentPoint == null) {
            return;
        }
        Stroke oldStroke = g.getStroke();
        Color oldColor = g.getColor();
        g.setStroke(CalraLiaConst.DASHED_STROKE);
        g.setColor(Color.BLUE);
        g.draw(CalraLiaUtil.getRectangle(mousePressedPoint, mouseCurrentPoint));
        g.setStroke(oldStroke);
        g.setColor(oldColor);
    }
}
