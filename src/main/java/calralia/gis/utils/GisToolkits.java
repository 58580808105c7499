/*
 * Static helpers that link network elements to a geographic map. They convert between screen
 * pixels and longitude/latitude, through the map or directly through TileAligner, and store or
 * read an element's position in its "geocoordinates" client property. Feature geometry flows from
 * getFeaturePoints through optimizePoints, which projects each GeoCoordinate and can drop points
 * closer than a zoom-dependent tolerance; the result then goes to createPathFromSegments to build
 * a shape. Other helpers cover random colours, number formatting, image lookup, zoom choice for a
 * bounding box and thin delegation to WMS, WFS and TileManager utilities. Shared state is the
 * static Random and DecimalFormat fields, plus the optimize-distance setting cached in GisManager
 * on first use.
 */
package calralia.gis.utils;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.undo.CannotUndoException;

import calralia.internal.gis.util.GisUtil;
import calralia.gis.impl.paint.GisMap;
import calralia.internal.gis.tile.TileAligner;
import calralia.gis.feature.GeographyFeatureImpl;
import calralia.gis.tile.TileManager;
import calralia.BTSAntenna;
import calralia.Element;
import calralia.GeoCoordinate;
import calralia.Group;
import calralia.Link;
import calralia.Node;
import calralia.ShapeNode;
import calralia.CalraLiaUtil;
import calralia.gis.GeographyFeature;
import calralia.gis.GeographyMap;
import calralia.gis.GisManager;
import calralia.gis.event.OnReadyListener;
import calralia.gis.gadget.GridBbox;
import calralia.gis.ogc.WFSUtils;
import calralia.gis.ogc.WMSUtils;
import calralia.network.TNetwork;

public class GisToolkits {

    private static Random redRandom = new Random();
    private static Random greenRandom = new Random();
    private static Random blueRandom = new Random();
    private static Random spareRandom = new Random();
    /**
     * Indexed by number of decimal places. '#' makes integer digits optional, so 0.5 with two
     * decimals formats as ".50", with no leading zero.
     */
    private static final DecimalFormat[] decimalFormats = new DecimalFormat[]{
        new DecimalFormat("####"),
        new DecimalFormat("####.0"),
        new DecimalFormat("####.00"),
        new DecimalFormat("####.000"),
        new DecimalFormat("####.0000")
    };

    public static Color getRandomColor() {
        // nextInt(200) gives 0..199, so the % 255 and Math.abs steps change nothing. Each channel
        // stays below 200, which keeps colours away from full brightness.
        int red = Math.abs(redRandom.nextInt(200) % 255);
        int green = Math.abs(greenRandom.nextInt(200) % 255);
        int blue = Math.abs(blueRandom.nextInt(200) % 255);
        return new Color(red, green, blue);
    }

    public static GeographyMap createDefaultMap() {
        return new GisMap();
    }

    private static GeographyMap createDefaultMapByType(int type) {
        return createDefaultMap();
    }

    /**
     * Resolves the resource relative to this class; returns null when the resource is absent.
     */
    public static final Image getImage(String path) {
        Image image = null;
        URL resource = GisToolkits.class.getResource(path);
        if (resource != null) {
            ImageIcon icon = new ImageIcon(resource);
            image = icon.getImage();
        }
        return image;
    }

