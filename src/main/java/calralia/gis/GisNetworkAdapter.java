/*
 * Keeps the elements of a TNetwork positioned over a geographic map that the adapter builds when
 * installed. installAdapter creates a GisMap with a wheel-zoom listener. setInstalled(true) then
 * hides the scroll bars and hooks listeners on the map, the scroll pane, the data box and the
 * network, and it sets a TileBackground, the GIS toolbar and a GIS interaction mode;
 * setInstalled(false) reverses these steps. Center, zoom and viewport changes on the map flow into
 * reLocateElements, which recomputes element positions from their geo coordinates, while selection
 * interactions write geo coordinates back from positions. Map feature selections appear as
 * translucent green ShapeNodes, and an optional Voronoi diagram over filtered elements is rebuilt
 * after each relocation.
 */
package calralia.gis;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import calralia.gis.feature.GeographyFeatureImpl;
import calralia.gis.cache.TileBackground;
import calralia.gis.impl.paint.GisMap;
import calralia.gis.impl.paint.TilePainter;
import calralia.gis.impl.sync.WheelZoomListener;
import calralia.DataBoxEvent;
import calralia.DataBoxListener;
import calralia.DataBoxQuickFinder;
import calralia.DataBoxSelectionModel;
import calralia.Element;
import calralia.Generator;
import calralia.GeoCoordinate;
import calralia.Link;
import calralia.PolyLine;
import calralia.ShapeNode;
import calralia.TDataBox;
import calralia.CalraLiaUtil;
import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.gis.filter.PanActionFilter;
import calralia.gis.filter.VoronoiElementFilter;
import calralia.gis.gadget.VoronoiDiagram;
import calralia.gis.utils.GisInputHandlerFactory;
import calralia.gis.utils.GisToolkits;
import calralia.network.InteractionEvent;
import calralia.network.InteractionListener;
import calralia.network.InteractionModeFactory;
import calralia.network.TNetwork;
import calralia.network.background.Background;

/**
 * Couples a TNetwork to a GeographyMap. installAdapter creates the map and switches the network
 * into map mode. unInstallAdapter undoes the scroll, listener, toolbar and background settings
 * and stops the relocation timer.
 */
public class GisNetworkAdapter {

	/**
	 * The adapted network, fixed at construction; listener objects are only built when it is
	 * non-null.
	 */
	TNetwork network;

	/**
	 * Null until installAdapter calls createMap; the relocate timer checks for null before using
	 * it.
	 */
	GeographyMap map;

	private ComponentListener viewportListener;

	private MapListener mapListener;

	private DataBoxListener dataBoxListener;

	private InteractionListener interactionListener;

	private PropertyChangeListener dataBoxPropertyListener;

	private PropertyChangeListener elementPropertyListener;

	/**
	 * Created by startRelocateTimer on each installAdapter and stopped by unInstallAdapter.
	 */
	private Timer relocateTimer;

	private static final int relocateDelay = 100;

	/**
	 * Set by the map listener when the current map mode defers relocation, then read and cleared
	 * by the relocate timer.
	 */
	private boolean dirty;

	/**
	 * Created by installBackground and nulled by removeBackground; while it is null,
	 * isVoronoiGraphVisible returns false and refreshVoronoi adds no sites.
	 */
	VoronoiDiagram voronoiDiagram;

	/**
	 * Without a filter addVoronoiSite adds nothing, so a visible diagram stays empty.
	 */
	private VoronoiElementFilter voronoiElementFilter;

	/**
	 * Called with a null argument on each Voronoi refresh, and its result is cast to the diagram's
	 * clip Shape.
	 */
	private Generator voronoiBoundsGenerator;

	private boolean zoomInByDoubleClick;

	/**
	 * Finds elements carrying the "calralia.selectedfeature.shape" client property; it is rebuilt
	 * on install and whenever the data box is replaced.
	 */
	private DataBoxQuickFinder selectedShapeFinder;

	private MouseWheelListener mouseWheelListener;

	private PanActionFilter panActionFilter;

	/**
	 * When true, locateElements skips elements that the network reports as not visible.
	 */
	private boolean locateWithFilter;

	private MouseAdapter mouseClickListener;

