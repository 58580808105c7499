package calralia.internal.gis.tile.provider;

import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.layer.TileLayer;
import calralia.tile.provider.AbstractTileProvider;

/**
 * Layer type 13: Bing (Virtual Earth) road tiles by quadkey, base + "/tiles/r" + quadkey +
 * ".png?g=1"; the base defaults to the "Bing.Map" setting.
 */
public class VirtualEarthProvider
		extends AbstractTileProvider
{
	public VirtualEarthProvider(TileLayer layer)
	{
		super(layer, 0, "Bing.Map");
	}

	public String resolveUrl(Tile tile)
	{
		return getBaseUrl() + "/tiles/r" + quadkey(tile) + ".png?g=1";
	}

	/**
	 * One digit per zoom level, from the top: bit 0 from x, bit 1 from y.
	 */
	private static String quadkey(Tile tile)
	{
		StringBuffer key = new StringBuffer();
		for (int i = tile.getZoom(); i > 0; i--) {
			int mask = 1 << (i - 1);
			int digit = ((tile.getX() & mask) != 0 ? 1 : 0) + ((tile.getY() & mask) != 0 ? 2 : 0);
			key.append(digit);
		}
		return key.toString();
	}
}
