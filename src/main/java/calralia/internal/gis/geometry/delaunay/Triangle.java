package calralia.internal.gis.geometry.delaunay;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A triangle of the plane, as the unmodifiable set of its three vertices.
 */
public class Triangle extends AbstractSet {
    private final VoronoiPoint[] vertices;
    private VoronoiPoint circumcenter;

    public Triangle(VoronoiPoint[] vertices) {
        if (vertices.length != 3) {
            throw new IllegalArgumentException("A triangle has three vertices");
        }
        this.vertices = vertices.clone();
    }

    public Iterator iterator() {
        return Arrays.asList(vertices).iterator();
    }

    public int size() {
        return 3;
    }

    VoronoiPoint vertex(int i) {
        return vertices[i];
    }

    /**
     * The vertex that is neither a nor b.
     */
    VoronoiPoint vertexButNot(VoronoiPoint a, VoronoiPoint b) {
        for (int i = 0; i < 3; i++) {
            if (!vertices[i].equals(a) && !vertices[i].equals(b)) {
                return vertices[i];
            }
        }
        throw new IllegalArgumentException("No such vertex");
    }

    /**
     * The centre of the circle through the three vertices.
     */
    public VoronoiPoint circumcenter() {
        if (circumcenter == null) {
            double ax = vertices[0].coord(0), ay = vertices[0].coord(1);
            double bx = vertices[1].coord(0) - ax, by = vertices[1].coord(1) - ay;
            double cx = vertices[2].coord(0) - ax, cy = vertices[2].coord(1) - ay;
            double d = 2 * (bx * cy - by * cx);
            double b2 = bx * bx + by * by;
            double c2 = cx * cx + cy * cy;
            circumcenter = new VoronoiPoint(new double[]{ax + (cy * b2 - by * c2) / d, ay + (bx * c2 - cx * b2) / d});
        }
        return circumcenter;
    }

    /**
     * Twice the signed area of a, b, c: positive when they turn counter-clockwise.
     */
    static double orientation(VoronoiPoint a, VoronoiPoint b, VoronoiPoint c) {
        return (b.coord(0) - a.coord(0)) * (c.coord(1) - a.coord(1)) - (b.coord(1) - a.coord(1)) * (c.coord(0) - a.coord(0));
    }

    /**
     * Whether p lies strictly inside the circle through the vertices.
     */
    boolean circumcircleContains(VoronoiPoint p) {
        double px = p.coord(0), py = p.coord(1);
        double[][] m = new double[3][];
        for (int i = 0; i < 3; i++) {
            double dx = vertices[i].coord(0) - px, dy = vertices[i].coord(1) - py;
            m[i] = new double[]{dx, dy, dx * dx + dy * dy};
        }
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        return det * orientation(vertices[0], vertices[1], vertices[2]) > 0;
    }

    /**
     * Whether p lies inside the triangle or on its boundary.
     */
    boolean encloses(VoronoiPoint p) {
        double o = orientation(vertices[0], vertices[1], vertices[2]);
        for (int i = 0; i < 3; i++) {
            if (orientation(vertices[i], vertices[(i + 1) % 3], p) * o < 0) {
                return false;
            }
        }
        return true;
    }
}