	/**
	 * Only builds listener objects; nothing is attached to the network until installAdapter runs.
	 */
	public GisNetworkAdapter(TNetwork network) {
		this.network = network;
		this.initDataBoxListener();
		this.initListeners();
		this.createMouseClickListener();
	}

	/**
	 * Takes effect at the next reLocateElements call.
	 */
	public void setLocateWithFilter(boolean enabled) {
		this.locateWithFilter = enabled;
	}

	public void setVoronoiGraphBoundsShapeGenerator(Generator generator) {
		this.voronoiBoundsGenerator = generator;
	}

	public GeographyMap getMap() {
		return this.map;
	}

	/**
	 * Expects installAdapter to have run first, since the timer stopped here is created by that
	 * call.
	 */
	public void unInstallAdapter() {
		this.setInstalled(false);
		this.relocateTimer.stop();
	}

	public void setVoronoiElementFilter(VoronoiElementFilter filter) {
		this.voronoiElementFilter = filter;
	}

	/**
	 * Passes the diagram only to a TileBackground; the adapter's voronoiDiagram field, which
	 * drives visibility and refresh, is left unchanged.
	 */
	public void setVoronoiDiagram(VoronoiDiagram diagram) {
		Background bg = this.network.getCurrentBackground();
		if (bg instanceof TileBackground) {
			((TileBackground) bg).setVoronoiDiagram(diagram);
		}
	}

	/**
	 * Both accessors lock on the adapter, so the flag set by the map listener and cleared by the
	 * timer is seen consistently across threads.
	 */
	private synchronized void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	private synchronized boolean isDirty() {
		return this.dirty;
	}

