package calralia.internal.gis.tile.draw;

import java.awt.Graphics2D;

/**
 * A map that paints its layers into a graphics.
 */
public interface MapDrawable {
    void paintLayers(Graphics2D g);
}
