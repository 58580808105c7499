// Stand-in for the host framework's interface (not the real thing): only what the GIS kit uses.
package calralia.network;

import java.awt.Graphics2D;

/**
 * Paints over a TNetwork's elements, in mouse (physical) canvas coordinates.
 */
public interface CanvasMarker {
    void mark(Graphics2D g);
}
