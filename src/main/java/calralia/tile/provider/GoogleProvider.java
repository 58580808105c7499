package calralia.tile.provider;

import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.layer.TileLayer;

/**
 * Layer type 5: OpenStreetMap tiles (Mercator), base + z/x/y.png; the base defaults to the
 * "OpenStreetMap" setting.
 */
public class GoogleProvider
		extends AbstractTileProvider
{
	public GoogleProvider(TileLayer layer)
	{
		super(layer, 0, "OpenStreetMap");
	}

	public String resolveUrl(Tile tile)
	{
		String base = getBaseUrl();
		if (base != null && !base.endsWith("/")) {
			base += "/";
		}
		return base + tile.getZoom() + "/" + tile.getX() + "/" + tile.getY() + ".png";
	}
}
