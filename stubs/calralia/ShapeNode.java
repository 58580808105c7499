// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A node drawn as a path: its points (Point2D, canvas coordinates) joined as its segments say
 * (java.awt.geom.PathIterator segment types, as Integers; with no segments the points form a
 * polyline). The custom-draw settings choose fill, outline and transparency. Its bounds are those
 * of the path once it has points; moving it moves the points.
 */
public class ShapeNode extends Node {
    /** Shape node type of a region: its outline is closed. */
    public static final int TYPE_REGION = 1;

    private List points = new ArrayList();
    private List segments = new ArrayList();
    private int shapeNodeType;
    private boolean customDrawFill;
    private boolean customDrawOutline = true;
    private boolean customDrawGradient;
    private Color customDrawFillColor;
    private Color customDrawOutlineColor;
    private Stroke customDrawOutlineStroke = new BasicStroke(1f);
    private float renderAlpha = 1f;

    public void setPoints(List points) {
        this.points = new ArrayList(points);
        shapeChanged();
    }

    public List getPoints() {
        return new ArrayList(points);
    }

    public void setSegments(List segments) {
        this.segments = new ArrayList(segments);
        shapeChanged();
    }

    public List getSegments() {
        return new ArrayList(segments);
    }

    /** Drops points and segments. */
    public void clear() {
        points = new ArrayList();
        segments = new ArrayList();
        shapeChanged();
    }

    private void shapeChanged() {
        if (!points.isEmpty()) {
            Rectangle r = getShape().getBounds();
            x = r.x;
            y = r.y;
            width = r.width;
            height = r.height;
        }
        changes.firePropertyChange("shape", null, getShape());
    }

    /** The path of the points and segments (empty without points). */
    public Shape getShape() {
        GeneralPath path = new GeneralPath();
        int p = 0;
        if (segments.isEmpty()) {
            for (; p < points.size(); p++) {
                Point2D pt = (Point2D) points.get(p);
                if (p == 0) {
                    path.moveTo(pt.getX(), pt.getY());
                } else {
                    path.lineTo(pt.getX(), pt.getY());
                }
            }
        } else {
            for (int s = 0; s < segments.size(); s++) {
                int type = ((Number) segments.get(s)).intValue();
                int needed = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CUBICTO ? 3 : 1;
                if (p + needed > points.size()) {
                    break;
                }
                Point2D a = needed > 0 ? (Point2D) points.get(p) : null;
                Point2D b = needed > 1 ? (Point2D) points.get(p + 1) : null;
                Point2D c = needed > 2 ? (Point2D) points.get(p + 2) : null;
                p += needed;
                if (needed > 0 && type != PathIterator.SEG_MOVETO && path.getCurrentPoint() == null) {
                    path.moveTo(a.getX(), a.getY());
                }
                switch (type) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo(a.getX(), a.getY());
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(a.getX(), a.getY());
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(a.getX(), a.getY(), b.getX(), b.getY());
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(a.getX(), a.getY(), b.getX(), b.getY(), c.getX(), c.getY());
                    break;
                case PathIterator.SEG_CLOSE:
                    if (path.getCurrentPoint() != null) {
                        path.closePath();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown segment type: " + type);
                }
            }
        }
        if (shapeNodeType == TYPE_REGION && path.getCurrentPoint() != null) {
            path.closePath();
        }
        return path;
    }

    public void setLocation(double x, double y) {
        double dx = x - getX();
        double dy = y - getY();
        for (int i = 0; i < points.size(); i++) {
            Point2D pt = (Point2D) points.get(i);
            points.set(i, new Point2D.Double(pt.getX() + dx, pt.getY() + dy));
        }
        super.setLocation(x, y);
    }

    public Rectangle getBounds() {
        return points.isEmpty() ? super.getBounds() : getShape().getBounds();
    }

    /** A filled shape is hit inside, an unfilled one near its outline. */
    public boolean contains(Point2D p) {
        if (points.isEmpty()) {
            return false;
        }
        Shape shape = getShape();
        return customDrawFill ? shape.contains(p) : new BasicStroke(6f).createStrokedShape(shape).contains(p);
    }

    public void setShapeNodeType(int shapeNodeType) {
        int old = this.shapeNodeType;
        this.shapeNodeType = shapeNodeType;
        changes.firePropertyChange("shapeNodeType", old, shapeNodeType);
    }

    public int getShapeNodeType() {
        return shapeNodeType;
    }

    public void putCustomDrawFill(boolean fill) {
        customDrawFill = fill;
        changes.firePropertyChange("customDrawFill", !fill, fill);
    }

    public boolean isCustomDrawFill() {
        return customDrawFill;
    }

    public void putCustomDrawOutline(boolean outline) {
        customDrawOutline = outline;
        changes.firePropertyChange("customDrawOutline", !outline, outline);
    }

    public boolean isCustomDrawOutline() {
        return customDrawOutline;
    }

    /** A gradient fill runs from the fill colour to white across the shape. */
    public void putCustomDrawGradient(boolean gradient) {
        customDrawGradient = gradient;
        changes.firePropertyChange("customDrawGradient", !gradient, gradient);
    }

    public boolean isCustomDrawGradient() {
        return customDrawGradient;
    }

    public void putCustomDrawFillColor(Color color) {
        Color old = customDrawFillColor;
        customDrawFillColor = color;
        changes.firePropertyChange("customDrawFillColor", old, color);
    }

    /** The fill colour; the border colour when none was set. */
    public Color getCustomDrawFillColor() {
        return customDrawFillColor != null ? customDrawFillColor : getBorderColor();
    }

    public void putCustomDrawOutlineColor(Color color) {
        Color old = customDrawOutlineColor;
        customDrawOutlineColor = color;
        changes.firePropertyChange("customDrawOutlineColor", old, color);
    }

    /** The outline colour; the border colour when none was set. */
    public Color getCustomDrawOutlineColor() {
        return customDrawOutlineColor != null ? customDrawOutlineColor : getBorderColor();
    }

    /**
     * A named stroke: "solid.W" or "dashed.W", W the line width (e.g. "solid.1").
     */
    public void putCustomDrawOutlineStroke(String name) {
        int dot = name.indexOf('.');
        String kind = dot < 0 ? "" : name.substring(0, dot);
        float w;
        try {
            w = Float.parseFloat(name.substring(dot + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("unknown stroke: " + name);
        }
        Stroke old = customDrawOutlineStroke;
        if ("solid".equals(kind)) {
            customDrawOutlineStroke = new BasicStroke(w);
        } else if ("dashed".equals(kind)) {
            customDrawOutlineStroke = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 5 * w, 5 * w }, 0f);
        } else {
            throw new IllegalArgumentException("unknown stroke: " + name);
        }
        changes.firePropertyChange("customDrawOutlineStroke", old, customDrawOutlineStroke);
    }

    public Stroke getCustomDrawOutlineStroke() {
        return customDrawOutlineStroke;
    }

    /** Opacity of the whole shape, 0 (invisible) to 1 (opaque). */
    public void putRenderAlpha(float alpha) {
        float old = renderAlpha;
        renderAlpha = alpha;
        changes.firePropertyChange("renderAlpha", old, alpha);
    }

    public float getRenderAlpha() {
        return renderAlpha;
    }
}
