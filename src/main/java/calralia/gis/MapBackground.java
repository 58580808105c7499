package calralia.gis;

import calralia.gis.cache.TileBackground;

/**
 * Adds nothing to TileBackground; behaves exactly like it.
 */
public class MapBackground extends TileBackground {

}
