package calralia.internal.gis.geometry.delaunay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Delaunay triangulation of the points inserted into a starting (super) triangle, kept Delaunay
 * by Bowyer-Watson insertion: the triangles whose circumcircle holds the new point are removed and
 * the hole is filled with triangles fanning out from the point.
 */
public class Triangulation {
    private final Set triangles = new LinkedHashSet();
    // Each vertex with the triangles it belongs to, to find the neighbours of a triangle.
    private final Map incident = new HashMap();

    public Triangulation(Triangle superTriangle) {
        add(superTriangle);
    }

    public Iterator triangles() {
        return Collections.unmodifiableSet(triangles).iterator();
    }

    /**
     * Inserts the point, which must lie inside the starting triangle. A point that is already a
     * vertex changes nothing.
     */
    public void insert(VoronoiPoint point) {
        if (incident.containsKey(point)) {
            return;
        }
        Triangle start = locate(point);
        if (start == null) {
            throw new IllegalArgumentException("Point outside the triangulation");
        }
        // The cavity: the triangles connected to the one holding the point whose circumcircle
        // holds the point.
        Set cavity = new HashSet();
        List todo = new ArrayList();
        todo.add(start);
        cavity.add(start);
        while (!todo.isEmpty()) {
            Triangle t = (Triangle) todo.remove(todo.size() - 1);
            for (int i = 0; i < 3; i++) {
                Triangle n = neighborOpposite(t, t.vertex(i));
                if (n != null && !cavity.contains(n) && n.circumcircleContains(point)) {
                    cavity.add(n);
                    todo.add(n);
                }
            }
        }
        // The edges of the cavity's boundary: those not shared by two cavity triangles.
        List boundary = new ArrayList();
        for (Iterator it = cavity.iterator(); it.hasNext();) {
            Triangle t = (Triangle) it.next();
            for (int i = 0; i < 3; i++) {
                Triangle n = neighborOpposite(t, t.vertex(i));
                if (n == null || !cavity.contains(n)) {
                    boundary.add(new VoronoiPoint[]{t.vertex((i + 1) % 3), t.vertex((i + 2) % 3)});
                }
            }
        }
        for (Iterator it = cavity.iterator(); it.hasNext();) {
            remove((Triangle) it.next());
        }
        for (int i = 0; i < boundary.size(); i++) {
            VoronoiPoint[] edge = (VoronoiPoint[]) boundary.get(i);
            add(new Triangle(new VoronoiPoint[]{edge[0], edge[1], point}));
        }
    }

    /**
     * The triangles that have the site as a vertex, in order around it, starting with the given
     * triangle (which must have the site as a vertex).
     */
    public List surroundingTriangles(VoronoiPoint site, Triangle triangle) {
        if (!triangle.contains(site)) {
            throw new IllegalArgumentException("Site not in triangle");
        }
        List list = new ArrayList();
        Triangle first = triangle;
        // guide: the vertex of the current triangle opposite the edge crossed to the next one.
        VoronoiPoint guide = triangle.vertexButNot(site, null);
        while (true) {
            list.add(triangle);
            Triangle previous = triangle;
            triangle = neighborOpposite(triangle, guide);
            if (triangle == null || triangle.equals(first)) {
                break;
            }
            guide = previous.vertexButNot(site, guide);
        }
        return list;
    }

    private Triangle locate(VoronoiPoint point) {
        for (Iterator it = triangles.iterator(); it.hasNext();) {
            Triangle t = (Triangle) it.next();
            if (t.encloses(point)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The triangle sharing with t the edge that does not hold the vertex v, or null on the hull.
     */
    private Triangle neighborOpposite(Triangle t, VoronoiPoint v) {
        VoronoiPoint a = null, b = null;
        for (int i = 0; i < 3; i++) {
            if (!t.vertex(i).equals(v)) {
                if (a == null) {
                    a = t.vertex(i);
                } else {
                    b = t.vertex(i);
                }
            }
        }
        for (Iterator it = ((Set) incident.get(a)).iterator(); it.hasNext();) {
            Triangle n = (Triangle) it.next();
            if (!n.equals(t) && n.contains(b)) {
                return n;
            }
        }
        return null;
    }

    private void add(Triangle t) {
        triangles.add(t);
        for (int i = 0; i < 3; i++) {
            Set s = (Set) incident.get(t.vertex(i));
            if (s == null) {
                s = new HashSet();
                incident.put(t.vertex(i), s);
            }
            s.add(t);
        }
    }

    private void remove(Triangle t) {
        triangles.remove(t);
        for (int i = 0; i < 3; i++) {
            Set s = (Set) incident.get(t.vertex(i));
            s.remove(t);
            if (s.isEmpty()) {
                incident.remove(t.vertex(i));
            }
        }
    }
}