    /**
     * For decimals from 0 to 4 uses the matching format, e.g. (3.14159, 2) gives "3.14"; larger
     * decimals fall back to Double's full string form. Negative decimals throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String getFormatNumber(double value, int decimals) {
        if (decimals < decimalFormats.length) {
            return decimalFormats[decimals].format(value);
        }
        return String.valueOf(value);
    }

    public static final ImageIcon getImageIcon(String path) {
        return CalraLiaUtil.getImageIcon(path);
    }

    public static Container getTopContainer(JComponent c) {
        Container parent;
        Container top = c;
        // Walks up the parent chain and stops at the first Applet ancestor. Otherwise it returns
        // the outermost container, or c itself when c has no parent.
        for (parent = c.getParent(); parent != null; parent = parent.getParent()) {
            top = parent;
            if (parent instanceof Applet) {
                return top;
            }
        }
        return top;
    }

    public static void goBack(TNetwork network, GeographyMap map) {
        try {
            map.goBack();
        } catch (CannotUndoException e) {
            // A CannotUndoException from map.goBack is shown as a dialog over the network, using
            // the "error_zoomback" text, instead of propagating.
            JOptionPane.showMessageDialog(network, GisUtil.getString("error_zoomback"));
        }
    }

    public static void locateElement(Element element, GeographyMap map) {
        Point2D loc = getScreenLocation(element, map);
        if (loc != null) {
            double width = element.getWidth();
            double height = element.getHeight();
            // Centres the element on the projected point. For example, a 20x10 element projected
            // to (100, 50) is placed at (90, 45). The element is left where it is when
            // getScreenLocation gives null.
            element.setLocation((loc.getX() - (width / 2.0)), (loc.getY() - (height / 2.0)));
        }
    }

    /**
     * Only plain nodes are placed: antennas, links, shape nodes and groups give null, as do
     * elements with no GeoCoordinate in "geocoordinates" or a map without a viewport.
     */
    public static Point2D getScreenLocation(Element element, GeographyMap map) {
        if (!(element instanceof BTSAntenna) && !(element instanceof Link) && !(element instanceof ShapeNode) && !(element instanceof Group)) {
            Object value = element.getClientProperty("geocoordinates");
            if (!(value instanceof GeoCoordinate)) {
                return null;
            }

            GeoCoordinate coordinate = (GeoCoordinate) value;
            if (map != null && map.getViewport() != null) {
                // Projects using the map's current viewport bounds, zoom and projection, with
                // TileManager's tile size.
                return TileAligner.geoToPixel(coordinate, map.getViewportBounds(), map.getZoom(), map.getProjectionType(), TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
            }

            return null;
        }

        return null;
    }

    public static Rectangle2D getVisibleElementsBounds(TNetwork network, GeographyMap map) {
        Object[] elements = network.getDataBox().getAllElements().toArray();
        // Max starts at -MAX_VALUE and min at MAX_VALUE, so the first visible element with bounds
        // sets all four. If no element qualifies, these extremes are what gets converted.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        for (int i = 0; i < elements.length; i++) {
            Element element = (Element) elements[i];
            if (network.isVisible(element)) {
                Rectangle rectangle = element.getBounds();
                if (rectangle != null) {
                    double x = rectangle.getX();
                    double y = rectangle.getY();
                    maxX = Math.max(maxX, x + rectangle.width);
                    maxY = Math.max(maxY, y + rectangle.height);
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                }
            }
        }
        // With getLL returning null (a map without a viewport), ul or br is null and the next line
        // throws NullPointerException.
        GeoCoordinate ul = convertScreenToLatLong(map, new Point2D.Double(minX, minY));
        GeoCoordinate br = convertScreenToLatLong(map, new Point2D.Double(maxX, maxY));
        // Result is in degrees. x is the upper-left longitude and y the bottom-right latitude; the
        // height is upper-left minus bottom-right latitude, which is positive when latitude falls
        // as screen y grows.
        return new Rectangle2D.Double(ul.getLongitude(), br.getLatitude(), br.getLongitude() - ul.getLongitude(), ul.getLatitude() - br.getLatitude());
    }

    /**
     * Converts degrees, minutes and seconds to decimal degrees. For example, {30, 15, 36} gives 30
     * + (15 + 36/60)/60 = 30.26. The array needs at least three elements.
     */
    public static double getDegree(double[] list) {
        double degree = list[0];
        degree += (list[1] + (list[2] / 60.0d)) / 60.0d;
        return degree;
    }

    public static GeoCoordinate convertScreenToLatLong(GeographyMap map, Point2D pixel) {
        return convertScreenToLatLong(map, pixel.getX(), pixel.getY());
    }

    public static GeoCoordinate convertScreenToLatLong(GeographyMap map, double x, double y) {
        GeoCoordinate co = null;
        // Gives null for a null map or when getLL returns null, so callers must check the result.
        if (map != null) {
            double[] ll = map.getLL(x, y);
            if (ll != null) {
                co = new GeoCoordinate(ll[0], ll[1]);
            }
        }
        return co;
    }

    public static Point2D convertLatLongToScreen(GeographyMap map, double longitude, double latitude) {

        // Unlike the screen-to-geo direction, there is no null handling here: map must be non-null
        // and getXY must return an array.
        double[] xy = map.getXY(longitude, latitude);
        return new Point2D.Double(xy[0], xy[1]);
    }

    public static Point2D convertLatLongToScreen(GeographyMap map, GeoCoordinate co) {
        return convertLatLongToScreen(map, co.getLongitude(), co.getLatitude());
    }

