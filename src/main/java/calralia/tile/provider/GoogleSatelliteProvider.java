package calralia.tile.provider;

import calralia.internal.gis.tile.layer.TileLayer;

/**
 * Layer type 6: Google satellite tiles; the base defaults to the "Google.Statellite" setting and
 * its version to "googlemap.statelite.version".
 */
public class GoogleSatelliteProvider
		extends GoogleRoadProvider
{
	public GoogleSatelliteProvider(TileLayer layer)
	{
		super(layer, "Google.Statellite", "googlemap.statelite.version");
	}
}
