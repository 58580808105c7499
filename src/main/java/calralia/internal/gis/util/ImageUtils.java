package calralia.internal.gis.util;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * The bounds of the text as it would be drawn with the graphics' current font.
     */
    public static Rectangle2D measureText(Graphics2D g, String text) {
        return g.getFontMetrics().getStringBounds(text, g);
    }
}
