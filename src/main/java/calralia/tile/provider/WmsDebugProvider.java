/*
 * Converts each tile's geographic box to spherical Mercator metres and passes it to the inherited
 * GetMap builder under EPSG:900913, telling the superclass projection type 0 and the
 * "GeoServer.cached" base setting.
 */
package calralia.tile.provider;

import calralia.gis.gadget.GridBbox;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.layer.TileLayer;

/**
 * WMS GetMap tiles in EPSG:900913: Mercator tiles (projection type 0) whose box is sent in
 * spherical Mercator metres.
 */
public class WmsDebugProvider
		extends WmsProvider
{
	private static final double RADIUS = 6378137;

	public WmsDebugProvider(TileLayer layer)
	{
		super(layer, 0, "GeoServer.cached");
	}

	public String resolveUrl(Tile tile)
	{
		GridBbox b = bboxOf(tile);
		GridBbox metres = new GridBbox(x(b.getMinx()), y(b.getMiny()), x(b.getMaxx()), y(b.getMaxy()));
		return getMapUrl("EPSG:900913", metres, tile.getWidth(), tile.getHeight());
	}

	private static double x(double longitude)
	{
		// Longitude 180 gives π × 6378137 ≈ 20037508 metres, the east edge of the Mercator plane.
		return Math.toRadians(longitude) * RADIUS;
	}

	private static double y(double latitude)
	{
		// Latitude 0 gives ln(tan(π/4)) = 0, so the equator maps to y = 0.
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) * RADIUS;
	}
}
