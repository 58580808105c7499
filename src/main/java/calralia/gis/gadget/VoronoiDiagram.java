/*
 * Draws a Voronoi diagram of the center points of added elements. It keeps a Delaunay
 * triangulation and builds each site's cell from the circumcenters of the triangles around it.
 * addSite inserts a point into the triangulation and maps it to its element. draw walks the
 * triangles, builds one polygon per site, fills it with a color from areaColor and outlines it.
 * The clip shape, limited by the visible bounds, restricts what draw paints, and clear resets the
 * sites while keeping the generated colors.
 */
package calralia.gis.gadget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import calralia.internal.gis.geometry.delaunay.Triangle;
import calralia.internal.gis.geometry.delaunay.Triangulation;
import calralia.internal.gis.geometry.delaunay.VoronoiPoint;
import calralia.Element;
import calralia.Generator;

public class VoronoiDiagram {

    /**
     * Corner coordinate of the starting super triangle, which spans -1,000,000 to 1,000,000 on
     * each axis.
     */
    private static int bound = 1000000;
    /**
     * Radius in pixels of the dot drawSite paints for each site; shared by all instances.
     */
    public static int pointRadius = 3;
    private static Random random = new Random();
    private Triangulation triangulation;
    //对于没有对应element的site，为之产生的颜色，同一个site的颜色保持不变
    private Map areaColors;
    /**
     * The triangulation is built inside this triangle, and draw seeds its done set with these
     * three corners so they never get cells of their own.
     */
    private Triangle superTriangle = new Triangle(new VoronoiPoint[] {
            new VoronoiPoint(new double[] {-bound, -bound}),
            new VoronoiPoint(new double[] {bound, -bound}),
            new VoronoiPoint(new double[] {0, bound})});
    private Shape clipShape;
    private Rectangle2D visibleBounds;
    private boolean visible;
    /**
     * Maps each inserted VoronoiPoint to the Element it came from, so areaColor can color a cell
     * by its element.
     */
    private Map siteElements;
    private boolean boundsVisible;
    private Generator areaColorGenerator;

    public VoronoiDiagram() {

        triangulation = new Triangulation(superTriangle);
        //默认的裁剪区域
        clipShape = new Rectangle2D.Double(0, 0, 1000, 800);
        areaColors = new HashMap();
        siteElements = new HashMap();
        visible = true;
        // An empty rectangle; until setVisibleBounds replaces it, setClipShape finds no shape
        // contained in it and intersects every new clip down to an empty area.
        visibleBounds = new Rectangle();
        boundsVisible = false;
    }

