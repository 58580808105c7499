// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A line between the centres of two nodes. While its shape is frozen it keeps the line it had
 * when frozen, however the nodes move; unfreezing makes it follow them again.
 */
public class Link extends Element {
    private final Node from;
    private final Node to;
    private Line2D frozenLine;

    public Link(Node from, Node to) {
        this.from = from;
        this.to = to;
    }

    public Node getFrom() {
        return from;
    }

    public Node getTo() {
        return to;
    }

    public void setShapeFrozen(boolean frozen) {
        Line2D old = frozenLine;
        frozenLine = frozen ? getLine() : null;
        changes.firePropertyChange("shapeFrozen", old != null, frozen);
    }

    public boolean isShapeFrozen() {
        return frozenLine != null;
    }

    /** The line drawn for the link. */
    public Line2D getLine() {
        if (frozenLine != null) {
            return (Line2D) frozenLine.clone();
        }
        return new Line2D.Double(from.getCenterLocation(), to.getCenterLocation());
    }

    public Rectangle getBounds() {
        return getLine().getBounds();
    }

    public boolean contains(Point2D p) {
        return getLine().ptSegDist(p) <= 3;
    }
}
