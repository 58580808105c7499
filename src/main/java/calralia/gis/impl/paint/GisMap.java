/*
 * Keeps the state of one tiled map: an ordered list of tile layers, the center point, zoom,
 * viewport and projection type, plus a selection of features and a back/forward history. The
 * center, zoom and viewport setters store their field, recompute the pixel viewport bounds through
 * TileAligner and then fire a MapEvent through the map listener registry. Layer adds, removals,
 * moves and visibility changes go out through the layer listener registry instead. getXY, getLL,
 * panBy, getMapArea and grid painting all read viewportBounds, so they depend on center, zoom and
 * viewport having been set first. Most code that changes the layer list or walks it in place locks
 * on the list itself.
 */
package calralia.gis.impl.paint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import calralia.internal.gis.AbstractMap;
import calralia.internal.gis.LicenseCheck;
import calralia.internal.gis.MapEdit;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.TileAligner;
import calralia.internal.gis.util.ImageUtils;
import calralia.gis.impl.listener.LayerListenerRegistry;
import calralia.gis.impl.listener.MapListenerRegistry;
import calralia.gis.impl.loader.image.CachingTileLoader;
import calralia.gis.impl.sync.CenterChangeListener;
import calralia.gis.impl.sync.LayerBoundsListener;
import calralia.gis.impl.sync.LayerZoomListener;
import calralia.gis.impl.sync.ViewportChangeListener;
import calralia.gis.tile.TileManager;
import calralia.internal.gis.tile.draw.MapDrawable;
import calralia.internal.gis.tile.layer.TileLayer;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.tile.provider.TileSource;
import calralia.tile.provider.XyzTileProvider;
import calralia.GeoCoordinate;
import calralia.CalraLiaUtil;
import calralia.gis.GeographyFeature;
import calralia.gis.GeographyLayer;
import calralia.gis.GisManager;
import calralia.gis.event.MapEvent;
import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;
import calralia.gis.event.MapListener;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.ogc.WFSRequest;
import calralia.gis.ogc.WFSUtils;
import calralia.gis.ogc.WMSUtils;
import calralia.gis.tiles.ComparisonOperateCondition;
import calralia.gis.tiles.SpatialOperateCondition;
import calralia.gis.utils.GisToolkits;

public class GisMap extends AbstractMap implements TilePainter, PropertyChangeListener, MapDrawable {

    /**
     * Raw list of TileLayerApi in paint order: index 0 is painted first, so later entries draw
     * over earlier ones. Most code that changes it or iterates it in place locks on this list, and
     * getLayers hands out an array copy for unlocked iteration.
     */
    private List layers = new ArrayList();
    private LayerListenerRegistry layerListeners = new LayerListenerRegistry();
    private MapListenerRegistry mapListeners = new MapListenerRegistry();

    private Component component;
    private boolean supportingBackAndForward;
    /**
     * History for goBack and goForward; each entry is a MapEdit of this map, and its size is
     * capped by setBackAndForwardLimit.
     */
    private UndoManager backAndForth = new UndoManager();
    private Rectangle viewport;
    /**
     * Pixel rectangle that computeViewportBounds derives from viewport, center, zoom and
     * projection. It stays null until one of setCenterPoint, setZoom or setViewport has changed
     * something.
     */
    private Rectangle2D viewportBounds;
    private GeoCoordinate centerPoint;
    private int zoom;
    private Color groundingColor;
    private int mapMode;

    /**
     * Raised by one for each layer addLayerInternal accepts, set directly by setQueryLayer, and
     * set to -1 by removeAllLayers.
     */
    private int queryLayerIndex;
    private Rectangle2D mapArea;
    private GridBbox geoBounds;
    private GridBbox worldBounds;
    /**
     * Starts at 1 and is overwritten with the provider's projection type each time a new layer is
     * added, so the most recently added layer decides it. In grid painting, the value 0 picks a
     * different baseline for longitude labels.
     */
    private int projectionType = 1;

    private List selectedFeatures;
    private Color selectedFilledColor;
    private Color selectedStrokeColor;
    /**
     * Pixel distance between a grid line and the baseline of its label, added to the measured text
     * height.
     */
    private int labelGap = 3;

    /**
     * Fallback grid stroke, used when the "grid.stroke" setting is not a Stroke: 0.1 wide with a
     * dash of 2 on and 2 off.
     */
    private static final BasicStroke gridStroke;

    private boolean mouseWheelZoomEnabled = true;
    private GridBbox limitedArea;
    private String overviewTitle;

    /**
     * Optional set of allowed zoom values, sorted by setZoomLevels. When it is null, every integer
     * between the zoom limits is allowed.
     */
    private int[] zoomLevels;

    static {
        // Runs once when the class loads: without GIS permission a dialog is shown and
        // System.exit(0) ends the JVM, so no GisMap can be built.
        if (!CalraLiaUtil.isPermissionGIS()) {
            JOptionPane.showMessageDialog(null, "You don't have the permission to use GIS development kits, and the system will exit.");
            System.exit(0);
        }

        // The license check runs before the grid stroke is built, so a failure here leaves the
        // class uninitialised.
        LicenseCheck.verify();

        gridStroke = new BasicStroke(0.1f, //line width
                BasicStroke.CAP_BUTT, //line end style
                BasicStroke.JOIN_MITER, //line join
                5f, //miterlimit
                new float[]{2f, 2f}, //dash pattern
                0f); //dash phase
    }

    /**
     * initState must run first so the default listeners exist before anything else fires.
     * Back/forward support is then turned on, with the history limit taken from GisManager.
     */
    public GisMap() {
        initState();

        setSupportingBackAndForward(true);
        setBackAndForwardLimit(GisManager.getRegisteredMapBackAndForwardLimit());
    }


    /**
     * Each map instance gets its own random fill and stroke colors for selected features. The
     * selection list is created here, so it is never null afterwards.
     */
    private void initState() {
        mapMode = MAPMODE_DEFAULT;
        selectedFilledColor = GisToolkits.getRandomColor();
        selectedStrokeColor = GisToolkits.getRandomColor();
        selectedFeatures = new ArrayList();

        addDefaultListeners();
    }

