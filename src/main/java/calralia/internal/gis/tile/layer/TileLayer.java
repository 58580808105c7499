/*
 * Draws raster map tiles for a view, using a tile provider chosen from a numeric type code and the
 * name given to the constructor. The constructor creates the provider first, then sets the name
 * and layer bbox, which fill a per-zoom cache of tile index boxes used to reject tiles outside the
 * layer. The center, zoom and view bounds setters ask the provider for a fresh tile map whenever
 * their value changes. paint draws from that map over the stored tile range, while paintTiles and
 * toJson compute the center tile and range from their own inputs. The grid and tip debug settings
 * are static, so all layers share them, and visibility changes are sent to property change
 * listeners.
 */
package calralia.internal.gis.tile.layer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.ImageIcon;

import calralia.GeoCoordinate;
import calralia.gis.GisManager;
import calralia.gis.gadget.GridBbox;
import calralia.gis.tile.TileManager;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.TileAligner;
import calralia.internal.gis.tile.TileIndex;
import calralia.tile.provider.AbstractTileProvider;
import calralia.tile.provider.GoogleProvider;
import calralia.tile.provider.GoogleRoadProvider;
import calralia.tile.provider.GoogleSatelliteProvider;
import calralia.tile.provider.GoogleTerrainProvider;
import calralia.internal.gis.tile.provider.TerraServerProvider;
import calralia.tile.provider.TilesPathProvider;
import calralia.tile.provider.TileSource;
import calralia.internal.gis.tile.provider.VirtualEarthProvider;
import calralia.tile.provider.WmsDebugProvider;
import calralia.tile.provider.WmsProvider;
import calralia.tile.provider.WmsSingleTileProvider;
import calralia.tile.provider.XyzTileProvider;

/**
 * This is a layer used to display raster tiles obtained from a tile provider.
 */
