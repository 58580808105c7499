package calralia.tile.provider;

import java.io.File;

import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.layer.TileLayer;

/**
 * Layer type 9: a folder of Mercator tiles stored as z/x/y.ext, as CachingTileLoader writes them.
 * The base is the folder, as a path or a URL (file: or other).
 */
public class TilesPathProvider
		extends AbstractTileProvider
{
	public TilesPathProvider(TileLayer layer)
	{
		super(layer, 0, null);
	}

	public String resolveUrl(Tile tile)
	{
		String base = getBaseUrl();
		if (!base.startsWith("file:") && base.indexOf("://") < 0) {
			base = new File(base).toURI().toString();
		}
		if (!base.endsWith("/")) {
			base += "/";
		}
		return base + tile.getZoom() + "/" + tile.getX() + "/" + tile.getY() + "." + tile.getExtension();
	}
}
