// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Something a TDataBox holds and a TNetwork draws: a box at a location (logical canvas
 * coordinates) with a name, a border colour, client properties and a business object. Every
 * change fires a property change with the element as source; a client property fires
 * CLIENT_PROPERTY_PREFIX + key (CalraLiaUtil.getPropertyName gives the key back).
 */
public class Element {
    public static final String CLIENT_PROPERTY_PREFIX = "CP:";

    private static long nextId = 1;

    private final Object id;
    private String name;
    protected double x;
    protected double y;
    protected double width;
    protected double height;
    private Color borderColor = Color.DARK_GRAY;
    private Object businessObject;
    private final Map clientProperties = new HashMap();
    protected final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public Element() {
        synchronized (Element.class) {
            id = Long.valueOf(nextId++);
        }
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        changes.firePropertyChange("name", old, name);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setLocation(double x, double y) {
        Point2D old = new Point2D.Double(this.x, this.y);
        this.x = x;
        this.y = y;
        changes.firePropertyChange("location", old, new Point2D.Double(x, y));
    }

    public void setSize(double width, double height) {
        Rectangle2D old = new Rectangle2D.Double(x, y, this.width, this.height);
        this.width = width;
        this.height = height;
        changes.firePropertyChange("size", old, new Rectangle2D.Double(x, y, width, height));
    }

    public Rectangle getBounds() {
        return new Rectangle2D.Double(x, y, width, height).getBounds();
    }

    public Point getCenterLocation() {
        Rectangle b = getBounds();
        return new Point((int) b.getCenterX(), (int) b.getCenterY());
    }

    /** Whether a logical point hits the element (used for hit tests on the canvas). */
    public boolean contains(Point2D p) {
        return getBounds().contains(p);
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        Color old = this.borderColor;
        this.borderColor = borderColor;
        changes.firePropertyChange("borderColor", old, borderColor);
    }

    public Object getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(Object businessObject) {
        Object old = this.businessObject;
        this.businessObject = businessObject;
        changes.firePropertyChange("businessObject", old, businessObject);
    }

    public Object getClientProperty(String key) {
        return clientProperties.get(key);
    }

    /** A null value removes the property. */
    public void putClientProperty(String key, Object value) {
        Object old = value == null ? clientProperties.remove(key) : clientProperties.put(key, value);
        changes.firePropertyChange(CLIENT_PROPERTY_PREFIX + key, old, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + id + (name == null ? "" : ", " + name) + "]";
    }
}
