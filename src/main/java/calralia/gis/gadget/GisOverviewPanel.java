package calralia.gis.gadget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;
import calralia.gis.GisBackground;
import calralia.gis.GisManager;
import calralia.gis.event.MapEvent;
import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;
import calralia.gis.event.MapListener;
import calralia.gis.impl.paint.TilePainter;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;
import calralia.network.background.Background;

/**
 * A small view in the bottom-right corner of the network's layered pane that shows the map three
 * zoom levels out around the same centre, outlines the area of the main view and shows the map's
 * overview title. It repaints on every map event, on layer changes while
 * "map.overview.monitorlayer" holds, and when the layered pane is resized.
 */
public class GisOverviewPanel extends JComponent {
    private static final int WIDTH = 200;
    private static final int HEIGHT = 150;
    private static final int ZOOM_STEP = 3;
    private TNetwork network;
    private GeographyMap map;

    private final MapListener mapListener = new MapListener() {
        public void mapChanged(MapEvent e) {
            repaint();
        }
    };
    private final MapLayerListener layerListener = new MapLayerListener() {
        public void layerChanged(MapLayerChangedEvent e) {
            repaint();
        }
    };
    private final ComponentAdapter resizeListener = new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
            relocate();
        }
    };

    /**
     * The panel starts hidden: GisOverviewButton shows it by toggling its visibility.
     */
    public GisOverviewPanel(TNetwork network) {
        this.network = network;
        setSize(WIDTH, HEIGHT);
        setVisible(false);
    }

    /**
     * Follows the network's layered pane (moving any earlier watch to this network) and takes the
     * map of its current GIS background, if it has one.
     */
    public void monitorNetwork(TNetwork network) {
        if (this.network != null) {
            this.network.getLayeredPane().removeComponentListener(resizeListener);
        }
        this.network = network;
        network.getLayeredPane().addComponentListener(resizeListener);
        Background bk = network.getCurrentBackground();
        if (bk instanceof GisBackground) {
            setMap(((GisBackground) bk).getMap());
        }
        relocate();
    }

    public void setMap(GeographyMap map) {
        if (this.map != null) {
            this.map.removeMapListener(mapListener);
            this.map.removeMapLayerListener(layerListener);
        }
        this.map = map;
        if (map != null) {
            map.addMapListener(mapListener);
            if (GisManager.getBoolean("map.overview.monitorlayer")) {
                map.addMapLayerListeren(layerListener);
            }
        }
        repaint();
    }

    private void relocate() {
        JLayeredPane pane = network.getLayeredPane();
        setBounds(pane.getWidth() - WIDTH, pane.getHeight() - HEIGHT, WIDTH, HEIGHT);
        repaint();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        int w = getWidth();
        int h = getHeight();
        g2.clipRect(0, 0, w, h);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, w, h);
        GeoCoordinate center = map == null ? null : map.getCenterPoint();
        if (map instanceof TilePainter && center != null && map.getViewportBounds() != null) {
            int zoom = Math.max(map.getZoom() - ZOOM_STEP, map.getZoomLowLimit());
            Rectangle view = new Rectangle(0, 0, w, h);
            ((TilePainter) map).paint(g2, zoom, view, center);
            paintMainArea(g2, zoom, view, center);
        }
        String title = map == null ? null : map.getOverviewTitle();
        if (title != null) {
            g2.setColor(Color.BLACK);
            g2.drawString(title, 5, g2.getFontMetrics().getAscent() + 3);
        }
        g2.setColor(Color.DARK_GRAY);
        g2.drawRect(0, 0, w - 1, h - 1);
        g2.dispose();
    }

    /**
     * The main view's geographic area, placed in this view at the overview's zoom and size.
     */
    private void paintMainArea(Graphics2D g2, int zoom, Rectangle view, GeoCoordinate center) {
        int projection = map.getProjectionType();
        Rectangle2D area = map.getMapArea();
        Point2D p1 = GisToolkits.getScreenPointFromGeoPoint(new GeoCoordinate(area.getMinX(), area.getMinY()), center, view.width, view.height, zoom, projection);
        Point2D p2 = GisToolkits.getScreenPointFromGeoPoint(new GeoCoordinate(area.getMaxX(), area.getMaxY()), center, view.width, view.height, zoom, projection);
        if (p1 != null && p2 != null) {
            Rectangle2D outline = new Rectangle2D.Double(Math.min(p1.getX(), p2.getX()), Math.min(p1.getY(), p2.getY()), Math.abs(p2.getX() - p1.getX()), Math.abs(p2.getY() - p1.getY()));
            g2.setColor(new Color(255, 0, 0, 40));
            g2.fill(outline);
            g2.setColor(Color.RED);
            g2.draw(outline);
        }
    }
}