    public Rectangle2D getViewportBounds() {
        return viewportBounds;
    }

    /**
     * Installed by the constructor, so every map gets these four listeners before the caller can
     * add any: the layer bounds listener, plus center, viewport and zoom listeners for map events.
     */
    private void addDefaultListeners() {
        addMapLayerListeren(new LayerBoundsListener(this));
        addMapListener(new CenterChangeListener());
        addMapListener(new ViewportChangeListener());
        addMapListener(new LayerZoomListener());
    }

    public void fireMapEvent(MapEvent event) {
        mapListeners.fireMapChanged(event);
    }

    public void addMapListener(MapListener listener) {
        mapListeners.addListener(listener);
    }

    public void removeMapListener(MapListener listener) {
        mapListeners.removeListener(listener);
    }

    public Object[] getMapListeners() {
        return mapListeners.snapshot();
    }

    public void addMapLayerListeren(MapLayerListener listener) {
        layerListeners.addListener(listener);
    }

    public void removeMapLayerListener(MapLayerListener listener) {
        layerListeners.removeListener(listener);
    }

    public void fireMapLayerChanged(MapLayerChangedEvent event) {
        layerListeners.fireLayerChanged(event);
    }

    public Object[] getMapLayerListeners() {
        return layerListeners.snapshot();
    }


    /**
     * Looks up WMS metadata for the layer and takes its bounds from the lat/lon box, then the
     * bounding box, then the whole -180..180, -90..90 range. With no metadata, the call passes a
     * null box and "EPSG:4326", and the six-argument overload then picks the bounds by service
     * type.
     */
    public void addLayer(String layerName, int serviceType, String namespace) {
        WMSLayerInfo info = WMSUtils.getLayerInfo(layerName, getLayerTypeName(serviceType, namespace), serviceType);
        if (info != null) {
            GridBbox bounds = info.getLatlonBox();
            if (bounds == null) {
                bounds = info.getBoundingBox();
            }
            if (bounds == null) {
                bounds = new GridBbox(-180, -90, 180, 90);
            }

            addLayer(layerName, serviceType, bounds, info.getStyleName(), info.getSrs(), namespace);
        } else {
            addLayer(layerName, serviceType, null, null, "EPSG:4326", namespace);
        }
    }

    /**
     * An explicit namespace always wins. Without one, service type 1 uses the "GeoServer.cached"
     * string from GisManager and every other type uses TileManager's service setting.
     */
    private String getLayerTypeName(int serviceType, String namespace) {
        String layerTypeName;
        if (namespace == null) {
            //get default type

            if (1 == serviceType) {
                layerTypeName = GisManager.getString("GeoServer.cached");
            } else {
                layerTypeName = TileManager.getServiceSetting(serviceType);
            }
        } else {
            layerTypeName = namespace;
        }
        return layerTypeName;
    }


    /**
     * Service types 5, 6, 7, 9, 11 and 13 always get a null CRS and XyzTileProvider.WORLD_BBOX, so
     * for them the latlonBox and crs arguments are ignored. All other types use the given box, or
     * the full world range when the box is null.
     */
    public void addLayer(String layerName, int serviceType, GridBbox latlonBox, String defStyle, String crs, String namespace) {
        String layerTypeName = getLayerTypeName(serviceType, namespace);
        TileLayerApi layer;

        if (5 == serviceType) {
            layer = new TileLayer(layerTypeName, 5, null, XyzTileProvider.WORLD_BBOX);
        } else if (6 == serviceType || 7 == serviceType || 11 == serviceType) {
            layer = new TileLayer(layerTypeName, serviceType, null, XyzTileProvider.WORLD_BBOX);
        } else if (9 == serviceType) {
            layer = new TileLayer(layerTypeName, serviceType, null, XyzTileProvider.WORLD_BBOX);
        } else if (13 == serviceType) {
            layer = new TileLayer(layerTypeName, serviceType, null, XyzTileProvider.WORLD_BBOX);
        } else if (latlonBox != null) {
            layer = new TileLayer(layerTypeName, serviceType, crs, latlonBox);
        } else {
            // For the other types, a null latlonBox gives a layer covering the whole -180..180, -90..90 range.
            layer = new TileLayer(layerTypeName, serviceType, crs, new GridBbox(-180, -90, 180, 90));
        }

        // The URL becomes the layer's identity: getLayerIndex, getAllLayerNames and the layer
        // events all use it. It must be set before addLayerInternal, which rejects a layer whose
        // URL is null.
        layer.setUrl(layerName);
        addLayerInternal(layer);
    }


    /**
     * Passes null as the namespace, so the type name comes from the defaults in getLayerTypeName.
     */
    public void addLayer(String layerName, int serviceType) {
        addLayer(layerName, serviceType, null);
    }

    /**
     * Duplicates are detected with List.contains, so an equal layer is not added again and no
     * event fires. A new layer takes over the current viewport and zoom so that it paints in step
     * with the others. The map registers itself for the layer's property changes so that
     * visibility toggles are forwarded.
     */
    private void addLayerInternal(TileLayerApi layer) {
        boolean added = false;
        if (layer.getUrl() == null) {
            System.err.println("Please specify the name of the layer");
            return;
        }
        synchronized (layers) {
            if (!layers.contains(layer)) {
                layers.add(layer);
                layer.setViewBounds(getViewport());
                layer.setZoom(getZoom());

                layer.addPropertyChangeListener(this);

                queryLayerIndex++;
                added = true;
            }
        }

        if (added) {
            // Runs outside the lock: the projection switches to the new layer's provider and
            // listeners learn of the addition after the list is consistent.
            setProjectionType(layer.getProvider().getProjectionType());
            fireMapLayerChanged(new MapLayerChangedEvent(layer.getUrl(), MapLayerChangedEvent.ADDED));
        }

    }

    /**
     * Reads the list without locking, unlike getLayers.
     */
    public int indexOfLayer(TileLayerApi layer) {
        return layers.indexOf(layer);
    }

    public Object[] getLayers() {
        synchronized (layers) {
            return layers.toArray();
        }
    }

