package calralia.internal.gis.util;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;

/**
 * The kit's own strings (tooltips and messages, from gis.properties beside this class) and small
 * geometry helpers.
 */
public final class GisUtil {
    private static final Properties strings = new Properties();

    static {
        try (InputStream in = GisUtil.class.getResourceAsStream("gis.properties")) {
            strings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private GisUtil() {
    }

    /**
     * The string for the key, or null when the table has none.
     */
    public static String getString(String key) {
        return strings.getProperty(key);
    }

    /**
     * The smallest rectangle holding all the given Point2Ds, or null for no points.
     */
    public static Rectangle getBounds(List points) {
        Rectangle bounds = null;
        for (int i = 0; i < points.size(); i++) {
            Point2D p = (Point2D) points.get(i);
            if (bounds == null) {
                bounds = new Rectangle((int) Math.floor(p.getX()), (int) Math.floor(p.getY()), 0, 0);
            }
            bounds.add(p);
        }
        return bounds;
    }
}
