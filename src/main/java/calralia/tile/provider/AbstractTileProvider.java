package calralia.tile.provider;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;

import calralia.GeoCoordinate;
import calralia.gis.GisManager;
import calralia.gis.gadget.GridBbox;
import calralia.gis.impl.loader.image.TileLoader;
import calralia.gis.tile.IconCache;
import calralia.gis.tile.TileManager;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.TileAligner;
import calralia.internal.gis.tile.layer.TileLayer;

/**
 * The tile arithmetic of one projection (see TileAligner) for the layer it serves, and the
 * loading of tile images into its cache. Subclasses form the tile URLs.
 * <p>
 * Tiles are 256 x 256 pixels. Type 0 (Mercator) has 2^zoom x 2^zoom tiles, row 0 at the north;
 * type 1 (plate carree) has 2^(zoom+1) x 2^zoom tiles, row 0 at the south.
 */
public abstract class AbstractTileProvider
		implements TileSource
{
	private static final int SIZE = 256;

	protected final TileLayer layer;

	private final int projectionType;

	private final String baseUrlSetting;

	private String baseUrl;

	private String name;

	private IconCache cache = new IconCache();

	/**
	 * @param baseUrlSetting
	 *            the GisManager setting that gives the base URL when none is set, or null
	 */
	protected AbstractTileProvider(TileLayer layer, int projectionType, String baseUrlSetting)
	{
		this.layer = layer;
		this.projectionType = projectionType;
		this.baseUrlSetting = baseUrlSetting;
	}

	/**
	 * The URL of the tile's image.
	 */
	public abstract String resolveUrl(Tile tile);

	public int getProjectionType()
	{
		return projectionType;
	}

	public String getBaseUrl()
	{
		if (baseUrl == null && baseUrlSetting != null) {
			return GisManager.getString(baseUrlSetting);
		}
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	private int columns(int zoom)
	{
		return (projectionType == 0 ? 1 : 2) << zoom;
	}

	private int rows(int zoom)
	{
		return 1 << zoom;
	}

	private static int clamp(int index, int count)
	{
		return Math.max(0, Math.min(count - 1, index));
	}

	public Tile tileForCoordinate(int zoom, GeoCoordinate coord)
	{
		Point2D p = TileAligner.toPoint(coord, zoom, projectionType);
		int x = clamp((int) Math.floor(p.getX() / SIZE), columns(zoom));
		int y = clamp((int) Math.floor(p.getY() / SIZE), rows(zoom));
		return new Tile(zoom, y, x);
	}

	/**
	 * The geographical bounds (minLon, minLat, maxLon, maxLat) of a tile.
	 */
	public GridBbox getTileBbox(int zoom, int x, int y)
	{
		GeoCoordinate a = TileAligner.pixelToGeo(x * SIZE, y * SIZE, zoom, projectionType);
		GeoCoordinate b = TileAligner.pixelToGeo((x + 1) * SIZE, (y + 1) * SIZE, zoom, projectionType);
		return new GridBbox(a.x, Math.min(a.y, b.y), b.x, Math.max(a.y, b.y));
	}

	public int[] tileIndexes(int zoom, GridBbox bbox)
	{
		int columns = columns(zoom);
		int rows = rows(zoom);
		if (bbox == null) {
			return new int[] { 0, 0, columns - 1, rows - 1 };
		}
		Point2D a = TileAligner.toPoint(new GeoCoordinate(bbox.getMinx(), bbox.getMiny()), zoom, projectionType);
		Point2D b = TileAligner.toPoint(new GeoCoordinate(bbox.getMaxx(), bbox.getMaxy()), zoom, projectionType);
		// A box edge on a tile edge does not take in the next tile.
		int minX = clamp((int) Math.floor(Math.min(a.getX(), b.getX()) / SIZE + 1e-9), columns);
		int minY = clamp((int) Math.floor(Math.min(a.getY(), b.getY()) / SIZE + 1e-9), rows);
		int maxX = clamp((int) Math.ceil(Math.max(a.getX(), b.getX()) / SIZE - 1e-9) - 1, columns);
		int maxY = clamp((int) Math.ceil(Math.max(a.getY(), b.getY()) / SIZE - 1e-9) - 1, rows);
		return new int[] { minX, minY, Math.max(minX, maxX), Math.max(minY, maxY) };
	}

	public int[] tileIndexes(Tile tile)
	{
		return new int[] { tile.getZoom(), tile.getX(), tile.getY() };
	}

	/**
	 * The index range of the layer's extent at the layer's zoom; null (no limits) when the layer
	 * has no extent.
	 */
	public int[] getTileIndexes()
	{
		GridBbox extent = layer.getExtent();
		return extent == null ? null : tileIndexes(layer.getZoom(), extent);
	}

	/**
	 * Places the tile in the view so that the center falls at (w2, h2).
	 */
	public void placeTile(Tile tile, GeoCoordinate center, double w2, double h2)
	{
		Point2D c = TileAligner.toPoint(center, tile.getZoom(), projectionType);
		tile.setPixelX(tile.getX() * SIZE - c.getX() + w2);
		if (projectionType == 0) {
			tile.setPixelY(tile.getY() * SIZE - c.getY() + h2);
		}
		else {
			tile.setPixelY(c.getY() + h2 - (tile.getY() + 1) * SIZE);
		}
	}

	/**
	 * The range {minX, minY, maxX, maxY} of the tiles that fill the view around the placed center
	 * tile, within the world.
	 */
	public int[] computeTileRange(Rectangle view, Tile centerTile)
	{
		double px = centerTile.getPixelX();
		double py = centerTile.getPixelY();
		int left = (int) Math.ceil(px / SIZE);
		int right = (int) Math.ceil((view.getWidth() - px - SIZE) / SIZE);
		int above = (int) Math.ceil(py / SIZE);
		int below = (int) Math.ceil((view.getHeight() - py - SIZE) / SIZE);
		int zoom = centerTile.getZoom();
		int x = centerTile.getX();
		int y = centerTile.getY();
		int minY = projectionType == 0 ? y - above : y - below;
		int maxY = projectionType == 0 ? y + below : y + above;
		return new int[] { clamp(x - left, columns(zoom)), clamp(minY, rows(zoom)), clamp(x + right, columns(zoom)), clamp(maxY, rows(zoom)) };
	}

	/**
	 * Places the tile beside the already placed center tile.
	 */
	public void alignTile(Tile tile, Tile centerTile)
	{
		tile.setPixelX(centerTile.getPixelX() + (tile.getX() - centerTile.getX()) * SIZE);
		int dy = (tile.getY() - centerTile.getY()) * SIZE;
		tile.setPixelY(projectionType == 0 ? centerTile.getPixelY() + dy : centerTile.getPixelY() - dy);
	}

	/**
	 * The tiles that fill the view around the center, by TileIndex, placed in the view; the layer
	 * gets the center tile and the tile range. Empty without a view or a center.
	 */
	public Map getTiles(Rectangle2D viewBounds, GeoCoordinate center, int zoom)
	{
		Map tiles = new HashMap();
		if (viewBounds == null || center == null) {
			return tiles;
		}
		Tile centerTile = tileForCoordinate(zoom, center);
		centerTile.setBbox(getTileBbox(zoom, centerTile.getX(), centerTile.getY()));
		placeTile(centerTile, center, viewBounds.getWidth() / 2, viewBounds.getHeight() / 2);
		int[] range = computeTileRange(viewBounds.getBounds(), centerTile);
		layer.setCenterTile(centerTile);
		layer.setTileRange(range);
		for (int y = range[1]; y <= range[3]; y++) {
			for (int x = range[0]; x <= range[2]; x++) {
				Tile tile = new Tile(zoom, y, x);
				tile.setBbox(getTileBbox(zoom, x, y));
				alignTile(tile, centerTile);
				tiles.put(tile.getIndex(), tile);
			}
		}
		return keepOnly(tiles);
	}

	/**
	 * One round of the cache's eviction: the images of these tiles are kept, those of tiles no
	 * longer in view are dropped.
	 */
	protected Map keepOnly(Map tiles)
	{
		for (Iterator it = tiles.values().iterator(); it.hasNext();) {
			cache.markUsed(resolveUrl((Tile) it.next()));
		}
		cache.evictUnused();
		return tiles;
	}

	/**
	 * The tile's image if it is loaded; otherwise queues its loading and answers null. The loaded
	 * image is cached and the ready event asks for a repaint.
	 */
	public ImageIcon fillTileKey(Tile tile)
	{
		String url = resolveUrl(tile);
		ImageIcon icon = cache.getIcon(url);
		if (icon == null) {
			TileLoader loader = new TileLoader(this, tile);
			if (TileManager.submitTask(loader) == 0) {
				loader.acquire();
			}
		}
		return icon;
	}

	/**
	 * Keeps a loaded image; null (a failed load) forgets the URL.
	 */
	public void cacheImage(String url, ImageIcon icon)
	{
		if (icon == null) {
			cache.removeIcon(url);
		}
		else {
			cache.putIcon(url, icon);
		}
	}

	/**
	 * The tile's bounds, from its index when it has none.
	 */
	protected GridBbox bboxOf(Tile tile)
	{
		GridBbox bbox = tile.getBbox();
		return bbox != null ? bbox : getTileBbox(tile.getZoom(), tile.getX(), tile.getY());
	}

	/**
	 * "&x=..&y=..&z=.." for the tile.
	 */
	protected static String xyzParams(Tile tile)
	{
		return "&x=" + tile.getX() + "&y=" + tile.getY() + "&z=" + tile.getZoom();
	}
}
