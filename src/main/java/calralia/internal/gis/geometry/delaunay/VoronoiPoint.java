package calralia.internal.gis.geometry.delaunay;

import java.util.Arrays;

/**
 * A point given by its coordinates; equal points have equal coordinates.
 */
public class VoronoiPoint {
    private final double[] coords;

    public VoronoiPoint(double[] coords) {
        this.coords = coords.clone();
    }

    public double coord(int i) {
        return coords[i];
    }

    public boolean equals(Object o) {
        return o instanceof VoronoiPoint && Arrays.equals(coords, ((VoronoiPoint) o).coords);
    }

    public int hashCode() {
        return Arrays.hashCode(coords);
    }
}