    public void setVisible(boolean isVisible) {
        if (visible != isVisible) {
            visible = isVisible;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setAreaColorGenerator(Generator generator) {
        this.areaColorGenerator = generator;
    }

    /**
     * Only affects later setClipShape calls; the current clip is not recomputed.
     */
    public void setVisibleBounds(Rectangle2D bounds) {
        this.visibleBounds = bounds;
    }

    /**
     * A null element is ignored. The site is the element's center taken as doubles, and the point
     * also keys siteElements, where areaColor looks it up with the triangulation's vertex.
     */
    public void addSite(Element element) {
        if (element != null) {
            Point point = element.getCenterLocation();
            VoronoiPoint pnt = new VoronoiPoint(new double[] {point.getX(), point.getY()});
            triangulation.insert(pnt);
            siteElements.put(pnt, element);
        }
    }

    public boolean isBoundsVisible() {
        return boundsVisible;
    }

    public void setBoundsVisible(boolean isBoundsVisible) {
        this.boundsVisible = isBoundsVisible;
    }

    /**
     * If the clip shape lies within the visible bounds it is used as is,
     * otherwise it is intersected with the visible bounds.
     *
     */
    public void setClipShape(Shape area) {
        // Passing null or the current clip instance changes nothing. For example, with visible
        // bounds 0,0,500,400 and a new rectangle at 100,100 sized 600 by 300, the area sticks out
        // on the right, so the clip becomes the overlap, 100..500 by 100..400.
        if (area != null && (clipShape != area)) {
            Rectangle2D newAreaBounds = area.getBounds2D();
            if (this.visibleBounds.contains(newAreaBounds)) {
                this.clipShape = area;
            } else {
                Area intersect = new Area(visibleBounds);
                intersect.intersect(new Area(area));
                clipShape = intersect;
            }
        }
    }

    public void clear() {
        // areaColors is not reset; its keys compare by coordinates, so a site at a position seen
        // before keeps its color.
        triangulation = new Triangulation(superTriangle);
        siteElements.clear();
    }

    public void draw(Graphics g, boolean withFill, boolean withSites) {
        // setClip replaces rather than narrows the caller's clip, which is why the old one is
        // saved here and put back at the end.
        Shape oldClip = g.getClip();
        g.setClip(clipShape);
        if (boundsVisible) {
            ((Graphics2D) g).draw(clipShape);
        }

        // Triangle serves as the collection of its corners, so the set starts with the super
        // triangle's corners, and each site is drawn once even though it belongs to several
        // triangles.
        HashSet done = new HashSet(superTriangle);
        for (Iterator iterator = triangulation.triangles(); iterator.hasNext();) {
            Triangle triangle = (Triangle) iterator.next();
            for (Iterator sites = triangle.iterator(); sites.hasNext();) {
                VoronoiPoint site = (VoronoiPoint) sites.next();
                if (done.contains(site)) {
                    continue;
                }
                done.add(site);
                // The circumcenters of these triangles, in the order the list gives, become the
                // corners of the site's cell.
                List list = triangulation.surroundingTriangles(site, triangle);
                VoronoiPoint vertices[] = new VoronoiPoint[list.size()];
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = ((Triangle) list.get(i)).circumcenter();
                }

                drawCell(g, vertices, withFill ? areaColor(site) : null);
                if (withSites) {
                    drawSite(g, site);
                }
            }
        }

        g.setClip(oldClip);
    }

    /**
     * Coordinates are truncated to int, so a circumcenter at 12.7,-3.4 becomes 12,-3. The fill
     * restores the previous color afterwards, so the outline is drawn in the caller's color; a
     * null fillColor gives an outline only.
     */
    private void drawCell(Graphics g, VoronoiPoint polygon[], Color fillColor) {
        int x[] = new int[polygon.length];
        int y[] = new int[polygon.length];
        for (int i = 0; i < polygon.length; i++) {
            x[i] = (int) polygon[i].coord(0);
            y[i] = (int) polygon[i].coord(1);
        }

        if (fillColor != null) {
            Color temp = g.getColor();
            g.setColor(fillColor);
            g.fillPolygon(x, y, polygon.length);
            g.setColor(temp);
        }
        g.drawPolygon(x, y, polygon.length);
    }

    /**
     * With an element, the generator's color takes precedence over the element's border color, and
     * a null result leaves the cell unfilled. A site without an element gets a color once and
     * keeps it in areaColors. Color takes red, green, blue and alpha here, so a draw of 0.4 gives
     * red 0.4 with full green and blue at half opacity.
     */
    private Color areaColor(Object item) {
        Object element = siteElements.get(item);
        Color areaColor = null;
        if (element instanceof Element) {
            if (areaColorGenerator != null) {
                areaColor = (Color) areaColorGenerator.generate(element);
            } else {
                areaColor = ((Element) element).getBorderColor();
            }
        } else {
            if (areaColors.containsKey(item)) {
                areaColor = (Color) areaColors.get(item);
            } else {
                areaColor = new Color(random.nextFloat(), 1, 1, 0.5f);
                areaColors.put(item, areaColor);
            }
        }
        return areaColor;
    }

    /**
     * fillOval takes the top-left corner and the diameter: with radius 3, a site at 10,20 becomes
     * a 6 by 6 oval from 7,17.
     */
    private void drawSite(Graphics g, VoronoiPoint point) {
        int r = pointRadius;
        int x = (int) point.coord(0);
        int y = (int) point.coord(1);
        g.fillOval(x - r, y - r, r + r, r + r);
    }
}