    /**
     * Stores the geographic position of a node's centre in "geocoordinates", recursing into group
     * children; antennas and links are skipped. The map must be a GisMap or the cast
     * fails, and an unconvertible point stores null.
     */
    public static void setGeographicalCoordinate(GeographyMap map, Element element) {
        if (element instanceof BTSAntenna) {
            return;
        }
        if (element instanceof Link) {
            return;
        }
        if (element instanceof Group) {
            Group group = (Group) element;
            List childrenList = group.getChildren();
            for (Iterator it = childrenList.iterator(); it.hasNext();) {
                Element child = (Element) it.next();
                setGeographicalCoordinate(map, child);
            }
            return;
        }
        if (element instanceof Node) {
            double x = element.getX();
            double y = element.getY();
            double w = element.getWidth();
            double h = element.getHeight();
            // Shifts from the top-left corner to the centre; for example, x = 100 and w = 20 give
            // 110.
            x += w / 2;
            y += h / 2;
            GeoCoordinate co = null;
            GisMap gisMap = (GisMap) map;
            double[] result = gisMap.getLL(x, y);
            if (result != null) {
                co = new GeoCoordinate(result[0], result[1]);
            }
            element.putClientProperty("geocoordinates", co);
        }
    }

    /**
     * Replays the segment types against a flat point list. Move and line segments consume one
     * point each, quad two, cubic three and close none. If too few points remain for a segment,
     * the path built so far is returned. Coordinates are truncated to int.
     */
    private static GeneralPath createPathFromSegments(List pointList, List segmentTypes) {
        int pSize = pointList.size();
        int sSize = segmentTypes.size();
        GeneralPath generalPath = new GeneralPath();
        int pIndex = 0;
        for (int sIndex = 0; sIndex < sSize; sIndex++) {
            int segmentType = (Integer) segmentTypes.get(sIndex);
            switch (segmentType) {
                case PathIterator.SEG_MOVETO:
                    if (pIndex >= pSize) {
                        return generalPath;
                    }
                    Point2D p1 = (Point2D) pointList.get(pIndex++);
                    generalPath.moveTo((int) p1.getX(), (int) p1.getY());
                    break;
                case PathIterator.SEG_LINETO:
                    if (pIndex >= pSize) {
                        return generalPath;
                    }
                    Point2D p2 = (Point2D) pointList.get(pIndex++);
                    generalPath.lineTo((int) p2.getX(), (int) p2.getY());
                    break;
                case PathIterator.SEG_QUADTO:
                    // A quad needs two points, so pIndex must be at most pSize - 2. For example,
                    // with pSize 5 and pIndex 4, the path stops here.
                    if (pIndex >= pSize - 1) {
                        return generalPath;
                    }
                    Point2D p3 = (Point2D) pointList.get(pIndex++);
                    Point2D p4 = (Point2D) pointList.get(pIndex++);
                    generalPath.quadTo((int) p3.getX(), (int) p3.getY(), (int) p4.getX(), (int) p4.getY());
                    break;
                case PathIterator.SEG_CUBICTO:
                    // A cubic needs three points, so pIndex must be at most pSize - 3.
                    if (pIndex >= pSize - 2) {
                        return generalPath;
                    }
                    Point2D p5 = (Point2D) pointList.get(pIndex++);
                    Point2D p6 = (Point2D) pointList.get(pIndex++);
                    Point2D p7 = (Point2D) pointList.get(pIndex++);
                    generalPath.curveTo((int) p5.getX(), (int) p5.getY(), (int) p6.getX(), (int) p6.getY(), (int) p7.getX(), (int) p7.getY());
                    break;
                case PathIterator.SEG_CLOSE:
                    generalPath.closePath();
            }
        }

        return generalPath;
    }

    /**
     * Moves to point 0 and draws lines through points 1 to pListSize - 1. An empty list throws at
     * get(0), and no closePath is added.
     */
    private static GeneralPath createPathFromPoints(List pointList, int pListSize) {
        GeneralPath generalPath = new GeneralPath();
        Point2D point = (Point2D) pointList.get(0);
        generalPath.moveTo((int) point.getX(), (int) point.getY());
        for (int i = 1; i < pListSize; i++) {
            point = (Point2D) pointList.get(i);
            generalPath.lineTo((int) point.getX(), (int) point.getY());
        }

        return generalPath;
    }

