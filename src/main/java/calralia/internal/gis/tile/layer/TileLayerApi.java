package calralia.internal.gis.tile.layer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;

import calralia.GeoCoordinate;
import calralia.gis.GeographyLayer;
import calralia.gis.gadget.GridBbox;
import calralia.tile.provider.TileSource;

/**
 * An api for tile based layers.
 */
public interface TileLayerApi
        extends GeographyLayer
{
	/**
	 * Stores the url of the layer; TileLayer replaces every space with %20.
	 */
	public void setUrl(String url);

	public String getUrl();

	public void setName(String name);

	public String getName();

	/**
	 * When no list has been set, TileLayer answers a one-element array holding getUrl().
	 */
	public void setUrls(String[] urls);

	public String[] getUrls();

	/**
	 * Paint the tiles of the current tile range.
	 */
	public void paint(Graphics2D g2);

	/**
	 * Paint the tiles that fill the given rectangle around the center.
	 * 
	 * @param g2
	 *            the graphics
	 * @param center
	 *            the current geocoordinate
	 * @param zoom
	 *            the current zoom level
	 */
	public void paintTiles(Graphics2D g2, Rectangle rectangle, GeoCoordinate center, int zoom);

	/**
	 * Set the geographical coordinates of the view center.
	 */
	public void setCenter(GeoCoordinate c);

	public GeoCoordinate getCenter();

	/**
	 * The provider used to get the tiles.
	 */
	public TileSource getProvider();

	/**
	 * TileLayer ignores a source that is not an AbstractTileProvider and keeps the current
	 * provider.
	 */
	public void setProvider(TileSource provider);

	/**
	 * In TileLayer, only a changed zoom refetches the visible tiles and the tile index limits.
	 */
	public void setZoom(int zoom);

	public int getZoom();

	/**
	 * Define the rectangle of the view, in pixels, that the tiles fill.
	 */
	public void setViewBounds(Rectangle2D rect);

	/**
	 * The rectangle of the view, in pixels, that the tiles fill.
	 */
	public Rectangle2D getViewBounds();

	/**
	 * The bounds of the layer.
	 */
	public void setLayerBbox(GridBbox box);

	/**
	 * The bounds of the layer.
	 */
	public GridBbox getLayerBbox();

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Describe the visible tiles, their urls and locations, as text.
	 */
	public String toJson();

	/**
	 * The provider kind chosen at construction; the no-argument TileLayer uses -1.
	 */
	public int getType();

	public void setExtent(GridBbox box);

	public GridBbox getExtent();

}
