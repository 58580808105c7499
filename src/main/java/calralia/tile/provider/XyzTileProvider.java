package calralia.tile.provider;

import calralia.gis.gadget.GridBbox;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.layer.TileLayer;

/**
 * Layer type 11: Mercator tiles addressed by x, y and z parameters, base + "&x=..&y=..&z=.."; the
 * base defaults to the "GoogleMap.Terrain" setting.
 */
public class XyzTileProvider
		extends AbstractTileProvider
{
	/**
	 * The world that Mercator tiles cover.
	 */
	public static final GridBbox WORLD_BBOX = new GridBbox(-180, -85.0511287798066, 180, 85.0511287798066);

	public XyzTileProvider(TileLayer layer)
	{
		super(layer, 0, "GoogleMap.Terrain");
	}

	public String resolveUrl(Tile tile)
	{
		return getBaseUrl() + xyzParams(tile);
	}
}
