/*
 * Builds Mercator tile URLs as the layer's base URL plus "tile.ashx?t=1" and the tile's x, y and
 * zoom.
 */
package calralia.internal.gis.tile.provider;

import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.layer.TileLayer;
import calralia.tile.provider.AbstractTileProvider;

/**
 * Layer type 12: TerraServer-style Mercator tiles, base + "/tile.ashx?t=1&x=..&y=..&z=..".
 */
public class TerraServerProvider
		extends AbstractTileProvider
{
	public TerraServerProvider(TileLayer layer)
	{
		// Projection type 0 is Mercator; with no setting name, the base URL comes only from
		// setBaseUrl.
		super(layer, 0, null);
	}

	public String resolveUrl(Tile tile)
	{
		String base = getBaseUrl();
		// A slash is inserted only when the base lacks a trailing one, so "h/" and "h" both give
		// "h/tile.ashx?t=1&x=..".
		return base + (base != null && base.endsWith("/") ? "" : "/") + "tile.ashx?t=1" + xyzParams(tile);
	}
}