    /**
     * Returns null unless the node has a non-empty list in "shape_bounds" and the map has a viewport.
     */
    public static List getRegionPath(GeographyMap map, ShapeNode node, boolean simplifiedFeature) {
        Object shapeBounds = node.getClientProperty("shape_bounds");
        if (map != null && map.getViewport() != null && shapeBounds instanceof List && ((List) shapeBounds).size() > 0) {
            List pointList = (List) shapeBounds;
            // toScreenPoint is true, so the returned point vector holds screen Point2D values
            // rather than GeoCoordinates.
            return getFeaturePoints(map, pointList, true, simplifiedFeature);
        }

        return null;
    }

    /**
     * Accepts two layouts. If the first item is itself a list, the input is read as [points,
     * segment types]; otherwise the whole list is plain GeoCoordinates with no segment types. Both
     * give the [points, segment types] pair from optimizePoints, or null for a null map or null or
     * empty points.
     */
    public static List getFeaturePoints(GeographyMap map, List points, boolean toScreenPoint, boolean simplifiedFeature) {
        if (map != null && points != null && points.size() > 0) {
            if (points.get(0) instanceof List) {
                List pointList = (List) points.get(0);
                // Expects a second element holding the segment types; a one-element list throws
                // here.
                List segmentList = (List) points.get(1);

                return optimizePoints(pointList, segmentList, map, toScreenPoint, simplifiedFeature);
            } else {
                return optimizePoints(points, null, map, toScreenPoint, simplifiedFeature);
            }
        }

        return null;
    }


    public static Shape getGeographyFeatureShape(GeographyMap map, GeographyFeature feature) {
        if (feature instanceof GeographyFeatureImpl) {
            // Projects to screen with simplification on. A null result from getFeaturePoints, such
            // as for a feature with no points, throws at get(0).
            List result = getFeaturePoints(map, feature.getPoints(), true, true);
            // The result comes from optimizePoints, so its first element is the projected point
            // vector and its second is the segment types.
            Object rObj = result.get(0);
            if (rObj instanceof List) {
                return createPathFromSegments((List) rObj, (List) result.get(1));
            } else {
                return createPathFromPoints(result, result.size());
            }
        } else {
            return null;
        }
    }

    /**
     * When simplifying, a point that starts a part (a move) is always kept; any other point only if
     * its screen position is farther than the zoom's tolerance from the last kept point (without
     * segment types, the first point is measured from (0, 0)). Segment types stay aligned by
     * source index i.
     */
    private static List optimizePoints(List pointList, List segmentList, GeographyMap map, boolean toScreenPoint, boolean simplifiedFeature) {
        Iterator it = pointList.iterator();
        Vector vp = new Vector();
        Vector vs = new Vector();
        Point2D prePoint = new Point2D.Double(0, 0);
        int i = 0;
        while (it.hasNext()) {
            // Each element must be a GeoCoordinate. Every point is projected, even one that is
            // later dropped, because the tolerance test works in screen pixels.
            GeoCoordinate co = (GeoCoordinate) it.next();
            Point2D point = convertLatLongToScreen(map, co);
            boolean canAdd = true;
            if (simplifiedFeature && (segmentList == null || ((Integer) segmentList.get(i)).intValue() != PathIterator.SEG_MOVETO)) {
                // Tolerance comes from the current zoom. For example, with tolerance 2, a point at
                // (101, 101) after a kept point at (100, 100) is dropped, since a distance of
                // about 1.41 is not greater than 2.
                canAdd = isBeyondTolerance(point, prePoint, getOptimizeDistance(map));
            }
            if (canAdd) {
                if (toScreenPoint) {
                    vp.add(point);
                } else {
                    vp.add(co);
                }
                prePoint = point;
                if (segmentList != null) {
                    vs.add(segmentList.get(i));
                }
            }
            i++;
        }
        // The second vector is empty when no segment types were given.
        Vector result = new Vector(2);
        result.add(vp);
        result.add(vs);
        return result;
    }

    static boolean isBeyondTolerance(Point2D source, Point2D reference, double distanceTolerance) {
        // Strictly greater: a point exactly at the tolerance distance counts as within it and is
        // dropped.
        if (reference.distance(source) > distanceTolerance) {
            return true; // Distance larger than tolerance
        }
        return false; // Distance no larger than tolerance
    }

    private static double getOptimizeDistance(GisMap map) {
        int zoom = map.getZoom();
        // Reads an int array of tolerances indexed by zoom. On first use it registers GisManager's
        // default array under the same key so later calls reuse it. The zoom must be a valid index
        // into that array.
        int[] result = (int[]) GisManager.getDefaultSetting("optimize.gepmetry.distance");
        if (result == null) {
            result = GisManager.getDefaultOptimizeDistance();
            GisManager.registerDefaultSetting("optimize.gepmetry.distance", result);
        }
        return result[zoom];
    }

