/*
 * Paints a tile map as the background of a network canvas and handles panning it by mouse. grab,
 * drag and panMap set the dragging and panned flags that paint reads. During a drag, paint shifts
 * the drawing by the drag offset and, at detail zoom, draws a snapshot taken at grab time instead
 * of the live layers. A TileManager ready listener clears those flags at detail zoom once tiles
 * have loaded, then repaints the canvas. A Voronoi overlay is rendered into an image and reused
 * until voronoiCached is reset.
 */
package calralia.gis.cache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import calralia.GeoCoordinate;
import calralia.gis.GeographyLayer;
import calralia.gis.GeographyMap;
import calralia.gis.GisBackground;
import calralia.gis.GisManager;
import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;
import calralia.gis.event.OnReadyEvent;
import calralia.gis.event.OnReadyListener;
import calralia.gis.gadget.VoronoiDiagram;
import calralia.internal.gis.tile.TileAligner;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.gis.tile.TileManager;
import calralia.gis.impl.paint.GisMap;
import calralia.network.TNetwork;

/**
 * Implementation of GisBackground that paints the WMS map.
 * <p>
 * 
 * 
 */
public class TileBackground implements GisBackground, MapLayerListener {
	private GisMap wmsMap;
	private TNetwork network;

	private boolean dragging;
	private boolean grabbing;
	private Point grabPoint;
	private Point dragPoint;
	/**
	 * Starts as a 1 by 1 image so paint has something to draw before any detail-zoom grab.
	 */
	private BufferedImage grabImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	private VoronoiDiagram voronoi;
	/**
	 * Reset by setWMSMap, panMap and clearVoronoiGraphCache so the next paint redraws the overlay.
	 */
	private boolean voronoiCached;
	private BufferedImage voronoiImage;
	static BasicStroke centerStroke = new BasicStroke(3f);
	static int crossSize = 15;

	private boolean panned;

	/**
	 * Leaves network and voronoi unset; the other constructor supplies both and registers the
	 * ready listener.
	 */
	public TileBackground() {
	}

	public void setVoronoiDiagram(VoronoiDiagram voronoi) {
		this.voronoi = voronoi;
	}