    /**
     * An unknown name yields -1, which the range check in removeLayer(int) turns into a no-op.
     */
    public void removeLayer(String layerName) {
        removeLayer(getLayerIndex(layerName));
    }

    /**
     * The range is checked before the lock is taken; the REMOVED event fires while the lock is
     * still held. If the removed index equals getQueryLayerIndex(), the query layer moves to the
     * new last index, which is -1 once the list is empty.
     */
    public void removeLayer(int index) {
        if (index < 0 || index >= layers.size()) {
            return;
        }
        synchronized (layers) {
            TileLayerApi layer = (TileLayerApi)layers.get(index);
            layers.remove(index);
            layer.removePropertyChangeListener(this);
            fireMapLayerChanged(new MapLayerChangedEvent(layer.getUrl(), MapLayerChangedEvent.REMOVED));
            if (index == getQueryLayerIndex()) {
                setQueryLayer(layers.size() - 1);
            }
        }
    }

    /**
     * Removes by equality and fires REMOVED whether or not the layer was present. The query layer
     * index is not touched.
     */
    public void detachLayer(TileLayerApi layer) {
        synchronized (layers) {
            layers.remove(layer);
            layer.removePropertyChangeListener(this);
            fireMapLayerChanged(new MapLayerChangedEvent(layer.getUrl(), MapLayerChangedEvent.REMOVED));
        }
    }

    /**
     * Always removes index 0, so the loop count stays valid while the list shrinks. The event
     * carries layer titles rather than URLs, one ALL_REMOVED event is fired even for an empty map,
     * and the query layer index becomes -1.
     */
    public void removeAllLayers() {
        synchronized (layers) {
            int length = layers.size();
            String[] ids = new String[length];
            for (int i = 0; i < length; i++) {
                TileLayerApi layer = (TileLayerApi)layers.get(0);
                layer.removePropertyChangeListener(this);
                ids[i] = layer.getTitle();
                layers.remove(0);
            }
            fireMapLayerChanged(new MapLayerChangedEvent(ids, MapLayerChangedEvent.ALL_REMOVED));
            setQueryLayer(-1);
        }
    }

    /**
     * Returns null for any index outside 0..size-1 instead of throwing.
     */
    public GeographyLayer getLayer(int index) {
        if (index >= 0 && index < layers.size()) {
            return (TileLayerApi)layers.get(index);
        }
        return null;
    }

    /**
     * Acts only on a real change. Going from a value to null counts as a change, while going from
     * null to null does not. The bounds are recomputed before the event so that listeners already
     * see the new viewportBounds.
     */
    public void setCenterPoint(GeoCoordinate center) {
        if (centerPoint == null && center != null ||
            centerPoint != null && !centerPoint.equals(center)) {
            GeoCoordinate oldValue = centerPoint;
            centerPoint = center;
            viewportBounds = computeViewportBounds();
            fireMapEvent(new MapEvent(this, MapEvent.CENTER, oldValue, this.centerPoint));
        }
    }

    public void setCenterPoint(double longitude, double latitude) {
        setCenterPoint(new GeoCoordinate(longitude, latitude));
    }

    public GeoCoordinate getCenterPoint() {
        return centerPoint;
    }

    /**
     * Saves the clip, fills the grounding color, then paints the visible layers from a copied
     * array, so the list lock is not held while layers paint. The grid is drawn on top when
     * "grid.visible" is set, and the original clip is restored last.
     */
    public void paintLayers(Graphics2D g) {
        Shape clip = g.getClip();
        paintGroundingColor(g, viewport, null);
        Object[] painted = getLayers();
        int length = painted.length;
        for (int i = 0; i < length; i++) {
            TileLayerApi layer = (TileLayerApi)painted[i];
            if (layer.isVisible()) {
                layer.paint(g);
            }
        }

        if (GisManager.getBoolean("grid.visible")) {
            paintGrid(g, viewport);
        }

        g.setClip(clip);
    }

    /**
     * Line counts of 0 from the settings fall back to 10. The viewport's pixel bounds are
     * intersected with the world's pixel size at the current zoom, so lines stop at the world
     * edge. Geo start is taken from the (minX, maxY) corner and geo end from the (maxX, minY)
     * corner. Color and stroke are restored at the end.
     */
    private void paintGrid(Graphics2D g, Rectangle2D viewport) {
        Color oldColor = g.getColor();
        g.setColor(GisManager.getColor("grid.color"));
        Stroke oldStroke = g.getStroke();
        Object strokeSetting = GisManager.getDefaultSetting("grid.stroke");
        if (strokeSetting instanceof Stroke) {
            g.setStroke((Stroke)strokeSetting);
        } else {
            g.setStroke(gridStroke);
        }
        int horizontalNumber = GisManager.getInt("grid.horizontal.num");
        if (horizontalNumber == 0) {
            horizontalNumber = 10;
        }

        int verticalNumber = GisManager.getInt("grid.vertical.num");
        if (verticalNumber == 0) {
            verticalNumber = 10;
        }

        int decimal = GisManager.getInt("decimal.precision");
        //1. get viewportbouds and align with maxRange
        Rectangle2D newViewportBounds = viewportBounds;
        if (newViewportBounds != null) {
            //2.get geoRange
            Dimension worldSize = TileAligner.worldSize(getZoom(), projectionType);
            Rectangle2D.Double worldBounds = new Rectangle2D.Double(0, 0, worldSize.getWidth(), worldSize.getHeight());
            Rectangle2D alignBounds = newViewportBounds.createIntersection(worldBounds);
            if (alignBounds != null) {
                double minX = alignBounds.getMinX();
                double minY = alignBounds.getMinY();
                double maxX = alignBounds.getMaxX();
                double maxY = alignBounds.getMaxY();
                GeoCoordinate start = TileAligner.pixelToGeo(minX, maxY, zoom, projectionType);
                GeoCoordinate end = TileAligner.pixelToGeo(maxX, minY, zoom, projectionType);
                paintLatitudeLines(g, start, end, verticalNumber, decimal);
                paintLongitudeLines(g, start, end, horizontalNumber, decimal);
            }
        }
        g.setColor(oldColor);
        g.setStroke(oldStroke);
    }

