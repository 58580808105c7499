/*
 * Builds Delaunay triangulations by inserting sites one at a time into a large bounding triangle,
 * then checks them. assertDelaunay checks the empty-circumcircle rule and the vertex and triangle
 * counts. The tests run it on random sites, after a repeated site and on a grid with many
 * cocircular points, and check that surroundingTriangles walks the triangles around a site as a
 * closed ring that starts at the given triangle.
 */
package calralia.internal.gis.geometry.delaunay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TriangulationTest {

    /**
     * Half-size of the bounding triangle, far larger than the 1000 by 800 area the sites are drawn
     * from.
     */
    private static final double B = 1000000;

    private static VoronoiPoint p(double x, double y) {
        return new VoronoiPoint(new double[]{x, y});
    }

    private static Triangulation triangulation(List<VoronoiPoint> sites) {
        // Every site must lie inside this triangle, and its three corners stay in the
        // triangulation as vertices.
        Triangulation t = new Triangulation(new Triangle(new VoronoiPoint[]{p(-B, -B), p(B, -B), p(0, B)}));
        sites.forEach(t::insert);
        return t;
    }

    private static List<Triangle> triangles(Triangulation t) {
        List<Triangle> list = new ArrayList<>();
        t.triangles().forEachRemaining(o -> list.add((Triangle) o));
        return list;
    }

    private static List<VoronoiPoint> randomSites(int n, long seed) {
        Random r = new Random(seed);
        List<VoronoiPoint> sites = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            sites.add(p(r.nextInt(1000), r.nextInt(800)));
        }
        return sites;
    }

    /** No vertex lies inside any triangle's circumcircle, and the count is 2n + 1 (Euler). */
    private static void assertDelaunay(Triangulation t, int sites) {
        List<Triangle> all = triangles(t);
        Set<Object> vertices = new HashSet<>();
        // Each Triangle is a collection of its vertices, so the set gathers each vertex once, the
        // three corners included.
        all.forEach(vertices::addAll);
        assertEquals(sites + 3, vertices.size());
        // With the 3 corners as the hull and n sites inside, Euler gives 2(n + 3) - 3 - 2 = 2n + 1
        // triangles; the 48 grid sites give 97.
        assertEquals(2 * sites + 1, all.size());
        for (Triangle tr : all) {
            VoronoiPoint c = tr.circumcenter();
            double r = dist(c, (VoronoiPoint) tr.iterator().next());
            for (Object v : vertices) {
                // The relative slack of 1e-9 lets cocircular vertices, as on the grid, sit on the
                // circle.
                assertTrue(dist(c, (VoronoiPoint) v) >= r * (1 - 1e-9), "vertex inside a circumcircle");
            }
        }
    }

    private static double dist(VoronoiPoint a, VoronoiPoint b) {
        return Math.hypot(a.coord(0) - b.coord(0), a.coord(1) - b.coord(1));
    }

    @Test
    void insertsKeepTheEmptyCircumcircleProperty() {
        List<VoronoiPoint> sites = randomSites(300, 7);
        // Random sites can repeat, so the counts use the distinct set.
        Set<VoronoiPoint> distinct = new HashSet<>(sites);
        Triangulation t = triangulation(sites);
        assertDelaunay(t, distinct.size());
        // a repeated point changes nothing
        t.insert(sites.get(0));
        assertDelaunay(t, distinct.size());
        // A point outside the bounding triangle is refused.
        assertThrows(IllegalArgumentException.class, () -> t.insert(p(2 * B, 0)));
    }

    @Test
    void cocircularAndCollinearSitesOnAGridStayDelaunay() {
        List<VoronoiPoint> grid = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 6; j++) {
                grid.add(p(100 * i, 100 * j));
            }
        }
        assertDelaunay(triangulation(grid), grid.size());
    }

    @Test
    void surroundingTrianglesGoRoundTheSiteInOrder() {
        List<VoronoiPoint> sites = randomSites(60, 11);
        Triangulation t = triangulation(sites);
        for (VoronoiPoint site : sites) {
            List<Triangle> around = new ArrayList<>();
            for (Triangle tr : triangles(t)) {
                if (tr.contains(site)) {
                    around.add(tr);
                }
            }
            // Starting in the middle of the list checks that the ring begins at the given triangle
            // wherever it lies.
            Triangle start = around.get(around.size() / 2);
            List<?> ring = t.surroundingTriangles(site, start);
            assertEquals(start, ring.get(0));
            assertEquals(new HashSet<>(around), new HashSet<>(ring));
            assertEquals(around.size(), ring.size());
            for (int i = 0; i < ring.size(); i++) {
                Set<Object> shared = new HashSet<>((Triangle) ring.get(i));
                // The modulo pairs the last triangle with the first, so the ring must close, and
                // each neighbouring pair must share an edge running from the site.
                shared.retainAll((Triangle) ring.get((i + 1) % ring.size()));
                assertEquals(2, shared.size(), "consecutive triangles share an edge");
                assertTrue(shared.contains(site));
            }
        }
        Triangle notAround = triangles(t).stream().filter(tr -> !tr.contains(sites.get(0))).findFirst().get();
        // A start triangle that does not hold the site is refused.
        assertThrows(IllegalArgumentException.class, () -> t.surroundingTriangles(sites.get(0), notAround));
    }
}
