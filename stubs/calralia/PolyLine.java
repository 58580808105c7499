// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A line through the centres of its nodes, in order.
 */
public class PolyLine extends Element {
    private final List nodes = new ArrayList();

    public void addNode(Node node) {
        nodes.add(node);
        changes.firePropertyChange("nodes", null, node);
    }

    public List getAllNodes() {
        return new ArrayList(nodes);
    }

    public Rectangle getBounds() {
        if (nodes.isEmpty()) {
            return super.getBounds();
        }
        Rectangle r = new Rectangle(((Node) nodes.get(0)).getCenterLocation());
        for (int i = 1; i < nodes.size(); i++) {
            r.add(((Node) nodes.get(i)).getCenterLocation());
        }
        return r;
    }

    public boolean contains(Point2D p) {
        for (int i = 1; i < nodes.size(); i++) {
            Point a = ((Node) nodes.get(i - 1)).getCenterLocation();
            Point b = ((Node) nodes.get(i)).getCenterLocation();
            if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, p.getX(), p.getY()) <= 3) {
                return true;
            }
        }
        return false;
    }
}
