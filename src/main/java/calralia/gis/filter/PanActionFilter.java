package calralia.gis.filter;

import calralia.gis.GeographyMap;

/**
 * Asked by GeographyMap.canPan before the map is panned; a pan goes ahead only when every filter of
 * the map allows it.
 */
public interface PanActionFilter {
    boolean canPan(GeographyMap map);
}