public class TileLayer
		implements TileLayerApi
{
	/**
	 * View center; changing it through setCenter rebuilds tileMap, while setCenterQuietly only
	 * stores it.
	 */
	private GeoCoordinate center;

	private String url;

	private String name;

	private String label;

	private String[] urls;

	/**
	 * Set only through setCenterTile; paintTiles and toJson work with their own local center tile
	 * instead.
	 */
	private Tile centerTile;

	/**
	 * Never null after construction, because initProvider falls back to a WmsProvider and
	 * setProvider ignores sources that are not AbstractTileProvider.
	 */
	AbstractTileProvider provider;

	private int zoom;

	/**
	 * Four inclusive tile indexes read as min x, min y, max x, max y by the drawing loops; null
	 * until setTileRange is called, and drawTiles draws nothing while it is null.
	 */
	private int[] tileRange;

	/**
	 * Same index order as tileRange; when non-null, setTileRange clamps new ranges to it.
	 */
	private int[] limits;

	/**
	 * Maps an Integer zoom to the GridBbox of tile indexes covered by layerBbox at that zoom.
	 */
	private Map bboxByZoom = new HashMap();

	private Map tileMap; // tiles of the current view, by index

	/**
	 * minZoom and maxZoom bound the cached zooms (0 to 20, so 21 entries); getBboxForZoom returns
	 * null outside them.
	 */
	private int minZoom = 0;

	private int maxZoom = 20;

	private GridBbox layerBbox;

	private Rectangle2D viewBounds;

	/**
	 * The four grid and tip fields are static and filled by loadGridSettings; a setting that is
	 * missing or of the wrong type leaves false or null.
	 */
	private static boolean gridVisible;

	private static Color gridColor;

	private static boolean tipVisible;

	private static Color tipColor;

	private boolean visible = true;

	/**
	 * Stored only; setShown also drives visible, which is the value listeners hear about.
	 */
	private boolean shown = true;

	private PropertyChangeSupport changeSupport;

	private GridBbox extent;

	private int type = 0;

	public GeoCoordinate getCenter()
	{
		return center;
	}

	public TileLayer()
	{
		// Type -1 reaches the default branch of initProvider, and the name "EPSG:4326" selects a
		// WmsProvider; no url and no layer bbox are given.
		this(null, -1, "EPSG:4326", null);
	}

	public TileLayer(String baseUrl, int type, String name, GridBbox box)
	{
		changeSupport = new PropertyChangeSupport(this);
		this.type = type;

		// The provider must exist before setName and setLayerBbox, since both call into it.
		initProvider(baseUrl, name, type);
		setName(name);
		setLayerBbox(box);
		initBboxes();
		// Static settings, so each new layer reloads the values shared by every layer.
		loadGridSettings();
	}

	private void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void addPropertyChangeListener(java.beans.PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(java.beans.PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Initialize the tiles provider.
	 */
	private void initProvider(String baseUrl, String name, int type)
	{
		AbstractTileProvider p = null;
		// Codes 5 to 13 pick dedicated providers, codes 30, 33 and 34 pick the single-tile WMS
		// provider, and any other code picks by name.
		switch (type) {
			case 5:
				p = new GoogleProvider(this);
				break;
			case 6:
				p = new GoogleSatelliteProvider(this);
				break;
			case 7:
				p = new GoogleTerrainProvider(this);
				break;
			case 8:
				p = new GoogleRoadProvider(this);
				break;
			case 9:
				p = new TilesPathProvider(this);
				break;
			case 11:
				p = new XyzTileProvider(this);
				break;
			case 12:
				p = new TerraServerProvider(this);
				break;
			case 13:
				p = new VirtualEarthProvider(this);
				break;
			case 30:
			case 33:
			case 34:
				p = new WmsSingleTileProvider(this);
				break;
			default:
				if ("EPSG:4326".equals(name) || "CRS:84".equals(name)) {
					p = new WmsProvider(this);
				} else if ("EPSG:900913".equals(name)) {
					p = new WmsDebugProvider(this);
				}
				break;
		}
		// Reached for unmatched names, e.g. type 1 with name "EPSG:3857", which yields a
		// WmsProvider.
		if (p == null) {
			p = new WmsProvider(this);
		}
		// An explicit baseUrl always wins; only type 13 without one gets a default, chosen from
		// the locale setting compared in lower case, so "CN" also matches.
		if (baseUrl != null) {
			p.setBaseUrl(baseUrl);
		}
		else if (13 == type) {
			if ("cn".equals(GisManager.getString("bingmap.locale").toLowerCase())) {
				p.setBaseUrl("http://r3.tiles.ditu.live.com");
			}
			else {
				p.setBaseUrl("http://ecn.t4.tiles.virtualearth.net");
			}
		}

		setProvider(p);
	}

	/**
	 * Initialize the cache used to store the bboxes computed from zoom extents.
	 */
	private void initBboxes()
	{
		// For each zoom, the provider turns layerBbox into tile indexes in the order min x, min y,
		// max x, max y, and any earlier entry for that zoom is replaced.
		for (int i = minZoom; i <= maxZoom; i++) {
			int[] indexes = provider.tileIndexes(i, layerBbox);
			GridBbox b = new GridBbox(indexes[0], indexes[1], indexes[2], indexes[3]);
			bboxByZoom.put(new Integer(i), b);
		}
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public int getType()
	{
		return type;
	}

	public void paintTiles(Graphics2D g2, Rectangle rectangle, GeoCoordinate center, int zoom)
	{
		// ======================== Get the tile for the center
		Tile centerTile = provider.tileForCoordinate(zoom, center);
		// The center tile needs its geographic bbox before placeTile can position it.
		centerTile.setBbox(provider.getTileBbox(zoom, centerTile.getX(), centerTile.getY()));
		centerTile.setShown(true);

		// ======================= Simulate the final view center with the
		// correct geographical coordinate and zoom
		double w2 = rectangle.getWidth() / 2;
		// Half sizes place the center coordinate at the middle of the rectangle, e.g. 400 and 300
		// for an 800 by 600 rectangle.
		double h2 = rectangle.getHeight() / 2;
		provider.placeTile(centerTile, center, w2, h2);

		// ====================== Compute a range of tile that fills the view
		int[] range = provider.computeTileRange(rectangle.getBounds(), centerTile);

		// ===================== Set the drawing color
		g2.setColor(new Color(160, 80, 80));

		// A single-tile provider supplies one image covering the whole rectangle, so the computed
		// range is not used in this branch.
		if (provider instanceof WmsSingleTileProvider) {
			// ===================== One single tile is used

			// ===================== Compute the tile geographical bounds and
			// pixel position in the view
			TileAligner.align(centerTile, rectangle, center);

			// ===================== Get the tile image from the provider
			ImageIcon icon = provider.fillTileKey(centerTile);
			if (icon != null) {
				// Drawn at the origin because the one tile spans the whole rectangle.
				g2.drawImage(icon.getImage(), 0, 0, null);
				drawTileDebug(g2, centerTile);
			}

		}
		else if (range != null) { // ======== Several tiles
			// iterate available tiles
			for (int y = range[1]; y <= range[3]; y++) {
				// Rows outer, columns inner, and both bounds are inclusive.
				for (int x = range[0]; x <= range[2]; x++) {

					// ===================== Create a temp tile which have the
					// tile coordinate and the geographical bounds and the pixel
					// position
					Tile tile = new Tile(zoom, y, x);
					// Tile takes zoom, y, x, while getTileBbox takes zoom, x, y.
					tile.setBbox(provider.getTileBbox(zoom, x, y));

					// ===================== Check that the tile is within the
					// bounds of the layer
					if (isTileInBounds(tile, zoom)) {

						// ===================== Get the tile image from the
						// provider
						ImageIcon icon = provider.fillTileKey(tile);

						// ===================== Compute the pixel position of
						// the tile
						provider.alignTile(tile, centerTile);
						// Marked shown even when the provider returns no image.
						tile.setShown(true);

						// ===================== Draw the image
						if (icon != null) {
							// Pixel positions are truncated to int for drawing.
							g2.drawImage(icon.getImage(), (int) tile.getPixelX(), (int) tile.getPixelY(), null);
							drawTileDebug(g2, tile);
						}
					}
				}
			}
		}
	}

	@Override
	public void paint(Graphics2D g2)
	{
		drawTiles(g2);
	}

	public void setCenter(GeoCoordinate c)
	{
		// Refreshes only on a real change, including null to non-null and back; the new map also
		// uses the current viewBounds and zoom.
		if (center == null && c != null || center != null && !center.equals(c)) {
			this.center = c;
			tileMap = provider.getTiles(viewBounds, this.center, zoom);
		}
	}

	public void setCenterQuietly(GeoCoordinate c, boolean append)
	{
		// The tile map is left as it was, so later paints still use the tiles of the earlier
		// center until another setter refreshes it.
		this.center = c;
	}

	public void setCenter(double x, double y)
	{
		setCenter(new GeoCoordinate(x, y));
	}

	public void setUrl(String url)
	{
		// Only spaces are encoded; every other character is stored as given.
		this.url = url.replaceAll(" ", "%20");
	}

	public void setProvider(TileSource p)
	{
		// Any other TileSource is ignored, and the current provider stays.
		if (p instanceof AbstractTileProvider) {
			this.provider = (AbstractTileProvider) p;
		}
	}

	public TileSource getProvider()
	{
		return provider;
	}

	public void setZoom(int zoom)
	{
		// Setting the same zoom again does nothing, so the limits and the tile map are not
		// refreshed.
		if (this.zoom != zoom) {
			this.zoom = zoom;

			// Limits are refreshed only here and in setExtent; here before setTileRange clamps the
			// new zoom's tiles against them.
			if (provider != null) {
				this.limits = provider.getTileIndexes();
				tileMap = provider.getTiles(viewBounds, this.center, this.zoom);
			}
		}
	}

	public int getZoom()
	{
		return zoom;
	}

	private void drawTileDebug(Graphics g, Tile tile)
	{
		int px = (int) tile.getPixelX();
		int py = (int) tile.getPixelY();

		// ======================== Draw the tile grid
		if (gridVisible) {
			g.setColor(gridColor);
			// The white rectangle one pixel down and right doubles the outline, so it shows over
			// both dark and light imagery.
			g.drawRect(px, py, TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
			g.setColor(Color.white);
			g.drawRect(px + 1, py + 1, TileManager.TILE_WIDTH, TileManager.TILE_HEIGHT);
		}

		// ======================== Draw the tile coordinate
		if (tipVisible) {
			g.setColor(tipColor);
			// The tip shows x, y and zoom, drawn 10 and 30 pixels inside the tile.
			g.drawString(tile.getX() + "," + tile.getY() + ", " + tile.getZoom(), px + 10, py + 30);
		}
	}

	/**
	 * Draw the tiles.
	 * 
	 * @param g
	 *            The graphics
	 */
	private void drawTiles(Graphics g)
	{

		// Nothing is drawn until a tile range has been set and the provider has returned at least
		// one tile.
		if (tileRange == null) {
			return;
		}

		if (tileMap.size() <= 0) {
			return;
		}

		// -------------------------------------------------------
		// Place all the tiles on the screen
		Graphics2D g2 = (Graphics2D) g;

		for (int y = tileRange[1]; y <= tileRange[3]; y++) {
			for (int x = tileRange[0]; x <= tileRange[2]; x++) {
				Tile tile = getTile(x, y);
				if (isTileInBounds(tile, getZoom())) {
					ImageIcon icon = provider.fillTileKey(tile);

					if (icon != null) {
						// The translation is undone right after drawing, so the next tile and the
						// debug overlay use untranslated coordinates.
						g2.translate(tile.getPixelX(), tile.getPixelY());
						g2.drawImage(icon.getImage(), null, null);
						g2.translate(-tile.getPixelX(), -tile.getPixelY());
						drawTileDebug(g, tile);
					}
				}
			}
		}

	}

	private Tile getTile(int x, int y)
	{
		Tile tile;
		// In single-tile mode every x and y in the range looks up the same tile, the one under the
		// center.
		if (provider instanceof WmsSingleTileProvider) {
			tile = provider.tileForCoordinate(getZoom(), getCenter());
			tile = (Tile) tileMap.get(tile.getIndex());
		}
		else {
			TileIndex index = new TileIndex(x, y);
			tile = (Tile) tileMap.get(index);
		}
		return tile;

	}

	public boolean equals(Object obj)
	{
		if (obj instanceof TileLayer) {
			TileLayer other = (TileLayer) obj;
			// Two layers are equal when their url, name and provider base url all match, each of
			// which may be unset.
			if (Objects.equals(getUrl(), other.getUrl()) && Objects.equals(getName(), other.getName()) && Objects.equals(provider.getBaseUrl(), other.provider.getBaseUrl())) {
				return true;
			}
		}

		return false;
	}

	public int hashCode()
	{
		// Uses the same three values as equals, so equal layers get equal hashes.
		return Objects.hash(getUrl(), getName(), provider.getBaseUrl());
	}

	private boolean isTileInBounds(Tile tile, int zoom)
	{
		if (tile == null) {
			return false;
		}

		// The single tile is always accepted, whatever its index.
		if (provider instanceof WmsSingleTileProvider) {
			return true;
		}

		// The index check is inclusive on all four sides of the cached box for this zoom.
		GridBbox box = getBboxForZoom(zoom);
		return tile.getX() >= box.getMinx() && tile.getY() >= box.getMiny() && tile.getX() <= box.getMaxx() && tile.getY() <= box.getMaxy();
	}

	public void setLayerBbox(GridBbox bbox)
	{
		layerBbox = bbox;
		// A new bbox makes the cached boxes for every zoom out of date, so all of them are
		// rebuilt.
		initBboxes();
	}

	public GridBbox getLayerBbox()
	{
		return layerBbox;
	}

	public GridBbox getBboxForZoom(int zoom)
	{
		// Looked up with an Integer key; an absent zoom gives null.
		Object b = bboxByZoom.get(new Integer(zoom));
		if (b instanceof GridBbox) {
			return (GridBbox) b;
		}
		return null;
	}

	public Rectangle2D getViewBounds()
	{
		return viewBounds;
	}

	public void setViewBounds(Rectangle2D r)
	{
		// Uses the same change test as setCenter before rebuilding the tile map.
		if (viewBounds == null && r != null || viewBounds != null && !viewBounds.equals(r)) {
			viewBounds = r;
			tileMap = provider.getTiles(viewBounds, this.center, this.zoom);
		}
	}

	public String[] getUrls()
	{
		// Built once from the current url; later setUrl calls do not change it until setUrls
		// replaces the array.
		if (urls == null) {
			urls = new String[]
			{ getUrl() };
		}
		return urls;
	}

	public void setUrls(String[] urls)
	{
		this.urls = urls;
	}

	public void setName(String name)
	{
		this.name = name;
		// The provider keeps its own copy of the name.
		provider.setName(name);
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public int[] getTileRange()
	{
		return tileRange;
	}

	/**
	 * Define the range of tiles to fill the screen. The range define the tile indexes for tiles on row and columns.
	 */
	public void setTileRange(int[] range)
	{
		// Clamps in place, changing the caller's array; e.g. range [-2,3,10,9] with limits
		// [0,0,7,7] becomes [0,3,7,7].
		if (limits != null) {
			range[0] = Math.max(range[0], limits[0]);
			range[1] = Math.max(range[1], limits[1]);
			range[2] = Math.min(range[2], limits[2]);
			range[3] = Math.min(range[3], limits[3]);
		}

		this.tileRange = range;
	}

	public Tile getCenterTile()
	{
		return centerTile;
	}

	public void setCenterTile(Tile centerTile)
	{
		this.centerTile = centerTile;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
		// Keeps shown and visible in step, so listeners also see setShown.
		setVisible(shown);
	}

	public void setVisible(boolean visible)
	{
		// Fires only on a real change, sending the old and new values as Boolean objects.
		if (this.visible != visible) {
			boolean oldV = this.visible;
			this.visible = visible;
			firePropertyChange("visible", oldV ? Boolean.TRUE
					: Boolean.FALSE, this.visible ? Boolean.TRUE
							: Boolean.FALSE);
		}
	}

	public boolean isVisible()
	{
		return visible;
	}

	public String getTitle()
	{
		return getUrl();
	}

	public void reloadSettings()
	{
		loadGridSettings();
	}

	/**
	 * Load the settings for the grid.
	 */
	private static void loadGridSettings()
	{
		// Each setting is kept only if it has the expected type; otherwise the previous static
		// value stays.
		Object b = GisManager.getDefaultSetting("tile.grid.color");
		if (b instanceof Color) {
			gridColor = (Color) b;
		}

		b = GisManager.getDefaultSetting("tile.grid.tiletips.visible");
		if (b instanceof Boolean) {
			tipVisible = ((Boolean) b).booleanValue();
		}

		b = GisManager.getDefaultSetting("tile.grid.visible");
		if (b instanceof Boolean) {
			gridVisible = ((Boolean) b).booleanValue();
		}

		b = GisManager.getDefaultSetting("tile.grid.tiletips.color");
		if (b instanceof Color) {
			tipColor = (Color) b;
		}
	}

	@Override
	public void setLayerBounds(double minx, double miny, double maxx, double maxy)
	{
		// The double bounds become a GridBbox, and the per-zoom cache is rebuilt through
		// setLayerBbox.
		setLayerBbox(new GridBbox(minx, miny, maxx, maxy));
	}

	@Override
	public Rectangle2D getLayerBounds()
	{
		// Converts min and max bounds into origin plus width and height.
		return new Rectangle2D.Double(layerBbox.getMinx(), layerBbox.getMiny(), layerBbox.getWidth(), layerBbox.getHeight());
	}

	public String toJson()
	{
		StringBuffer buffer = new StringBuffer();
		// Writes a JSON array with one line per in-bounds tile, {"tile":{"url":..,"location":[x,y]}};
		// center and view bounds must already be set.
		buffer.append("[\n");
		// ======================== Get the tile for the center
		Tile centerTile = provider.tileForCoordinate(zoom, center);
		// Follows the same steps as paintTiles, but sizes the view from viewBounds instead of a
		// passed rectangle.
		centerTile.setBbox(provider.getTileBbox(zoom, centerTile.getX(), centerTile.getY()));

		// ======================= Simulate the final view center with the correct geographical coordinate and zoom
		double w2 = viewBounds.getWidth() / 2;
		double h2 = viewBounds.getHeight() / 2;
		provider.placeTile(centerTile, center, w2, h2);

		// ====================== Compute a range of tile that fills the view
		int[] range = provider.computeTileRange(viewBounds.getBounds(), centerTile);

		if (range != null) {
			for (int y = range[1]; y <= range[3]; y++) {
				for (int x = range[0]; x <= range[2]; x++) {
					Tile tile = new Tile(zoom, y, x);
					tile.setBbox(provider.getTileBbox(zoom, x, y));
					if (isTileInBounds(tile, zoom)) {
						provider.alignTile(tile, centerTile);
						// Entries after the first are separated by a comma.
						if (buffer.length() > 2) {
							buffer.append(",");
						}
						buffer.append("{\"tile\":{");
						buffer.append("\"url\":\"").append(provider.resolveUrl(tile)).append("\",");
						buffer.append("\"location\":[").append(tile.getPixelX()).append(",").append(tile.getPixelY()).append("]");
						buffer.append("}}\n");
					}
				}
			}
		}
		buffer.append("]\n");
		return buffer.toString();
	}

	public void setExtent(GridBbox extent)
	{
		// Uses the same change test as the other setters; the new extent is only stored, and the
		// limits are refreshed from the provider.
		if (this.extent == null && extent != null || this.extent != null && !this.extent.equals(extent)) {
			this.extent = extent;

			if (provider != null) {
				limits = provider.getTileIndexes();
			}
		}
	}

	public GridBbox getExtent()
	{
		return extent;
	}
}