    /**
     * With start latitude -30, end 30 and 10 lines, gap is -6 and lines fall at -30, -24 … 24. The
     * line at the end latitude is not drawn because i stops before numberOfLines. Each label sits
     * below the line's start by labelGap plus the text height.
     */
    private void paintLatitudeLines(Graphics2D g, GeoCoordinate start, GeoCoordinate end, int numberOfLines, int decimal) {
        double gap = (start.getLatitude() - end.getLatitude()) / numberOfLines;
        //1.first get the Longitude & LatitudeSpan ,then draw a line
        for (int i = 0; i < numberOfLines; i++) {
            double latitude = start.getLatitude() - i * gap;
            double[] latLineStart = getXY(start.getLongitude(), latitude);
            double[] latLineEnd = getXY(end.getLongitude(), latitude);
            g.drawLine((int)latLineStart[0], (int)latLineStart[1], (int)latLineEnd[0], (int)latLineEnd[1]);
            //2.get the right latitue and decimal precision
            String latitudeDescription = GisToolkits.getFormatNumber(latitude, decimal);
            //3.measure  the String data
            Rectangle2D stringBounds = ImageUtils.measureText(g, latitudeDescription);
            int labelY = (int)(latLineStart[1] + labelGap + stringBounds.getHeight());
            g.drawString(latitudeDescription, (int)latLineStart[0], labelY);
        }
    }

    /**
     * With start longitude -120, end 60 and 10 lines, gap is 18 and lines fall at -120, -102 … 42.
     * The label's vertical anchor is lineEnd for projection type 0 and lineStart otherwise.
     */
    private void paintLongitudeLines(Graphics2D g, GeoCoordinate start, GeoCoordinate end, int numberOfLines, int decimal) {
        double gap = (end.getLongitude() - start.getLongitude()) / numberOfLines;
        //1.first get the Longitude & LatitudeSpan ,then draw a Longitudeline

        for (int i = 0; i < numberOfLines; i++) {
            double longitude = start.getLongitude() + i * gap;
            double[] lineStart = getXY(longitude, start.getLatitude());
            double[] lineEnd = getXY(longitude, end.getLatitude());
            g.drawLine((int)lineStart[0], (int)lineStart[1], (int)lineEnd[0], (int)lineEnd[1]);
            //2.get the right Longitude and decimal precision
            String longitudeDescription = GisToolkits.getFormatNumber(longitude, decimal);
            //3.measure  the String data
            Rectangle2D stringBounds = ImageUtils.measureText(g, longitudeDescription);
            double labelYStart = projectionType == 0 ? lineEnd[1] : lineStart[1];
            int labelY = (int)(labelYStart + labelGap + stringBounds.getHeight());
            g.drawString(longitudeDescription, (int)lineStart[0], labelY);
        }

    }

    /**
     * Fills three times the viewport size starting at (-w, -h), covering one viewport's margin on
     * every side. With an 800x600 viewport, that is a 2400x1800 rectangle at (-800, -600). Nothing
     * is drawn when no grounding color is set.
     */
    private void paintGroundingColor(Graphics2D g, Rectangle2D bounds, Rectangle2D clip) {
        if (groundingColor != null) {
            Color oldColor = g.getColor();
            g.setColor(groundingColor);
            if (bounds != null) {
                int w = (int)bounds.getWidth();
                int h = (int)bounds.getHeight();
                g.fillRect(-w, -h, w * 3, h * 3);
            }
            g.setColor(oldColor);
        }
    }

    /**
     * Clamps the zoom to the limits but does not snap it to zoomLevels. Unlike paintLayers, it
     * iterates the live list under its lock and passes the given viewport, center and zoom to each
     * layer instead of the map's own state.
     */
    public void paint(Graphics2D g, int zoom, Rectangle viewport, GeoCoordinate center) {
        if (zoom > getZoomUpLimit()) {
            zoom = getZoomUpLimit();
        } else if (zoom < getZoomLowLimit()) {
            zoom = getZoomLowLimit();
        }

        paintGroundingColor(g, viewport.getBounds(), null);
        synchronized (layers) {
            int length = layers.size();

            for (int i = 0; i < length; i++) {
                TileLayerApi layer = (TileLayerApi)layers.get(i);

                if (layer.isVisible()) {
                    layer.paintTiles(g, viewport, center, zoom);
                }
            }
        }
    }

    public void drawMap(Graphics2D g) {
        paintLayers(g);
    }

    public void drawMap(BufferedImage image) {

    }

    public void drawMap(Graphics2D g, Rectangle size) {

    }

    public void drawMap(Graphics2D g, Rectangle size, Rectangle2D rectangle) {

    }

    /**
     * Converts the center to pixels, subtracts the delta, and converts back. For example, dx = 10
     * moves the center pixel 10 to the left. A center point must already be set, and nothing
     * changes when getLL returns null.
     */
    public void panBy(double dx, double dy) {
        GeoCoordinate centerPoint = getCenterPoint();
        double[] centerPixel = getXY(centerPoint.getLongitude(), centerPoint.getLatitude());
        double[] newCenterPoint = getLL(centerPixel[0] - dx, centerPixel[1] - dy);
        if (newCenterPoint != null) {
            setCenterPoint(newCenterPoint[0], newCenterPoint[1]);
        }
    }

    /**
     * Spherical law of cosines on colatitudes (90 - lat), scaled by 6378137, giving meters. From
     * (0, 0) to (1, 0), acos(cos 1°) is about 0.017453 rad, which gives roughly 111319 m.
     */
    public double getDistance(double lon1, double lat1, double lon2, double lat2) {
        return Math.abs(6378137 * Math.acos(Math.cos(Math.toRadians(90 - lat1)) * Math.cos(Math.toRadians(90 - lat2)) + Math.sin(Math.toRadians(90 - lat1)) * Math.sin(Math.toRadians(90 - lat2)) * Math.cos(Math.toRadians(lon1 - lon2))));
    }