    static double getOptimizeDistance(GeographyMap map) {
        // Cast to GisMap, so a GeographyMap of any other class throws ClassCastException.
        // optimizePoints reaches the private overload through here.
        return getOptimizeDistance((GisMap) map);
    }

    public static List getWMSCapabilities(int executorType, String wmsUrl) {
        return WMSUtils.getWMSAbilities(executorType, wmsUrl);
    }

    public static List getWFSLayers(int executorType, String wfsUrl) {
        return WFSUtils.getWFSLayers(executorType, wfsUrl);
    }

    public static String getWFSCapabilities(int executorType, String wfsUrl) {
        return WFSUtils.getWFSAbilities(executorType, wfsUrl);
    }

    /**
     * Returns TileManager's service setting for the executor type unchanged.
     */
    public static String getServerByExecutorType(int executorType) {
        return TileManager.getServiceSetting(executorType);
    }

    public static int getAppropriateZoomLevel(GridBbox bbox, GeographyMap map) {
        // The upper-left corner pairs min x with max y and the bottom-right pairs max x with min
        // y, treating max y as the top edge.
        GeoCoordinate upLeft = new GeoCoordinate(bbox.getMinx(), bbox.getMaxy());
        GeoCoordinate bottomRight = new GeoCoordinate(bbox.getMaxx(), bbox.getMiny());
        Rectangle2D viewport = map.getViewport();

        // Scans from the low to the high zoom limit and returns the zoom before the first whose
        // projected bbox is wider or taller than the viewport. For example, with low limit 3 and
        // zoom 5 the first to overflow, it returns 4. If even the low limit overflows, it returns
        // one below that limit. If every zoom fits, it returns the high limit.
        for (int zoom = map.getZoomLowLimit(); zoom <= map.getZoomUpLimit(); zoom++) {
            Point2D upLeftPixel = TileAligner.toPoint(upLeft, zoom, map.getProjectionType());
            Point2D bottomRightPixel = TileAligner.toPoint(bottomRight, zoom, map.getProjectionType());
            double pixelWidth = Math.abs(bottomRightPixel.getX() - upLeftPixel.getX());
            double pixelHeight = Math.abs(bottomRightPixel.getY() - upLeftPixel.getY());
            if (pixelWidth > viewport.getWidth() || pixelHeight > viewport.getHeight()) {
                return zoom - 1;
            }
        }
        return map.getZoomUpLimit();
    }

    /**
     * The tile width and height given to the projection are TileManager's.
     */
    public static Point2D getScreenPointFromGeoPoint(GeoCoordinate geoPoint, GeoCoordinate mapCenter,
            int viewWidth, int viewHeight, int zoomLevel, int projectionType){
        return TileAligner.geoToPixel(geoPoint, TileAligner.toPixelBounds(new Rectangle(viewWidth, viewHeight), mapCenter, zoomLevel, projectionType), zoomLevel, projectionType, TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
    }

    public static GeoCoordinate getGeoPointFromScreenPoint(double x, double y, GeoCoordinate mapCenter,
            int viewWidth, int viewHeight, int zoomLevel, int projectionType) {
        // Uses the same view bounds as getScreenPointFromGeoPoint, built from the view size,
        // centre, zoom and projection, and converts from pixel to geographic coordinates.
        return TileAligner.pixelToGeo(x, y, TileAligner.toPixelBounds(new Rectangle(viewWidth, viewHeight), mapCenter, zoomLevel, projectionType), zoomLevel, projectionType, TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
    }

    public static Point2D getPixelXY(GeoCoordinate geoPoint, int zoomLevel, int projectionType) {
        // No view bounds are involved, unlike the two conversions above; only zoom and projection
        // determine the pixel position.
        return TileAligner.toPoint(geoPoint, zoomLevel, projectionType);
    }

    public static GeoCoordinate getGeoPointFromPixelXY(double pixelx, double pixely, int zoomLevel, int projectionType) {
        return TileAligner.pixelToGeo(pixelx, pixely, zoomLevel, projectionType);
    }

    public static void addOnReadyListener(OnReadyListener listener) {
        // Registers the listener with TileManager itself, not with any particular map.
        TileManager.addOnReadyListener(listener);
    }
}
