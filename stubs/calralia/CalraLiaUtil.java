// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
//
// isPermissionGIS() is the host's licence answer for the GIS kit. This stand-in ALWAYS refuses
// (returns false); nothing here, no key, setting or start, turns it into true. Tests that need
// the kit past its licence check mock this method.
package calralia;

import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.net.URL;

import javax.swing.ImageIcon;

public final class CalraLiaUtil {

    private CalraLiaUtil() {
    }

    /**
     * The host's GIS licence answer: the stand-in always refuses.
     */
    public static boolean isPermissionGIS() {
        return false;
    }

    /**
     * The icon at this classpath path (absolute with a leading "/"), or null when there is none.
     */
    public static ImageIcon getImageIcon(String path) {
        URL url = path == null ? null : CalraLiaUtil.class.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * The rectangle spanned by two corners given in any order.
     */
    public static Rectangle getRectangle(Point p1, Point p2) {
        int x = Math.min(p1.x, p2.x);
        int y = Math.min(p1.y, p2.y);
        return new Rectangle(x, y, Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
    }

    /**
     * The name of the changed property of an element event: for a client property, its plain key
     * (the element fires it as Element.CLIENT_PROPERTY_PREFIX + key).
     */
    public static String getPropertyName(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (name != null && name.startsWith(Element.CLIENT_PROPERTY_PREFIX)) {
            return name.substring(Element.CLIENT_PROPERTY_PREFIX.length());
        }
        return name;
    }
}
