// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import calralia.CalraLiaConst;
import calralia.CalraLiaUtil;
import calralia.DataBoxEvent;
import calralia.DataBoxListener;
import calralia.DataBoxSelectionModel;
import calralia.Element;
import calralia.Link;
import calralia.PolyLine;
import calralia.PopupMenuGenerator;
import calralia.ShapeNode;
import calralia.TDataBox;
import calralia.TUIManager;
import calralia.TView;
import calralia.network.background.Background;
import calralia.network.inputhandler.InputHandler;

/**
 * A view of a TDataBox: a toolbar on top and, below, a layered pane holding (at its default
 * layer 0) the scroll pane of the canvas; overlays added to the layered pane lie over the canvas.
 * The canvas paints the background, the elements and then the canvas markers, and hands its
 * mouse, motion and wheel events to the handlers of the current InteractionMode.
 * <p>
 * Coordinates: elements live in logical coordinates; the canvas shows them scaled by the zoom
 * (1 unless the mouse wheel zoomed), so physical canvas pixel = logical * zoom. Mouse events and
 * canvas markers are physical.
 */
public class TNetwork extends JComponent implements TView {

    private static final Map toolbars = new HashMap();

    static {
        registerToolbar("default", new Class[] { DefaultModeButton.class });
    }

    /**
     * Registers the buttons of a named toolbar: each class is a Component with a public
     * constructor taking the TNetwork. Registering a name again replaces it.
     */
    public static void registerToolbar(String name, Class[] buttonClasses) {
        synchronized (toolbars) {
            toolbars.put(name, buttonClasses.clone());
        }
    }

    private final JToolBar toolbar = new JToolBar();
    private ButtonGroup defaultButtonGroup = new ButtonGroup();
    private final Canvas canvas = new Canvas();
    private final JScrollPane scrollPane = new JScrollPane(canvas);
    private final JLayeredPane layeredPane = new JLayeredPane() {
        public void doLayout() {
            scrollPane.setBounds(0, 0, getWidth(), getHeight());
        }

        public Dimension getPreferredSize() {
            return scrollPane.getPreferredSize();
        }
    };
    private final Renderer renderer = new Renderer();
    private final List canvasMarkers = new ArrayList();
    private final List interactionListeners = new ArrayList();
    private TDataBox dataBox;
    private Background background;
    private InteractionMode interactionMode;
    private PopupMenuGenerator popupMenuGenerator;
    private double zoom = 1;
    private boolean enableMouseWheelToZoom = true;
    private boolean enableAutoAdjustCanvasSize = true;
    private boolean enableAutoScroll = true;