	// Relocates elements on a later tick when the map changed while the map mode deferred it.
	private void startRelocateTimer() {
		// A Swing Timer repeats by default, so this check runs every 100 ms on the event dispatch
		// thread until unInstallAdapter stops it. It relocates only when a deferred change is pending
		// and the network is showing, then clears the flag.
		this.relocateTimer = new Timer(relocateDelay, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (GisNetworkAdapter.this.map != null && GisNetworkAdapter.this.isDirty()
						&& GisNetworkAdapter.this.network.isShowing()) {
					GisNetworkAdapter.this.reLocateElements();
					GisNetworkAdapter.this.setDirty(false);
				}
			}
		});
		this.relocateTimer.start();
	}

	private void initDataBoxListener() {
		if (this.network != null) {
			dataBoxListener = new DataBoxListener() {

				public void elementAdded(DataBoxEvent e) {
					// New elements are placed only while the network is showing. An element with a
					// GeoCoordinate under "geocoordinates" gets its screen position from it; any
					// other element has a geo coordinate derived from where it already sits.
					if (GisNetworkAdapter.this.network.isShowing()) {
						Element element = e.getElement();
						Object o = element.getClientProperty("geocoordinates");
						if (o instanceof GeoCoordinate) {
							GisNetworkAdapter.this.locateElement(element, GisNetworkAdapter.this.map);
						} else {
							GisNetworkAdapter.this.setCoordinate(GisNetworkAdapter.this.map, element);
						}
					}
				}

				// Removals and clears need no map work, so these two callbacks are empty.
				public void elementRemoved(DataBoxEvent e) {

				}

				public void elementsCleared(DataBoxEvent e) {

				}
			};
		}
	}

	private void initListeners() {
		if (this.network == null) {
			return;
		}
		dataBoxPropertyListener = new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				// A replaced data box takes the adapter's listeners and finder from the old one, and
				// has all of its elements placed against the current map.
				if ("databox".equals(evt.getPropertyName())) {
					((TDataBox) evt.getOldValue()).removeDataBoxListener(dataBoxListener);
					((TDataBox) evt.getOldValue()).removeElementPropertyChangeListener(elementPropertyListener);
					GisNetworkAdapter.this.addDataBoxListeners();
					// The finder is created again on the new box, so that later selection cleanups
					// search the box now in use.
					selectedShapeFinder = network.getDataBox().createClientPropertyFinder("calralia.selectedfeature.shape");
					if (GisNetworkAdapter.this.network.isShowing()) {
						GisNetworkAdapter.this.reLocateElements();
					}
				}
			}
		};

		elementPropertyListener = new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				// Only a change of the "geocoordinates" property moves an element, and only while
				// the network is showing.
				if (GisNetworkAdapter.this.network.isShowing()) {
					String propertyName = CalraLiaUtil.getPropertyName(evt);
					Element element = (Element) evt.getSource();
					if ("geocoordinates".equals(propertyName)) {
						GisNetworkAdapter.this.locateElement(element, GisNetworkAdapter.this.getMap());
					}
				}
			}
		};

		interactionListener = new InteractionListener() {

			public void interactionPerformed(InteractionEvent event) {
				int type = event.getType();
				// For interaction types 3, 5 and 9, every selected element has its geo coordinate
				// recomputed from its current position; the event source must be a
				// DataBoxSelectionModel.
				if (5 == type || 9 == type || 3 == type) {
					DataBoxSelectionModel model = (DataBoxSelectionModel) event.getSource();
					Iterator selectedElements = model.getAllSelectedElement().iterator();
					while (selectedElements.hasNext()) {
						Element element = (Element) selectedElements.next();
						GisNetworkAdapter.this.setCoordinate(GisNetworkAdapter.this.map, element);
					}
				}
			}
		};
	}

	private void createMap() {
		// Each install builds a fresh map, and the wheel listener is bound to that map.
		map = new GisMap();
		mouseWheelListener = new WheelZoomListener(this.map);
	}

	private void createMouseClickListener() {
		this.mouseClickListener = new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// Fires only when enabled, in map mode MAPMODE_DEFAULT and with nothing selected. A
				// point with no geo position (getLL returns null) is ignored.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
						&& GisNetworkAdapter.this.isZoomInByDoubleClick()
						&& GisNetworkAdapter.this.map.getMapMode() == GeographyMap.MAPMODE_DEFAULT
						&& GisNetworkAdapter.this.network.getSelectionModel().getAllSelectedElement().size() == 0) {
					Point clickPoint = e.getPoint();
					// The two returned values are passed to GeoCoordinate in the same order as
					// ll[0] and ll[1].
					double[] ll = GisNetworkAdapter.this.map.getLL(clickPoint.getX(), clickPoint.getY());
					if (ll != null) {

						GisNetworkAdapter.this.map.addBackAndForwardTask();
						// Only a TilePainter map is recentred; the zoom rises by one level, for
						// example 12 becomes 13, centred on the clicked point.
						if (GisNetworkAdapter.this.map instanceof TilePainter) {
							TilePainter tm = (TilePainter) GisNetworkAdapter.this.map;
							tm.setCenterPoint(new GeoCoordinate(ll[0], ll[1]));
							tm.setZoom(tm.getZoom() + 1);
						}

					}
				}
			}
		};
	}

	private void setInstalled(boolean installed) {
		// The network's own wheel zoom, canvas auto-sizing and auto-scroll stay off while
		// installed and come back on after uninstall; the map's wheel listener and viewport drive
		// zoom and the visible area instead.
		this.network.setEnableMouseWheelToZoom(!installed);
		this.network.setEnableAutoAdjustCanvasSize(!installed);
		this.network.setEnableAutoScroll(!installed);
		if (installed) {
			this.network.getCanvasScrollPane().setHorizontalScrollBarPolicy(
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			this.network.getCanvasScrollPane()
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			// createMapListener, addViewportListener and installBackground all use the map, so
			// createMap must already have run. The finder is built last, against the data box that
			// is current at that moment.
			createMapListener();
			addViewportListener();
			addDataBoxListeners();
			installBackground();
			addListeners();
			setGisToolbar();
			this.selectedShapeFinder = network.getDataBox().createClientPropertyFinder(
					"calralia.selectedfeature.shape");
		} else {
			this.network.getCanvasScrollPane().setHorizontalScrollBarPolicy(
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			this.network.getCanvasScrollPane().setVerticalScrollBarPolicy(
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			// Teardown removes the map listener first, so no relocation starts while the other
			// hooks are being removed.
			removeMapListener();
			removeListeners();
			removeDataBoxListeners();
			removeViewportListener();
			restoreDefaultToolbar();
			removeBackground();
		}
	}

	private void restoreDefaultToolbar() {
		network.setToolbarByName("default");
	}

	private void setGisToolbar() {
		network.setToolbarByName("TileGisClientToolbar");
	}

	/**
	 * Undoes installBackground, including the double-click listener it added to the canvas.
	 */
	private void removeBackground() {
		this.network.getCanvas().removeMouseListener(this.mouseClickListener);
		this.network.setCurrentBackground(null);
		this.voronoiDiagram = null;
		// A caller-set Voronoi filter is dropped here, so it must be set again after a reinstall.
		this.setVoronoiElementFilter(null);
	}

	private void installBackground() {
		// Every install builds a new background with a new Voronoi diagram, bound to the current
		// map.
		TileBackground background = new TileBackground(this.network);
		this.voronoiDiagram = new VoronoiDiagram();
		background.setVoronoiDiagram(this.voronoiDiagram);
		this.network.getCanvas().addMouseListener(this.mouseClickListener);
		background.setMap(map);
		this.network.setBackground(background);
	}

	public VoronoiDiagram getVoronoiDiagram() {
		return this.voronoiDiagram;
	}

	/**
	 * The current background must be a TileBackground, as it is while installed.
	 */
	public void enableVoronoiGraphVisible(boolean isVisible) {
		// With no diagram the cache is still cleared and the canvas repainted.
		if (this.voronoiDiagram != null) {
			this.voronoiDiagram.setVisible(isVisible);
			this.refreshVoronoi();
		}
		Background bg = this.network.getCurrentBackground();
		((TileBackground) bg).clearVoronoiGraphCache();
		this.network.getCanvas().repaint();
	}

	public boolean isVoronoiGraphVisible() {
		if (this.voronoiDiagram != null) {
			return this.voronoiDiagram.isVisible();
		}
		return false;
	}

	private void removeViewportListener() {
		if (this.viewportListener != null) {
			this.network.getCanvasScrollPane().removeComponentListener(this.viewportListener);
		}
	}

	private void addViewportListener() {
		// The listener keeps the map that existed when it was added.
		final GeographyMap map = this.getMap();
		if (map != null) {
			this.viewportListener = new ComponentAdapter() {

				public void componentResized(ComponentEvent e) {
					Rectangle viewport = GisNetworkAdapter.this.network.getCanvasScrollPane().getViewport()
							.getVisibleRect();
					GisNetworkAdapter.this.network.putClientProperty("viewport", viewport);
					// A zero-width viewport, as before layout, is still stored as a client
					// property but is not passed to the map.
					if (viewport.getWidth() > 0) {
						map.setViewport(viewport);
						if (GisNetworkAdapter.this.isVoronoiGraphVisible()) {
							GisNetworkAdapter.this.voronoiDiagram.setVisibleBounds(viewport);
						}
					}
				}
			};
			this.network.getCanvasScrollPane().addComponentListener(this.viewportListener);
			// A view that is already sized gives the map its viewport now, not at its next resize.
			this.viewportListener.componentResized(null);
		}
	}

	/**
	 * Link shapes are frozen while every element is placed and unfrozen afterwards. The Voronoi
	 * cache is then cleared so the next paint shows the new positions.
	 */
	public void reLocateElements() {
		List elements = this.network.getDataBox().getAllElements();
		GeographyMap map = this.getMap();
		this.freezeLinks(elements, true);
		this.locateElements(elements, map);
		this.freezeLinks(elements, false);
		Background bg = this.network.getCurrentBackground();
		if (bg instanceof TileBackground) {
			((TileBackground) bg).clearVoronoiGraphCache();
		}
		this.network.getCanvas().repaint();
	}

	/**
	 * The Voronoi diagram is rebuilt once, after all elements have been placed.
	 */
	private void locateElements(List elements, GeographyMap map) {
		Iterator iterator = elements.iterator();
		while (iterator.hasNext()) {
			Element element = (Element) iterator.next();
			boolean doLocate = true;
			if (this.locateWithFilter) {
				doLocate = this.network.isVisible(element);
			}
			if (doLocate) {
				this.locateElement(element, map);
			}
		}
		this.refreshVoronoi();
	}

	private void freezeLinks(List elements, boolean freeze) {
		Iterator iterator = elements.iterator();
		while (iterator.hasNext()) {
			Element element = (Element) iterator.next();
			if (element instanceof Link) {
				Link link = (Link) element;
				link.setShapeFrozen(freeze);
			}
		}
	}

	/**
	 * PolyLines also have each of their nodes placed, through recursion. ShapeNodes have their
	 * region path rebuilt, using the "optimize.gepmetry" setting key exactly as written.
	 */
	private void locateElement(Element element, GeographyMap map) {
		GisToolkits.locateElement(element, map);
		if (element instanceof PolyLine) {
			PolyLine polyLine = (PolyLine) element;
			Object[] nodes = polyLine.getAllNodes().toArray();
			for (int j = 0; j < nodes.length; j++) {
				this.locateElement((Element) nodes[j], map);
			}
		} else if (element instanceof ShapeNode) {
			updateRegion(map, this.network, (ShapeNode) element, GisManager.getBoolean("optimize.gepmetry"));

		}
	}

	/**
	 * Hidden regions are left unchanged. A visible region is cleared, then filled with the point
	 * list at index 0 and the segment list at index 1 of the returned path; a null path leaves it
	 * empty.
	 */
	private void updateRegion(GeographyMap map, TNetwork network, ShapeNode region, boolean optimize) {
		if (network.isVisible(region)) {
			region.clear();
			List vp = GisToolkits.getRegionPath(map, region, optimize);
			if (vp != null) {
				region.setPoints((List) vp.get(0));
				region.setSegments((List) vp.get(1));
			}
		}
	}

	private void addListeners() {
		this.network.addPropertyChangeListener(dataBoxPropertyListener);
		this.network.addInteractionListener(interactionListener);
		this.network.getCanvas().addMouseWheelListener(mouseWheelListener);
		// The GIS default mode is bound to this map; removeListeners restores the network's
		// standard default mode.
		this.network.setInteractionMode(GisInputHandlerFactory.createDefaultMode(this.network, this.map));
	}

	private void removeListeners() {
		this.network.removePropertyChangeListener(dataBoxPropertyListener);
		this.network.removeInteractionListener(interactionListener);
		this.network.getCanvas().removeMouseWheelListener(mouseWheelListener);
		this.network.setInteractionMode(InteractionModeFactory.getDefaultMode(this.network));
	}

	private void removeDataBoxListeners() {
		TDataBox box = this.network.getDataBox();
		box.removeDataBoxListener(dataBoxListener);
		box.removeElementPropertyChangeListener(elementPropertyListener);
	}

	private void addDataBoxListeners() {
		TDataBox box = this.network.getDataBox();
		box.addDataBoxListener(dataBoxListener);
		box.addElementPropertyChangeListener(elementPropertyListener);
	}

	/**
	 * Derives the element's geo coordinate from its current position on the map.
	 */
	private void setCoordinate(GeographyMap map, Element element) {
		GisToolkits.setGeographicalCoordinate(map, element);
	}

	private void createMapListener() {
		mapListener = new MapListener() {

			public void mapChanged(MapEvent evt) {
				int type = evt.getEventType();
				// VIEWPORT, CENTER and ZOOM events relocate at once in map modes MAPMODE_PAN and
				// MAPMODE_DEFAULT. In any other mode they only mark the adapter dirty, and the timer
				// relocates within about 100 ms.
				if (MapEvent.CENTER == type || MapEvent.VIEWPORT == type || MapEvent.ZOOM == type) {
					int mode = GisNetworkAdapter.this.map.getMapMode();
					if (GeographyMap.MAPMODE_PAN == mode || GeographyMap.MAPMODE_DEFAULT == mode) {
						GisNetworkAdapter.this.reLocateElements();
					} else {
						GisNetworkAdapter.this.setDirty(true);
					}
					GisNetworkAdapter.this.network.getCanvas().repaint();
				} else if (MapEvent.SELECTION == type) {
					// A non-empty selection replaces the previous highlight shapes; an empty
					// selection only removes them.
					GeographyFeature[] selectedFeatures = GisNetworkAdapter.this.map.getSelectedFeatures();
					if (selectedFeatures.length > 0) {
						GisNetworkAdapter.this.showSelectedFeatures(selectedFeatures);
					} else {
						GisNetworkAdapter.this.removeSelectedShapes();
					}
				}
			}
		};
		this.getMap().addMapListener(mapListener);
	}

	private void removeSelectedShapes() {
		TDataBox box = this.network.getDataBox();
		// Matches elements whose marker property is Boolean.TRUE, which addFeatureNodes sets.
		List selectedShape = this.selectedShapeFinder.find(Boolean.TRUE);
		if (selectedShape != null) {
			// Iterates over a copy, so removing elements from the box does not change the list
			// being walked. Only ShapeNodes are removed.
			Iterator iterator = new Vector(selectedShape).iterator();
			while (iterator.hasNext()) {
				Element element = (Element) iterator.next();
				if (element instanceof ShapeNode) {
					box.removeElement(element);
				}
			}
		}
	}

	private void showSelectedFeatures(final GeographyFeature[] features) {
		// On the event dispatch thread the shapes are replaced directly. From another thread the
		// method re-enters itself through invokeAndWait, which blocks the caller until the work is
		// done; interruptions and failures are printed and then ignored.
		if (SwingUtilities.isEventDispatchThread()) {
			this.removeSelectedShapes();
			this.addFeatureNodes(features, this.network);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					public void run() {
						GisNetworkAdapter.this.showSelectedFeatures(features);
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	private void addFeatureNodes(GeographyFeature[] features, TNetwork network) {
		if (features != null) {
			for (int i = 0; i < features.length; i++) {
				// Every feature must be a GeographyFeatureImpl. Each shape is marked so the next selection
				// change can remove it.
				GeographyFeatureImpl feature = (GeographyFeatureImpl) features[i];
				ShapeNode node = new ShapeNode();
				node.putClientProperty("calralia.selectedfeature.shape", Boolean.TRUE);
				// The feature's points are stored under "shape_bounds", and the node is drawn
				// filled and outlined in bright green at 0.3 alpha.
				Vector points = feature.getPoints();
				node.putClientProperty("shape_bounds", points);
				node.setShapeNodeType(1);
				node.putCustomDrawFill(true);
				node.putCustomDrawOutline(true);
				node.putCustomDrawGradient(false);
				node.putCustomDrawOutlineStroke("solid.1");
				node.putCustomDrawOutlineColor(Color.GREEN.brighter());
				node.putCustomDrawFillColor(Color.GREEN.brighter());
				node.putRenderAlpha(0.3f);
				network.getDataBox().addElement(node);
			}
		}
	}

	/**
	 * The diagram is cleared on every call, but sites are added back only while it is visible; the
	 * clip shape is taken from the generator again on each refresh.
	 */
	private void refreshVoronoi() {
		if (this.voronoiDiagram != null) {
			this.voronoiDiagram.clear();
		}

		if (this.isVoronoiGraphVisible()) {
			List elements = network.getDataBox().getAllElements();
			if (this.voronoiBoundsGenerator != null) {
				this.voronoiDiagram.setClipShape((Shape) this.voronoiBoundsGenerator.generate(null));
			}
			Iterator iterator = elements.iterator();
			while (iterator.hasNext()) {
				this.addVoronoiSite((Element) iterator.next());
			}
		}
	}

	private void addVoronoiSite(Element element) {
		// An element becomes a site only when a filter is set, the network shows the element, and
		// the filter accepts it.
		if (this.voronoiElementFilter != null && this.network.isVisible(element)) {
			if (this.voronoiElementFilter.isVoronoiElement(element)) {
				this.voronoiDiagram.addSite(element);
			}
		}
	}

	private void removeMapListener() {
		this.getMap().removeMapListener(mapListener);
	}

	/**
	 * The map must exist before setInstalled(true) runs, and the timer starts last, once listeners
	 * and background are in place.
	 */
	public void installAdapter() {
		createMap();
		this.setInstalled(true);
		this.startRelocateTimer();
	}

	public boolean isZoomInByDoubleClick() {
		return zoomInByDoubleClick;
	}

	/**
	 * Read on every double click, so a change applies at once; the flag starts false, so
	 * double-click zoom stays off until it is enabled.
	 */
	public void setZoomInByDoubleClick(boolean zoomInByDoubleClick) {
		this.zoomInByDoubleClick = zoomInByDoubleClick;
	}
}
