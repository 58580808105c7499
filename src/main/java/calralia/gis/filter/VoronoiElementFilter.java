package calralia.gis.filter;

import calralia.Element;

/**
 * Chooses the elements that are sites of the Voronoi overlay.
 */
public interface VoronoiElementFilter {
    boolean isVoronoiElement(Element element);
}
