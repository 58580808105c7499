package calralia.internal.gis;

import java.util.ArrayList;
import java.util.List;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;
import calralia.gis.filter.PanActionFilter;

/**
 * The members of a GeographyMap that do not depend on how the map paints: the zoom limits, the pan
 * filters and the length of a path.
 */
public abstract class AbstractMap implements GeographyMap {

    // Zooms 0 to 19: TileLayer caches tile boxes up to 20, but the simplification tolerances of
    // regions and features (GisManager.getDefaultOptimizeDistance) cover 0 to 19 only.
    private int zoomLowLimit = 0;
    private int zoomUpLimit = 19;

    private final List panActionFilters = new ArrayList();

    public int getZoomLowLimit() {
        return zoomLowLimit;
    }

    public void setZoomLowLimit(int zoomLowLimit) {
        this.zoomLowLimit = zoomLowLimit;
    }

    public int getZoomUpLimit() {
        return zoomUpLimit;
    }

    public void setZoomUpLimit(int zoomUpLimit) {
        this.zoomUpLimit = zoomUpLimit;
    }

    public void addPanActionFilter(PanActionFilter filter) {
        synchronized (panActionFilters) {
            panActionFilters.add(filter);
        }
    }

    public void removePanActionFilter(PanActionFilter filter) {
        synchronized (panActionFilters) {
            panActionFilters.remove(filter);
        }
    }

    /**
     * True when every pan filter allows a pan; true without filters.
     */
    public boolean canPan() {
        Object[] filters;
        synchronized (panActionFilters) {
            filters = panActionFilters.toArray();
        }
        for (int i = 0; i < filters.length; i++) {
            if (!((PanActionFilter) filters[i]).canPan(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The length in metres of the path through the given GeoCoordinates, in order: the sum of the
     * distances between consecutive points. Fewer than two points give 0.
     */
    public double getDistance(ArrayList points) {
        double distance = 0;
        for (int i = 1; i < points.size(); i++) {
            GeoCoordinate from = (GeoCoordinate) points.get(i - 1);
            GeoCoordinate to = (GeoCoordinate) points.get(i);
            distance += getDistance(from.getLongitude(), from.getLatitude(), to.getLongitude(), to.getLatitude());
        }
        return distance;
    }
}
