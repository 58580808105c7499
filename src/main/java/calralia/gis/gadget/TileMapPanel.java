/*
 * Shows a GisMap in a Swing component and lets the user pan it by dragging with the left mouse
 * button. Resizes, map CENTER events, wheel zoom and tile-ready notices all lead to a repaint.
 * paintComponent paints either the map layers or, during a drag, a snapshot of them. A drag runs
 * in a set order: a left press stores pressPoint, and the first left drag takes the snapshot
 * through grab. Later drags move dragPoint, and the left release ends the grab and recenters the
 * map from the two points.
 */
package calralia.gis.gadget;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import calralia.gis.impl.paint.GisMap;
import calralia.gis.impl.sync.WheelZoomListener;
import calralia.internal.gis.tile.TileAligner;
import calralia.gis.tile.TileManager;
import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;
import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.gis.event.OnReadyEvent;
import calralia.gis.event.OnReadyListener;

public class TileMapPanel extends JComponent {

    GisMap map;//真正意义上的tile gis.
    private Point pressPoint;//记录开始拖动的点
    private Point dragPoint;//记录被拖动后放下的点
    private MapListener mapListener;//对map进行listen
    boolean grabbing;//开始拖动操作
    private boolean dragging;//在拖动过程中
    /**
     * Snapshot of the map taken once at the start of each drag; while grabbing is set,
     * paintComponent shows only this image shifted by the drag, so the live map is not painted
     * until the grab ends.
     */
    private BufferedImage grabImage;

    public TileMapPanel() {
        //组件大小改变时更新map的视口
        this.addResizeListener();
        map = new GisMap();
        this.initMapListeners();
        this.addMouseListeners();
    }

    private void addResizeListener() {
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                Rectangle viewPort = getVisibleRect();
                // A zero width occurs before the component is laid out; skipping it keeps the map
                // from getting an empty viewport.
                if (viewPort.getWidth() > 0) {
                    map.setViewport(viewPort);
                    repaint();
                }
            }
        });
    }

    private void initMapListeners() {
        mapListener = new MapListener() {

            public void mapChanged(MapEvent evt) {
                int type = evt.getEventType();

                // Only events of type CENTER cause a repaint here; other map events are ignored by
                // this panel.
                if (type == MapEvent.CENTER) {
                    repaint();
                }
            }
        };

        addMouseWheelListener(new WheelZoomListener(map));
        map.addMapListener(mapListener);
        // A loaded tile repaints the panel, so that the next paint finds it.
        TileManager.addOnReadyListener(new OnReadyListener() {
            public void onReady(OnReadyEvent e) {
                repaint();
            }
        });
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        if (grabbing) {
            this.paintGrabbedImage(g);
        } else {
            this.paintMap(g2d);
        }
    }

    private void paintMap(Graphics2D g2d) {
        map.paintLayers(g2d);
    }

    private void paintGrabbedImage(Graphics g) {
        // Nothing is drawn until both points are known. For example, press 100,50 and drag to
        // 130,40 give an offset of 30,-10, so the snapshot is drawn 30 pixels right and 10 pixels
        // up.
        if (pressPoint != null && dragPoint != null) {
            int xOffset = dragPoint.x - pressPoint.x;
            int yOffset = dragPoint.y - pressPoint.y;
            g.translate(xOffset, yOffset);
            g.drawImage(grabImage, 0, 0, null);
        }
    }

    private void addMouseListeners() {
        final MouseAdapter adapter = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    setPressPoint(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    onMouseReleased(e);
                } else if (SwingUtilities.isRightMouseButton(e)) {
                    // A right release only leaves grab mode; it neither repaints nor recenters the
                    // map.
                    grabbing = false;
                }
            }
        };
        final MouseMotionListener motionListener = new MouseMotionListener() {

            public void mouseDragged(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    onMouseDragged(e);
                } else if (SwingUtilities.isRightMouseButton(e)) {
                }
            }

            public void mouseMoved(MouseEvent e) {
            }
        };
        addMouseListener(adapter);
        addMouseMotionListener(motionListener);
    }

    /**
     * Only a release that follows a left drag recenters the map; a plain click just restores the
     * default cursor. releaseGrabbing only queues a repaint, and both run on the event thread, so
     * that paint sees the center set by recenterMap.
     */
    final void onMouseReleased(MouseEvent e) {
        if (dragging) {
            this.dragPoint = e.getPoint();
            this.releaseGrabbing();
            this.recenterMap();
            dragging = false;
        }
        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Takes the snapshot from the map as it stands now; map changes made afterwards are not shown
     * until releaseGrabbing clears grabbing.
     */
    public void grab() {
        grabbing = true;
        //创建当前地图的图像，拖动时绘制该图像
        grabImage = createGrabImage();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Clears grab mode so the next paint draws the live map again; pressPoint and dragPoint keep
     * their values.
     */
    public void releaseGrabbing() {
        grabbing = false;
        this.repaint();
    }

    /**
     * Paints the map layers into an ARGB image the size of the component through the same paintMap
     * call as a normal paint, so the dragged picture matches what was on screen.
     */
    private BufferedImage createGrabImage() {
        Dimension size = this.getSize();
        BufferedImage buffer = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = buffer.createGraphics();
        this.paintMap(g);
        g.dispose();
        return buffer;
    }

    private void setPressPoint(MouseEvent e) {
        pressPoint = e.getPoint();
    }

    private void onMouseDragged(MouseEvent e) {
        // Only the first drag event of a gesture takes a snapshot; later events just move
        // dragPoint and repaint.
        if (!grabbing) {
            this.grab();
        }
        dragging = true;
        dragPoint = e.getPoint();
        this.repaint();
    }

    /**
     * Runs only when a press and a drag have set both points; the map and both points go to
     * TileAligner.alignCenter.
     */
    private void recenterMap() {
        if(map != null){
            if((pressPoint != null) && (dragPoint != null)){
                // Pending tile loads are dropped before the center is computed from the press and release
                // points. A null center leaves the map where it was.
                TileManager.clearPendingTasks();
                GeoCoordinate c = TileAligner.alignCenter(map, pressPoint, dragPoint);
                if(c != null){
                    map.setCenterPoint(c);
                }
            }
        }
    }

    /**
     * Exposes the panel's map through the GeographyMap type; it is the same instance the listeners
     * and painting use.
     */
    public GeographyMap getMap() {
        return map;
    }
}
