package calralia.tile.provider;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import calralia.GeoCoordinate;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.TileAligner;
import calralia.internal.gis.tile.layer.TileLayer;

/**
 * Layer types 30, 33 and 34: one EPSG:4326 GetMap for the whole view. The single tile is the
 * center's tile, aligned by TileAligner.align to the view's area and size. The base defaults to
 * the "GeoServer.Tile" setting.
 */
public class WmsSingleTileProvider
		extends WmsProvider
{
	public WmsSingleTileProvider(TileLayer layer)
	{
		super(layer, 1, "GeoServer.Tile");
	}

	public Map getTiles(Rectangle2D viewBounds, GeoCoordinate center, int zoom)
	{
		Map tiles = new HashMap();
		if (viewBounds == null || center == null) {
			return tiles;
		}
		Tile tile = tileForCoordinate(zoom, center);
		TileAligner.align(tile, viewBounds.getBounds(), center);
		layer.setCenterTile(tile);
		layer.setTileRange(computeTileRange(viewBounds.getBounds(), tile));
		tiles.put(tile.getIndex(), tile);
		return keepOnly(tiles);
	}

	/**
	 * The single tile's index alone.
	 */
	public int[] computeTileRange(Rectangle view, Tile centerTile)
	{
		return new int[] { centerTile.getX(), centerTile.getY(), centerTile.getX(), centerTile.getY() };
	}

	/**
	 * Makes the tile the one image of the layer's view, as getTiles does.
	 */
	public void alignTile(Tile tile, Tile centerTile)
	{
		TileAligner.align(tile, layer.getViewBounds().getBounds(), layer.getCenter());
	}
}
