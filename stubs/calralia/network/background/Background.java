// Stand-in for the host framework's interface (not the real thing): only what the GIS kit uses.
package calralia.network.background;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * What a TNetwork paints under its elements.
 */
public interface Background {
    /**
     * Paints into the canvas graphics (already scaled by the network's zoom, which is passed as
     * scale); bounds is the canvas area being painted, in the same coordinates.
     */
    void paint(Graphics g, double scale, Rectangle bounds);
}