	public void grab(Point p) {
		grabbing = true;
		grabPoint = p;
		// Only detail zoom takes a snapshot; at other zooms paint keeps drawing live layers while
		// dragging.
		if (isDetailZoom()) {
			grabImage = new BufferedImage(wmsMap.getViewport().width, wmsMap.getViewport().height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = grabImage.createGraphics();
			wmsMap.paintLayers(g2d);
			g2d.dispose();
		}
	}

	public void releaseGrabbing() {
		if (grabbing) {
			grabbing = false;
		}
	}

	public void clearVoronoiGraphCache() {
		voronoiCached = false;
	}

	public TileBackground(TNetwork network) {
		this.network = network;
		registerReadyListener();
		voronoi = new VoronoiDiagram();
	}

	public void setWMSMap(GisMap wmsMap) {
		// Detaches from the previous map so it stops sending layer events here.
		if (this.wmsMap != null) {
			this.wmsMap.removeMapLayerListener(this);
		}
		this.wmsMap = wmsMap;
		this.wmsMap.addMapLayerListeren(this);
		voronoiCached = false;
	}

	public GisMap getWMSMap() {
		return wmsMap;
	}

	private void registerReadyListener() {
		TileManager.addOnReadyListener(new OnReadyListener() {
			public void onReady(OnReadyEvent e) {
				int type = e.getEventType();
				if (type == OnReadyEvent.LOADED) {
					// At detail zoom the drag snapshot stays on screen until tiles load; then
					// dragging and panned are cleared so paint draws live layers again.
					if (isDetailZoom()) {
						dragging = false;
						panned = false;
					}
					if (network != null) {
						network.getCanvas().repaint();
					}
				}
			}
		});
	}

	public Dimension getBackgroundSize() {
		return network.getCanvas().getVisibleRect().getSize();
	}

	public BufferedImage createVoroniBuffer() {
		Dimension d = getBackgroundSize();

		BufferedImage image = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		if (voronoi != null && voronoi.isVisible()) {
			Graphics2D g2d = image.createGraphics();
			voronoi.draw(g2d, true, false);
			g2d.dispose();
			voronoiCached = true;
		}
		return image;
	}

	public void paint(Graphics g, double currentScale, Rectangle bounds) {
		if (wmsMap != null) {
			Graphics2D g2d = (Graphics2D) g;
			double dx = 0;
			double dy = 0;
			if (dragging) {
				// Fills the viewport first so the area uncovered by the shifted drawing shows the
				// grounding colour.
				Color grounding = wmsMap.getGroundingColor();
				if (grounding != null) {
					Color oldColor = g2d.getColor();
					g2d.setColor(grounding);
					g2d.fill(wmsMap.getViewport());
					g2d.setColor(oldColor);
				}
				// For example, a grab at (100,100) and a drag at (130,90) shift the drawing by
				// (30,-10).
				dx = dragPoint.getX() - grabPoint.getX();
				dy = dragPoint.getY() - grabPoint.getY();
				g2d.translate(dx, dy);
			}
			if (isDetailZoom() && dragging) {
				g2d.drawImage(grabImage, 0, 0, null);
				// After a pan the translation is undone, so the overlay and centre cross are drawn
				// unshifted.
				if (panned) {
					g2d.translate(-dx, -dy);
				}
			} else {
				wmsMap.paintLayers(g2d);
			}
			// g is the same object as g2d, so any translation still in effect also shifts the
			// overlay.
			if (voronoi.isVisible()) {
				if (!voronoiCached) {
					voronoiImage = createVoroniBuffer();
				}
				if (voronoiImage != null) {
					g.drawImage(voronoiImage, 0, 0, null);
				}
			}

			drawCenterPoint(g2d);
		}
	}

	private boolean isDetailZoom() {
		GeographyLayer l = wmsMap.getLayer(0);
		if (l != null) {
			// Layer 0 decides the mode: a type of 30 or more counts as detail zoom, and a map
			// without layer 0 never does.
			if (((TileLayerApi) l).getType() >= 30) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private void drawCenterPoint(Graphics2D g) {
		boolean centerPointVisible = GisManager.getBoolean("tile.centerpoint.visible");
		if (centerPointVisible) {
			Color prevColor = g.getColor();
			Stroke prevStroke = g.getStroke();
			g.setColor(Color.RED.brighter());
			// The cross is centred in the scroll pane's visible area, with arms of crossSize
			// pixels each way; colour and stroke are restored afterwards.
			int x = (int) (network.getCanvasScrollPane().getVisibleRect().getWidth() / 2);
			int y = (int) (network.getCanvasScrollPane().getVisibleRect().getHeight() / 2);
			g.setStroke(centerStroke);
			g.drawLine(x - crossSize, y, x + crossSize, y);
			g.drawLine(x, y - crossSize, x, y + crossSize);
			g.drawRect(0, 0, network.getCanvasScrollPane().getViewport().getWidth(), network.getCanvasScrollPane().getViewport().getHeight());
			g.setStroke(prevStroke);
			g.setColor(prevColor);
		}
	}

	public GeographyMap getMap() {
		return wmsMap;
	}

	public void setMap(GeographyMap map) {
		if (map instanceof GisMap) {
			setWMSMap((GisMap) map);
		}
	}

	public void panMap(Point2D startPoint, Point2D endPoint) {
		if (wmsMap != null) {
			// Outside detail zoom the drag ends at once; at detail zoom it ends when the ready
			// listener sees loaded tiles.
			if (!isDetailZoom()) {
				dragging = false;
			}
			panned = true;
			// Drops queued tile loads for the old view before the center moves.
			TileManager.clearPendingTasks();
			voronoiCached = false;
			GeoCoordinate newCenter = TileAligner.alignCenter(wmsMap, startPoint, endPoint);
			network.getCanvas().repaint();
			// A null from alignCenter leaves the map center unchanged.
			if (newCenter != null) {
				wmsMap.setCenterPoint(newCenter);
			}
		}
	}

	public void drag(Point p) {
		dragPoint = p;
		dragging = true;
		network.getCanvas().repaint();
	}

	public void layerChanged(MapLayerChangedEvent e) {
		network.getCanvas().repaint();
	}

	public void goBack() {
		dragging = false;
		network.getCanvas().repaint();
	}
}
