package calralia.internal.gis.tile;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import calralia.GeoCoordinate;
import calralia.gis.gadget.GridBbox;
import calralia.gis.impl.paint.GisMap;
import calralia.gis.tile.TileManager;

/**
 * Projection and alignment arithmetic of the tile maps.
 * <p>
 * World pixels: the whole world drawn at a zoom. Projection type 0 is the spherical Mercator of
 * Google, OSM and Bing: the world is 256 * 2^zoom pixels square and y grows southward, like the
 * screen. Any other type is plate carree (WMS in EPSG:4326): the world is 512 * 2^zoom by 256 *
 * 2^zoom pixels (two 256-pixel tiles of 180 degrees at zoom 0) and y grows northward.
 * <p>
 * Viewport points: pixels of the view, y growing downward in both types. The viewport bounds are
 * the world pixels the view shows (see toPixelBounds).
 */
public class TileAligner
{
	private static final double MAX_LATITUDE = 85.0511287798066;

	private TileAligner()
	{
	}

	public static Dimension worldSize(int zoom, int projectionType)
	{
		return new Dimension((int) worldWidth(zoom, projectionType, TileManager.TILE_WIDTH), (int) worldHeight(zoom, TileManager.TILE_HEIGHT));
	}

	private static double worldWidth(int zoom, int projectionType, int tileWidth)
	{
		return tileWidth * Math.pow(2, zoom) * (projectionType == 0 ? 1 : 2);
	}

	private static double worldHeight(int zoom, int tileHeight)
	{
		return tileHeight * Math.pow(2, zoom);
	}

	private static Point2D toWorld(GeoCoordinate c, int zoom, int projectionType, int tileWidth, int tileHeight)
	{
		double h = worldHeight(zoom, tileHeight);
		double x = (c.x + 180) / 360 * worldWidth(zoom, projectionType, tileWidth);
		double y;
		if (projectionType == 0) {
			double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, c.y)));
			y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * h;
		}
		else {
			y = (c.y + 90) / 180 * h;
		}
		return new Point2D.Double(x, y);
	}

	private static GeoCoordinate fromWorld(double x, double y, int zoom, int projectionType, int tileWidth, int tileHeight)
	{
		double h = worldHeight(zoom, tileHeight);
		double lon = x / worldWidth(zoom, projectionType, tileWidth) * 360 - 180;
		double lat;
		if (projectionType == 0) {
			lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / h))));
		}
		else {
			lat = y / h * 180 - 90;
		}
		return new GeoCoordinate(lon, lat);
	}

	/**
	 * World pixel of a geographical position.
	 */
	public static Point2D toPoint(GeoCoordinate coord, int zoom, int projectionType)
	{
		return toWorld(coord, zoom, projectionType, TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
	}

	/**
	 * Geographical position of a world pixel.
	 */
	public static GeoCoordinate pixelToGeo(double x, double y, int zoom, int projectionType)
	{
		return fromWorld(x, y, zoom, projectionType, TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
	}

	/**
	 * Same as pixelToGeo(x, y, zoom, projectionType).
	 */
	public static GeoCoordinate toGeoCoordinate(double x, double y, int zoom, int projectionType)
	{
		return pixelToGeo(x, y, zoom, projectionType);
	}

	/**
	 * The world pixels shown by a viewport whose middle is the given center; null without a
	 * viewport or a center.
	 */
	public static Rectangle2D toPixelBounds(Rectangle viewport, GeoCoordinate center, int zoom, int projectionType)
	{
		if (viewport == null || center == null) {
			return null;
		}
		Point2D c = toPoint(center, zoom, projectionType);
		double w = viewport.getWidth();
		double h = viewport.getHeight();
		return new Rectangle2D.Double(c.getX() - w / 2, c.getY() - h / 2, w, h);
	}

	/**
	 * Viewport point of a geographical position; null without viewport bounds.
	 */
	public static Point2D geoToPixel(GeoCoordinate coord, Rectangle2D viewportBounds, int zoom, int projectionType, int tileWidth, int tileHeight)
	{
		if (coord == null || viewportBounds == null) {
			return null;
		}
		Point2D p = toWorld(coord, zoom, projectionType, tileWidth, tileHeight);
		double y = projectionType == 0 ? p.getY() - viewportBounds.getMinY() : viewportBounds.getMaxY() - p.getY();
		return new Point2D.Double(p.getX() - viewportBounds.getMinX(), y);
	}

	/**
	 * Geographical position of a viewport point; null without viewport bounds.
	 */
	public static GeoCoordinate pixelToGeo(double x, double y, Rectangle2D viewportBounds, int zoom, int projectionType, int tileWidth, int tileHeight)
	{
		if (viewportBounds == null) {
			return null;
		}
		double worldY = projectionType == 0 ? viewportBounds.getMinY() + y : viewportBounds.getMaxY() - y;
		return fromWorld(viewportBounds.getMinX() + x, worldY, zoom, projectionType, tileWidth, tileHeight);
	}

	/**
	 * Same as pixelToGeo(x, y, viewportBounds, zoom, projectionType, 256, 256).
	 */
	public static GeoCoordinate toGeoCoordinate(double x, double y, Rectangle2D viewportBounds, int zoom, int projectionType)
	{
		return pixelToGeo(x, y, viewportBounds, zoom, projectionType, TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
	}

	/**
	 * The new center of the map after its content was dragged from one viewport point to another;
	 * null when the map has no viewport bounds yet.
	 */
	public static GeoCoordinate alignCenter(GisMap map, Point2D press, Point2D release)
	{
		Rectangle2D bounds = map.getViewportBounds();
		if (bounds == null || press == null || release == null) {
			return null;
		}
		double x = bounds.getWidth() / 2 - (release.getX() - press.getX());
		double y = bounds.getHeight() / 2 - (release.getY() - press.getY());
		return pixelToGeo(x, y, bounds, map.getZoom(), map.getProjectionType(), TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
	}

	/**
	 * Makes the tile the single image covering the whole view rect around the center: its bbox is
	 * the view's geographical area in EPSG:4326 (projection type 1, the srs of the single GetMap),
	 * its pixel position 0,0 and its size the view's.
	 */
	public static void align(Tile tile, Rectangle rect, GeoCoordinate center)
	{
		Rectangle2D bounds = toPixelBounds(rect, center, tile.getZoom(), 1);
		GeoCoordinate min = pixelToGeo(bounds.getMinX(), bounds.getMinY(), tile.getZoom(), 1);
		GeoCoordinate max = pixelToGeo(bounds.getMaxX(), bounds.getMaxY(), tile.getZoom(), 1);
		tile.setBbox(new GridBbox(min.x, min.y, max.x, max.y));
		tile.setPixelX(0);
		tile.setPixelY(0);
		tile.setSize(rect.width, rect.height);
	}
}
