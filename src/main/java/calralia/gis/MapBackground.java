package calralia.gis;

import calralia.internal.gis.background.VoronoiBackground;

/**
 * Adds nothing to VoronoiBackground; behaves exactly like it.
 */
public class MapBackground extends VoronoiBackground {

}