    private final DataBoxListener boxListener = new DataBoxListener() {
        public void elementAdded(DataBoxEvent e) {
            elementsChanged();
        }

        public void elementRemoved(DataBoxEvent e) {
            elementsChanged();
        }

        public void elementsCleared(DataBoxEvent e) {
            elementsChanged();
        }
    };
    private final PropertyChangeListener elementListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            elementsChanged();
        }
    };
    private final ChangeListener selectionListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            canvas.repaint();
        }
    };

    public TNetwork() {
        this(new TDataBox());
    }

    public TNetwork(TDataBox dataBox) {
        setLayout(new BorderLayout());
        toolbar.setFloatable(false);
        add(toolbar, BorderLayout.NORTH);
        add(layeredPane, BorderLayout.CENTER);
        layeredPane.add(scrollPane, JLayeredPane.DEFAULT_LAYER);
        canvas.setOpaque(true);
        canvas.setBackground(Color.WHITE);
        canvas.setFocusable(true);
        canvas.setAutoscrolls(true);
        canvas.addMouseListener(canvas);
        canvas.addMouseMotionListener(canvas);
        canvas.addMouseWheelListener(canvas);
        setDataBox(dataBox);
        setInteractionMode(InteractionModeFactory.getDefaultMode(this));
        setToolbarByName("default");
    }

    // ---- data box and selection

    public TDataBox getDataBox() {
        return dataBox;
    }

    /** Shows another data box; fires the property change "databox". */
    public void setDataBox(TDataBox dataBox) {
        TDataBox old = this.dataBox;
        if (old != null) {
            old.removeDataBoxListener(boxListener);
            old.removeElementPropertyChangeListener(elementListener);
            old.getSelectionModel().removeSelectionChangeListener(selectionListener);
        }
        this.dataBox = dataBox;
        dataBox.addDataBoxListener(boxListener);
        dataBox.addElementPropertyChangeListener(elementListener);
        dataBox.getSelectionModel().addSelectionChangeListener(selectionListener);
        firePropertyChange("databox", old, dataBox);
        elementsChanged();
    }

    public DataBoxSelectionModel getSelectionModel() {
        return dataBox.getSelectionModel();
    }

    private void elementsChanged() {
        if (enableAutoAdjustCanvasSize) {
            canvas.revalidate();
        }
        canvas.repaint();
    }

    /**
     * Whether the network shows the element: every element of its data box is shown (the
     * stand-in has no visibility filters), wherever it lies.
     */
    public boolean isVisible(Element element) {
        return dataBox.contains(element);
    }

    /** The topmost element at a physical canvas point, or null. */
    public Element getElementPhysicalAt(Point point) {
        Point2D p = new Point2D.Double(point.getX() / zoom, point.getY() / zoom);
        List order = paintOrder();
        for (int i = order.size() - 1; i >= 0; i--) {
            Element element = (Element) order.get(i);
            if (element.contains(p)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Selects the elements whose bounds lie inside a physical canvas rectangle, added to the
     * selection or replacing it.
     */
    public void selectPhysicalBounds(Rectangle rect, boolean append) {
        Rectangle logical = toLogical(rect);
        DataBoxSelectionModel selection = getSelectionModel();
        if (!append) {
            selection.clearSelection();
        }
        for (Iterator it = dataBox.getAllElements().iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            if (logical.contains(element.getBounds())) {
                selection.appendSelection(element);
            }
        }
    }

    private Rectangle toLogical(Rectangle r) {
        return AffineTransform.getScaleInstance(1 / zoom, 1 / zoom).createTransformedShape(r).getBounds();
    }

    /** Lines (links, polylines) first, then the other elements, each in data box order. */
    private List paintOrder() {
        List lines = new ArrayList();
        List others = new ArrayList();
        for (Iterator it = dataBox.getAllElements().iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            (element instanceof Link || element instanceof PolyLine ? lines : others).add(element);
        }
        lines.addAll(others);
        return lines;
    }

    // ---- components

    public JComponent getCanvas() {
        return canvas;
    }

    public JScrollPane getCanvasScrollPane() {
        return scrollPane;
    }

    public JLayeredPane getLayeredPane() {
        return layeredPane;
    }

    public JToolBar getToolbar() {
        return toolbar;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /** Repaints parts of the canvas. */
    public class Renderer {
        /** Repaints a physical canvas rectangle (with a 2 pixel margin); null repaints all. */
        public void repaintPhysicalBounds(Rectangle rect) {
            if (rect == null) {
                canvas.repaint();
            } else {
                canvas.repaint(rect.x - 2, rect.y - 2, rect.width + 5, rect.height + 5);
            }
        }
    }

    // ---- toolbar

    /**
     * Replaces the toolbar's buttons by new instances of the classes registered under the name.
     * Toggle buttons whose client property "buttonGroupName" is "default" join a fresh default
     * button group.
     */
    public void setToolbarByName(String name) {
        Class[] classes;
        synchronized (toolbars) {
            classes = (Class[]) toolbars.get(name);
        }
        if (classes == null) {
            throw new IllegalArgumentException("no toolbar named " + name);
        }
        toolbar.removeAll();
        defaultButtonGroup = new ButtonGroup();
        for (int i = 0; i < classes.length; i++) {
            Component button;
            try {
                button = (Component) classes[i].getConstructor(new Class[] { TNetwork.class }).newInstance(new Object[] { this });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create toolbar button " + classes[i].getName(), e);
            }
            if (button instanceof JToggleButton && "default".equals(((JComponent) button).getClientProperty("buttonGroupName"))) {
                defaultButtonGroup.add((AbstractButton) button);
            }
            toolbar.add(button);
        }
        toolbar.revalidate();
        toolbar.repaint();
    }

    public ButtonGroup getDefaultButtonGroup() {
        return defaultButtonGroup;
    }

    /** The "default" toolbar's button: switches the network to the host's default mode. */
    public static class DefaultModeButton extends JToggleButton {
        public DefaultModeButton(final TNetwork network) {
            setIcon(CalraLiaUtil.getImageIcon(TUIManager.getString("toolbar.icon.select")));
            setToolTipText("Select");
            setMargin(CalraLiaConst.NONE_INSETS);
            putClientProperty("buttonGroupName", "default");
            setSelected(true);
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    network.setInteractionMode(InteractionModeFactory.getDefaultMode(network));
                }
            });
        }
    }

    // ---- background and markers

    public void setBackground(Background background) {
        this.background = background;
        canvas.repaint();
    }

    public void setCurrentBackground(Background background) {
        setBackground(background);
    }

    public Background getCurrentBackground() {
        return background;
    }

    public Background getNetworkBackground() {
        return background;
    }

    public void addCanvasMarker(CanvasMarker marker) {
        if (!canvasMarkers.contains(marker)) {
            canvasMarkers.add(marker);
        }
        canvas.repaint();
    }

    public void removeCanvasMarker(CanvasMarker marker) {
        canvasMarkers.remove(marker);
        canvas.repaint();
    }

    // ---- interaction

    public InteractionMode getInteractionMode() {
        return interactionMode;
    }

    public void setInteractionMode(InteractionMode mode) {
        this.interactionMode = mode;
    }

    public void addInteractionListener(InteractionListener l) {
        interactionListeners.add(l);
    }

    public void removeInteractionListener(InteractionListener l) {
        interactionListeners.remove(l);
    }

    public void fireInteractionEvent(InteractionEvent event) {
        for (Iterator it = new ArrayList(interactionListeners).iterator(); it.hasNext();) {
            ((InteractionListener) it.next()).interactionPerformed(event);
        }
    }

    public PopupMenuGenerator getPopupMenuGenerator() {
        return popupMenuGenerator;
    }

    public void setPopupMenuGenerator(PopupMenuGenerator generator) {
        this.popupMenuGenerator = generator;
    }

    // ---- view settings

    public double getZoom() {
        return zoom;
    }

    /** Scales the canvas (clamped to 0.1 .. 10). */
    public void setZoom(double zoom) {
        this.zoom = Math.max(0.1, Math.min(10, zoom));
        canvas.revalidate();
        canvas.repaint();
    }

    /** When on (the default) the wheel zooms at the mouse; when off it scrolls the canvas. */
    public void setEnableMouseWheelToZoom(boolean enable) {
        this.enableMouseWheelToZoom = enable;
    }

    public boolean isEnableMouseWheelToZoom() {
        return enableMouseWheelToZoom;
    }

    /**
     * When on (the default) the canvas grows to hold all elements; when off it just fills the
     * scroll pane's viewport.
     */
    public void setEnableAutoAdjustCanvasSize(boolean enable) {
        this.enableAutoAdjustCanvasSize = enable;
        canvas.revalidate();
    }

    public boolean isEnableAutoAdjustCanvasSize() {
        return enableAutoAdjustCanvasSize;
    }

    /** When on (the default) dragging past the canvas edge scrolls it. */
    public void setEnableAutoScroll(boolean enable) {
        this.enableAutoScroll = enable;
        canvas.setAutoscrolls(enable);
    }

    public boolean isEnableAutoScroll() {
        return enableAutoScroll;
    }

    // ---- the canvas

    private class Canvas extends JComponent implements Scrollable, MouseListener, MouseMotionListener, MouseWheelListener {

        public Dimension getPreferredSize() {
            if (!enableAutoAdjustCanvasSize || isPreferredSizeSet()) {
                return super.getPreferredSize();
            }
            Rectangle all = new Rectangle();
            for (Iterator it = dataBox.getAllElements().iterator(); it.hasNext();) {
                all.add(((Element) it.next()).getBounds());
            }
            return new Dimension((int) Math.ceil((all.x + all.width) * zoom) + 20, (int) Math.ceil((all.y + all.height) * zoom) + 20);
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            Rectangle clip = g2.getClipBounds();
            g2.fill(clip != null ? clip : new Rectangle(getSize()));
            g2.scale(zoom, zoom);
            Rectangle logicalClip = g2.getClipBounds();
            if (logicalClip == null) {
                logicalClip = toLogical(new Rectangle(getSize()));
            }
            if (background != null) {
                Graphics2D bg = (Graphics2D) g2.create();
                background.paint(bg, zoom, logicalClip);
                bg.dispose();
            }
            DataBoxSelectionModel selection = getSelectionModel();
            for (Iterator it = paintOrder().iterator(); it.hasNext();) {
                Element element = (Element) it.next();
                Graphics2D eg = (Graphics2D) g2.create();
                paintElement(eg, element, selection.isSelected(element));
                eg.dispose();
            }
            g2.dispose();
            for (Iterator it = new ArrayList(canvasMarkers).iterator(); it.hasNext();) {
                Graphics2D mg = (Graphics2D) g.create();
                ((CanvasMarker) it.next()).mark(mg);
                mg.dispose();
            }
        }

        private void paintElement(Graphics2D g, Element element, boolean selected) {
            Color selectionColor = new Color(0, 90, 255);
            if (element instanceof ShapeNode) {
                ShapeNode node = (ShapeNode) element;
                if (node.getPoints().isEmpty()) {
                    return;
                }
                Shape shape = node.getShape();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, node.getRenderAlpha()))));
                if (node.isCustomDrawFill()) {
                    Rectangle b = shape.getBounds();
                    g.setPaint(node.isCustomDrawGradient() ? new GradientPaint(b.x, b.y, node.getCustomDrawFillColor(), b.x + b.width, b.y + b.height, Color.WHITE)
                            : node.getCustomDrawFillColor());
                    g.fill(shape);
                }
                if (node.isCustomDrawOutline() || selected) {
                    g.setStroke(node.getCustomDrawOutlineStroke());
                    g.setColor(selected ? selectionColor : node.getCustomDrawOutlineColor());
                    g.draw(shape);
                }
            } else if (element instanceof Link) {
                g.setStroke(new BasicStroke(selected ? 3f : 1f));
                g.setColor(selected ? selectionColor : element.getBorderColor());
                g.draw(((Link) element).getLine());
            } else if (element instanceof PolyLine) {
                g.setStroke(new BasicStroke(selected ? 3f : 1f));
                g.setColor(selected ? selectionColor : element.getBorderColor());
                List nodes = ((PolyLine) element).getAllNodes();
                for (int i = 1; i < nodes.size(); i++) {
                    Point a = ((Element) nodes.get(i - 1)).getCenterLocation();
                    Point b = ((Element) nodes.get(i)).getCenterLocation();
                    g.drawLine(a.x, a.y, b.x, b.y);
                }
            } else {
                Rectangle b = element.getBounds();
                g.setColor(new Color(225, 235, 250));
                g.fill(b);
                g.setStroke(new BasicStroke(selected ? 2f : 1f));
                g.setColor(selected ? selectionColor : element.getBorderColor());
                g.draw(b);
                String name = element.getName();
                if (name != null) {
                    FontMetrics fm = g.getFontMetrics();
                    g.setColor(Color.BLACK);
                    g.drawString(name, (int) (b.getCenterX() - fm.stringWidth(name) / 2.0), b.y + b.height + fm.getAscent());
                }
            }
        }

        // Scrollable: without auto-adjusting, or when the viewport is larger, fill the viewport.

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 10;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        public boolean getScrollableTracksViewportWidth() {
            return !enableAutoAdjustCanvasSize || (getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width);
        }

        public boolean getScrollableTracksViewportHeight() {
            return !enableAutoAdjustCanvasSize || (getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height);
        }

        // Events go to each handler of the current mode, in order.

        private InputHandler[] handlers() {
            return interactionMode == null ? new InputHandler[0] : interactionMode.getHandlers();
        }

        public void mouseClicked(MouseEvent e) {
            InputHandler[] h = handlers();
            for (int i = 0; i < h.length; i++) {
                h[i].mouseClicked(e);
            }
        }

        public void mousePressed(MouseEvent e) {
            InputHandler[] h = handlers();
            for (int i = 0; i < h.length; i++) {
                h[i].mousePressed(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            InputHandler[] h = handlers();
            for (int i = 0; i < h.length; i++) {
                h[i].mouseReleased(e);
            }
        }

        public void mouseEntered(MouseEvent e) {
            InputHandler[] h = handlers();
            for (int i = 0; i < h.length; i++) {
                h[i].mouseEntered(e);
            }
        }

        public void mouseExited(MouseEvent e) {
            InputHandler[] h = handlers();
            for (int i = 0; i < h.length; i++) {
                h[i].mouseExited(e);
            }
        }

        public void mouseDragged(MouseEvent e) {
            InputHandler[] h = handlers();
            for (int i = 0; i < h.length; i++) {
                h[i].mouseDragged(e);
            }
        }

        public void mouseMoved(MouseEvent e) {
            InputHandler[] h = handlers();
            for (int i = 0; i < h.length; i++) {
                h[i].mouseMoved(e);
            }
        }

        /**
         * After the handlers: zooms by 10% a notch at the mouse when wheel zoom is on, otherwise
         * passes the event on to the scroll pane, which scrolls.
         */
        public void mouseWheelMoved(MouseWheelEvent e) {
            InputHandler[] h = handlers();
            for (int i = 0; i < h.length; i++) {
                h[i].mouseWheelMoved(e);
            }
            if (!enableMouseWheelToZoom) {
                scrollPane.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, scrollPane));
                return;
            }
            Point viewPosition = scrollPane.getViewport().getViewPosition();
            double logicalX = e.getX() / zoom;
            double logicalY = e.getY() / zoom;
            setZoom(zoom * Math.pow(1.1, -e.getPreciseWheelRotation()));
            scrollPane.validate();
            int x = (int) Math.round(logicalX * zoom) - (e.getX() - viewPosition.x);
            int y = (int) Math.round(logicalY * zoom) - (e.getY() - viewPosition.y);
            Dimension extent = scrollPane.getViewport().getExtentSize();
            x = Math.max(0, Math.min(x, getWidth() - extent.width));
            y = Math.max(0, Math.min(y, getHeight() - extent.height));
            scrollPane.getViewport().setViewPosition(new Point(x, y));
        }
    }
}