    public BufferedImage getThumbnail(Dimension size) {
        return null;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Accepts only zooms within the limits, snaps them to a configured level, and returns false
     * when the snapped level equals the current zoom. With levels {3, 5, 8} and current zoom 5, a
     * request of 6 snaps to 8 and a request of 4 snaps to 3. The event carries the old and new
     * values as Integers.
     */
    public boolean setZoom(int zoom) {
        if (zoom <= getZoomUpLimit() && zoom >= getZoomLowLimit() && this.zoom != levelAt(nearestLevelIndex(zoom))) {
            zoom = levelAt(nearestLevelIndex(zoom));
            int oldValue = this.zoom;
            this.zoom = zoom;
            viewportBounds = computeViewportBounds();
            fireMapEvent(new MapEvent(this, MapEvent.ZOOM, new Integer(oldValue), new Integer(this.zoom)));
            return true;
        } else {
            return false;
        }
    }

    public int getQueryLayerIndex() {
        return 0;
    }

    public GridBbox getGeoBounds() {
        return geoBounds;
    }

    /**
     * Recenters on the box midpoint and leaves the zoom unchanged; the box must not be null.
     */
    public void setGeoBounds(GridBbox newGeoBounds) {
        this.geoBounds = newGeoBounds;
        setCenterPoint((geoBounds.getMinx() + geoBounds.getMaxx()) / 2, (geoBounds.getMiny() + geoBounds.getMaxy()) / 2);
    }

    /**
     * Returns a new array on every call, so callers can change it without touching the selection
     * list.
     */
    public GeographyFeature[] getSelectedFeatures() {
        GeographyFeature[] features = new GeographyFeature[selectedFeatures.size()];
        selectedFeatures.toArray(features);
        return features;
    }

    /**
     * Returns the union of every selected feature's bounds, starting from the first one; the loop
     * visits index 0 again, which leaves the union unchanged. Returns null when nothing is
     * selected.
     */
    public Rectangle2D getSelectedFeaturesArea() {
        if (selectedFeatures.size() > 0) {
            int length = selectedFeatures.size();
            Rectangle2D rect = ((GeographyFeature)selectedFeatures.get(0)).getBounds();
            for (int i = 0; i < length; i++) {
                GeographyFeature feature = (GeographyFeature)selectedFeatures.get(i);
                rect.add(feature.getBounds());
            }
            return rect;
        }
        return null;
    }

    public Rectangle getViewport() {
        return viewport;
    }

    /**
     * Uses the same change detection as setCenterPoint, but the VIEWPORT event carries no old or
     * new values.
     */
    public void setViewport(Rectangle rect) {
        if (viewport == null && rect != null||
            viewport != null && !viewport.equals(rect)) {
            this.viewport = rect;
            viewportBounds = computeViewportBounds();
            fireMapEvent(new MapEvent(this, MapEvent.VIEWPORT));
        }
    }

    public Color getSelectedFilledColor() {
        return selectedFilledColor;
    }

    public Color getSelectedStrokeColor() {
        return selectedStrokeColor;
    }

    public GridBbox getWorldBounds() {
        return worldBounds;
    }

    public void setWorldBounds(GridBbox bounds) {
        this.worldBounds = bounds;
    }

    /**
     * Recenters on the geo bounds midpoint, or on a default GeoCoordinate when no bounds are set,
     * then asks for the lowest zoom. setZoom fires nothing if the map is already at that level.
     */
    public void reset() {
        GridBbox geobounds = getGeoBounds();
        if (geobounds != null) {
            double maxLongitude = geobounds.getMaxx();
            double minLongitude = geobounds.getMinx();
            double maxLatitude = geobounds.getMaxy();
            double minLatitude = geobounds.getMiny();
            setCenterPoint((maxLongitude + minLongitude) / 2, (maxLatitude + minLatitude) / 2);
        } else {
            setCenterPoint(new GeoCoordinate());
        }
        setZoom(getZoomLowLimit());
    }

    /**
     * Returns null when TileAligner yields no point, so callers must check for null before
     * indexing.
     */
    public double[] getXY(double longitude, double latitude) {
        // getLL passes the same tile size; keep the two conversions in step so they invert each
        // other.
        Point2D pixel = TileAligner.geoToPixel(new GeoCoordinate(longitude, latitude), getViewportBounds(), getZoom(), getProjectionType(), TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
        if (pixel != null) {
            return new double[]{pixel.getX(), pixel.getY()};
        }
        return null;
    }

    /**
     * Returns {longitude, latitude}, or null when the pixel cannot be converted.
     */
    public double[] getLL(double x, double y) {
        GeoCoordinate coordinate = TileAligner.pixelToGeo(x, y, getViewportBounds(), getZoom(), getProjectionType(), TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
        if (coordinate != null) {
            return new double[]{coordinate.getLongitude(), coordinate.getLatitude()};
        }
        return null;
    }

    // Pixel bounds of the viewport for the current center, zoom and projection.
    private Rectangle2D computeViewportBounds() {
        // Reads the fields rather than taking arguments, which is why each setter assigns its
        // field before calling this.
        return TileAligner.toPixelBounds(viewport, centerPoint, zoom, projectionType);
    }

    /**
     * Does nothing, and leaves the selection as it was, unless both the "wfs.url" and
     * "wfs.layername" settings are Strings. Otherwise it clears the selection, builds a comparison
     * filter with one property, operator and value (taken via toString, so condition must not be
     * null), fetches features synchronously and fires SELECTION even when none match.
     */
    public void selectFeatures(String attributeName, int comparisonOperationType, Object condition) {
        Object url = GisManager.getDefaultSetting("wfs.url");
        if (url instanceof String) {
            Object layerName = GisManager.getDefaultSetting("wfs.layername");
            if (layerName instanceof String) {
                clearSelection();
                ComparisonOperateCondition comparisonCondition = new ComparisonOperateCondition(3);
                comparisonCondition.setReferenceProperties(new String[]{attributeName});
                comparisonCondition.setOperators(new int[]{comparisonOperationType});
                comparisonCondition.setReferenceValues(new String[]{condition.toString()});
                String filter = WFSUtils.buildComparisonOperation(layerName.toString(), new String[]{}, comparisonCondition);
                GeographyFeature[] features = WFSRequest.requireFeatures(url.toString(), filter);
                if (features != null) {
                    for (int i = 0; i < features.length; i++) {
                        GeographyFeature feature = features[i];
                        selectedFeatures.add(feature);
                    }
                }
                fireMapEvent(new MapEvent(this, MapEvent.SELECTION));
            }
        }
    }

    /**
     * Converts the screen point to a geographic position and sends it as the single coordinate of
     * a spatial filter. Selection is replaced, and SELECTION fires as in the attribute query.
     */
    public void selectFeatures(double x, double y) {
        Object url = GisManager.getDefaultSetting("wfs.url");
        if (url instanceof String) {
            Object layerName = GisManager.getDefaultSetting("wfs.layername");
            if (layerName instanceof String) {
                clearSelection();
                GeoCoordinate pos = GisToolkits.convertScreenToLatLong(this, new Point2D.Double(x, y));
                SpatialOperateCondition condition = new SpatialOperateCondition(0);
                condition.setOperatorType(7);
                condition.setCoordinates(new GeoCoordinate[]{pos});
                String filter = WFSUtils.buildSpatialOperation(layerName.toString(), new String[]{}, condition);
                GeographyFeature[] features = WFSRequest.requireFeatures(url.toString(), filter);
                if (features != null) {
                    for (int i = 0; i < features.length; i++) {
                        GeographyFeature feature = features[i];
                        selectedFeatures.add(feature);
                    }
                }
                fireMapEvent(new MapEvent(this, MapEvent.SELECTION));
            }
        }
    }

    /**
     * Converts the (minX, maxY) and (maxX, minY) corners of the rectangle to geographic positions
     * and sends them as a two-coordinate spatial filter. The else branch clears a list that
     * clearSelection has already emptied.
     */
    public void selectFeatures(Rectangle2D rect) {
        Object url = GisManager.getDefaultSetting("wfs.url");
        if (url instanceof String) {
            Object layerName = GisManager.getDefaultSetting("wfs.layername");
            if (layerName instanceof String) {
                clearSelection();
                Point2D.Double upperLeft = new Point2D.Double(rect.getMinX(), rect.getMaxY());
                Point2D.Double rightBottom = new Point2D.Double(rect.getMaxX(), rect.getMinY());
                GeoCoordinate startPos = GisToolkits.convertScreenToLatLong(this, upperLeft);
                GeoCoordinate endPos = GisToolkits.convertScreenToLatLong(this, rightBottom);

                SpatialOperateCondition condition = new SpatialOperateCondition(3);
                condition.setOperatorType(3);
                condition.setCoordinates(new GeoCoordinate[]{startPos, endPos});
                String filter = WFSUtils.buildSpatialOperation(layerName.toString(), new String[]{}, condition);
                GeographyFeature[] features = WFSRequest.requireFeatures(url.toString(), filter);
                if (features != null) {
                    for (int i = 0; i < features.length; i++) {
                        GeographyFeature feature = features[i];
                        selectedFeatures.add(feature);
                    }
                } else {
                    selectedFeatures.clear();
                }
                fireMapEvent(new MapEvent(this, MapEvent.SELECTION));
            }
        }
    }

    /**
     * Fires no event, unlike the selectFeatures methods.
     */
    public void clearSelection() {
        selectedFeatures.clear();
    }

    /**
     * Accepts -1 through getLayerCount() - 1 and silently ignores anything else. QUERY_LAYER fires
     * only when the value actually changes.
     */
    public void setQueryLayer(int queryLayerIndex) {
        if (queryLayerIndex < -1 || queryLayerIndex > getLayerCount() - 1) {
            return;
        }
        if (this.queryLayerIndex != queryLayerIndex) {
            this.queryLayerIndex = queryLayerIndex;
            fireMapEvent(new MapEvent(this, MapEvent.QUERY_LAYER));
        }
    }

    public void setQueryLayer(String queryLayerName) {
        int index = getLayerIndex(queryLayerName);
        setQueryLayer(index);
    }

    public boolean isVisible(String layerName) {
        int index = getLayerIndex(layerName);
        return isVisible(index);
    }

    /**
     * Returns false for an unknown name (-1) or any index out of range.
     */
    public boolean isVisible(int index) {

        if (index < 0 || index >= getLayerCount()) {
            return false;
        }

        GeographyLayer layer = getLayer(index);
        if (layer != null) {
            return layer.isVisible();
        }
        return false;
    }

    /**
     * Returns the visible area in degrees: x is longitude and y is latitude.
     */
    public Rectangle2D getWindow() {
        return getMapArea();
    }

    /**
     * Names that are not found leave null slots, and removing null from the list changes nothing.
     * Only found layers lose this map as listener. The event lists every given name, found or not,
     * whenever the array is non-empty, and the query layer index is not adjusted.
     */
    public void removeLayers(String[] ids) {
        GeographyLayer[] removed = new GeographyLayer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            GeographyLayer layer = getLayer(ids[i]);
            if (layer != null) {
                removed[i] = layer;
            }
        }
        synchronized (layers) {
            for (int i = 0; i < removed.length; i++) {
                layers.remove(removed[i]);
                if (removed[i] != null) {
                    ((TileLayerApi)removed[i]).removePropertyChangeListener(this);
                }
            }
            removed = null;
        }
        System.gc();
        if (ids.length > 0) {
            fireMapLayerChanged(new MapLayerChangedEvent(ids, MapLayerChangedEvent.SEVERAL_REMOVED));
        }
    }

    /**
     * Only recenters on the box midpoint; the zoom is not changed to fit the box.
     */
    public void setWindow(double minx, double miny, double maxx, double maxy) {
        setCenterPoint((minx + maxx) / 2, (miny + maxy) / 2);
    }

    public double getWindowMinx() {
        return getWindow().getMinX();
    }

    public double getWindowMiny() {
        return getWindow().getMinY();
    }

    public double getWindowMaxx() {
        return getWindow().getMaxX();
    }

    public double getWindowMaxy() {
        return getWindow().getMaxY();
    }

    /**
     * Converts the pixel corners of the viewport to geographic coordinates and orders them with
     * min/max, so the rectangle has a positive size whichever way latitude runs in pixel space.
     * viewportBounds must already be set.
     */
    public Rectangle2D getMapArea() {
        Rectangle2D bounds = getViewportBounds();
        GeoCoordinate start = TileAligner.pixelToGeo(bounds.getMinX(), bounds.getMinY(), getZoom(), getProjectionType());
        GeoCoordinate end = TileAligner.pixelToGeo(bounds.getMaxX(), bounds.getMaxY(), getZoom(), getProjectionType());
        double minLatitude = Math.min(start.getLatitude(), end.getLatitude());
        double maxLatitude = Math.max(start.getLatitude(), end.getLatitude());

        double minLongitude = Math.min(start.getLongitude(), end.getLongitude());
        double maxLongitude = Math.max(start.getLongitude(), end.getLongitude());
        return new Rectangle2D.Double(minLongitude, minLatitude, maxLongitude - minLongitude, maxLatitude - minLatitude);
    }

    public void setMapMode(int mode) {
        if (this.mapMode != mode) {
            this.mapMode = mode;
            fireMapEvent(new MapEvent(this, MapEvent.MAP_MODE));
        }
    }

    public int getDefaultMode() {
        return 0;
    }

    public int getMapMode() {
        return mapMode;
    }

    public Color getGroundingColor() {
        return groundingColor;
    }

    /**
     * Fires whenever the current color is null, so setting null over null still sends
     * GROUNDING_COLOR.
     */
    public void setGroundingColor(Color color) {
        if (groundingColor == null || !groundingColor.equals(color)) {
            this.groundingColor = color;
            fireMapEvent(new MapEvent(this, MapEvent.GROUNDING_COLOR));
        }
    }

    public int getLayerCount() {
        return layers.size();
    }

    /**
     * Returns the first layer whose URL equals the name, or -1. URLs are non-null because
     * addLayerInternal rejects null ones, so a null name simply matches nothing.
     */
    public int getLayerIndex(String layerName) {
        int index = -1;
        Object[] names = getAllLayerNames();
        for (int i = 0; i < names.length; i++) {
            String name = (String)names[i];
            if (name.equals(layerName)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns URLs in paint order, not titles, so indexes match getLayer.
     */
    public Object[] getAllLayerNames() {
        int length = getLayerCount();
        String[] names = new String[length];
        for (int i = 0; i < length; i++) {
            TileLayerApi layer = (TileLayerApi)getLayer(i);
            names[i] = layer.getUrl();
        }
        return names;
    }

    public GeographyLayer getLayer(String layerName) {
        int index = getLayerIndex(layerName);
        if (index >= 0) {
            return getLayer(index);
        }
        return null;
    }

    /**
     * UP moves a layer one step toward the end, so it is drawn later; DOWN moves it one step
     * toward the start. TOTOP moves it to the end, and any other orientation moves it to the
     * start. With [A, B, C], moving A UP gives [B, A, C], and TOTOP gives [B, C, A]. MOVED fires
     * even when the position did not change.
     */
    public void moveLayer(String layerName, int orientation) {
        int layerIndex = getLayerIndex(layerName);
        // This is captured before the move so that, afterwards, the query layer can be found again
        // by name at its new index.
        boolean isQueryMove = layerIndex == getQueryLayerIndex();
        int layerCount = getLayerCount();
        if (layerIndex >= layerCount || layerIndex < 0) {
            return;
        }
        TileLayerApi layer = (TileLayerApi)getLayer(layerIndex);
        synchronized (layers) {
            switch (orientation) {
                case LAYERMOVE_TYPE_UP:
                    //move a layer one position towards the end
                    if (layerIndex < layerCount - 1) {
                        layers.remove(layerIndex);
                        layers.add(layerIndex + 1, layer);
                    }
                    break;
                case LAYERMOVE_TYPE_DOWN:
                    //move a layer one position towards the start
                    if (layerIndex > 0) {
                        layers.remove(layerIndex);
                        layers.add(layerIndex - 1, layer);
                    }
                    break;
                case LAYERMOVE_TYPE_TOTOP:
                    if (layerIndex < layerCount - 1) {
                        layers.remove(layerIndex);
                        layers.add(layer);
                    }
                    break;
                default:
                    if (layerIndex > 0) {
                        //move a layer to the start
                        layers.remove(layerIndex);
                        layers.add(0, layer);
                    }
                    break;
            }
        }

        fireMapLayerChanged(new MapLayerChangedEvent(layer.getUrl(), MapLayerChangedEvent.MOVED));
        if (isQueryMove) {
            setQueryLayer(layerName);
        }
    }

    /**
     * return whether can go forward
     */
    public boolean canGoForward() {
        return backAndForth.canRedo();
    }

    /**
     * return whether can go back
     */
    public boolean canGoBack() {
        return backAndForth.canUndo();
    }

    /**
     * Record the current edit to back and forth
     */
    public void addBackAndForwardTask() {
        // Does nothing while back/forward support is off.
        recordBackAndForthEdit();
    }

    /**
     * return whether map is enable go back and forward,default is true
     */
    public boolean isSupportingBackAndForward() {
        return supportingBackAndForward;
    }

    public void setSupportingBackAndForward(boolean isSupport) {
        supportingBackAndForward = isSupport;
    }

    /**
     * Set how many action can undo and redo for back and forth
     */
    public void setBackAndForwardLimit(int limit) {
        backAndForth.setLimit(limit);
    }

    /**
     * Undo the last edit
     */
    public void goBack() throws CannotUndoException {
        // UndoManager throws CannotUndoException when canGoBack is false.
        backAndForth.undo();
    }

    public void goForward() throws CannotUndoException {
        // UndoManager throws CannotRedoException when canGoForward is false.
        backAndForth.redo();
    }

    private void recordBackAndForthEdit() {
        if (isSupportingBackAndForward()) {
            // Adding a new edit to an UndoManager discards any edits that could still be redone,
            // so recording after goBack drops the forward history.
            backAndForth.undoableEditHappened(new UndoableEditEvent(this, new MapEdit(this)));
        }
    }

    public int getProjectionType() {
        return projectionType;
    }

    public void setProjectionType(int projectionType) {
        // Fires no event and does not recompute viewportBounds; the new type takes effect at the
        // next center, zoom or viewport change.
        this.projectionType = projectionType;
    }

    /**
     * Only the "visible" property is forwarded, as a VISIBILITY layer event. The source is cast to
     * TileLayerApi, so only layers should register this map as a listener.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("visible".equals(evt.getPropertyName())) {
            TileLayerApi layer = (TileLayerApi)evt.getSource();
            fireMapLayerChanged(new MapLayerChangedEvent(layer.getUrl(), MapLayerChangedEvent.VISIBILITY));
        }
    }

    public String toLayerString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("[\n");
        synchronized (layers) {
            int length = layers.size();
            for (int i = 0; i < length; i++) {
                TileLayerApi layer = (TileLayerApi)layers.get(i);
                // Hidden layers are left out; each visible layer's array after the first is
                // separated by a comma.
                if (layer.isVisible()) {
                    // The opening "[\n" is two characters, so a greater length means an earlier
                    // visible layer has already been written.
                    if (buffer.length() > 2) {
                        buffer.append(",");
                    }
                    buffer.append(layer.toJson());
                }
            }
        }
        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Null-safe change check: OVERVIEW_TITLE fires only when the old and new titles differ, with
     * null counting as a distinct value.
     */
    public void setOverviewTitle(String overviewTitle) {
        if (this.overviewTitle != null &&
            !this.overviewTitle.equals(overviewTitle) || this.overviewTitle == null && overviewTitle != null) {
            this.overviewTitle = overviewTitle;
            fireMapEvent(new MapEvent(this, MapEvent.OVERVIEW_TITLE));
        }
    }

    public String getOverviewTitle() {
        return overviewTitle;
    }

    /**
     * Preloads tiles for the last layer in the list, which is painted on top, so the map needs at
     * least one layer. The work runs on a new thread and the method returns at once.
     */
    public void preloadTiles(int minZoom, int maxZoom, GridBbox geographyArea) {
        final GridBbox area = geographyArea;
        TileLayerApi layer = (TileLayerApi)getLayer(getLayerCount() - 1);
        final TileSource provider = layer.getProvider();

        final int fromZoom = minZoom;
        final int toZoom = maxZoom;
        Thread thread = new Thread() {
            public void run() {
                for (int z = fromZoom; z <= toZoom; z++) {
                    // Zooms with no index array are skipped. Otherwise rows j run from index[1] to
                    // index[3] and columns k from index[0] to index[2]; for example, {2, 5, 4, 6}
                    // covers 2 rows × 3 columns, which is 6 tiles.
                    int[] index = provider.tileIndexes(z, area);
                    if (index == null) {
                        continue;
                    }
                    for (int j = index[1]; j <= index[3]; j++) {
                        for (int k = index[0]; k <= index[2]; k++) {
                            //load tiles
                            Tile tile = new Tile(z, j, k);
                            CachingTileLoader loader = new CachingTileLoader(provider, tile);
                            // When submitTask returns 0, this thread calls acquire on the loader
                            // before moving to the next tile; any other result moves on straight
                            // away.
                            if (TileManager.submitTask(loader) == 0) {
                                loader.acquire();
                            }
                        }
                    }
                }
            }
        };
        thread.start();

    }

    public void setEnableMouseWheelZoom(boolean enable) {
        mouseWheelZoomEnabled = enable;
    }

    public boolean isEnableMouseWheelZoom() {
        return mouseWheelZoomEnabled;
    }

    /**
     * Pushes the extent to each layer that exists now; layers added later do not receive it from
     * addLayerInternal.
     */
    public void setLimitedArea(GridBbox bbox) {
        limitedArea = bbox;
        Object[] layers = getLayers();
        for (int i = 0; i < layers.length; i++) {
            ((TileLayerApi)layers[i]).setExtent(bbox);
        }
    }

    public GridBbox getLimitedArea() {
        return limitedArea;
    }

    /**
     * The given array is stored and sorted in place, so the caller's array is reordered. A null or
     * empty array leaves the limits unchanged but still fires ZOOM_LEVELS, and the current zoom is
     * not snapped.
     */
    public void setZoomLevels(int[] levels) {
        this.zoomLevels = levels;
        applyZoomLevelLimits();
        fireMapEvent(new MapEvent(this, MapEvent.ZOOM_LEVELS));
    }

    public int[] getZoomLevels() {
        return zoomLevels;
    }

    private void applyZoomLevelLimits() {
        if (zoomLevels != null && zoomLevels.length > 0) {
            Arrays.sort(zoomLevels);
            // Because the array has just been sorted, its first and last entries are the lowest
            // and highest allowed zoom.
            setZoomLowLimit(zoomLevels[0]);
            setZoomUpLimit(zoomLevels[zoomLevels.length - 1]);
        }
    }

    // Translate a zoom index to the actual zoom value. When customized levels
    // are set, levelAt(i) returns zoomLevels[i] (1 if the index is out of range);
    // otherwise the index is used as the zoom value directly.
    private int levelAt(int index) {
        if (zoomLevels != null) {
            return index < zoomLevels.length ? zoomLevels[index] : 1;
        }
        return index;
    }

    // Find the position of the configured level for a given zoom value. Without
    // an exact match, the next higher level is used when zooming in and the
    // next lower level when zooming out.
    private int nearestLevelIndex(int internalZoom) {
        if (zoomLevels == null) {
            return internalZoom;
        }

        int minIndex = -1;
        int maxIndex = -1;
        // setZoomLevels keeps the array sorted, so minIndex ends up at the smallest level above
        // the request and maxIndex at the largest level below it.
        for (int i = 0; i < zoomLevels.length; i++) {
            if (zoomLevels[i] == internalZoom) {
                return i;
            }
            if (zoomLevels[i] > internalZoom) {
                if (minIndex == -1) {
                    minIndex = i;
                }
            } else {
                maxIndex = i;
            }
        }

        // Compares against the current zoom to choose a direction. With levels {3, 5, 8} and
        // current zoom 5, a request of 6 returns index 2 (level 8), and a request of 4 returns
        // index 0 (level 3).
        return internalZoom > getZoom() ? minIndex : maxIndex;
    }
}
