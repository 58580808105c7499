package calralia.tile.provider;

import calralia.internal.gis.tile.layer.TileLayer;

/**
 * Layer type 7: Google terrain tiles; the base defaults to the "GoogleMap.Terrain" setting and its
 * version to "googlemap.terrain.version".
 */
public class GoogleTerrainProvider
		extends GoogleRoadProvider
{
	public GoogleTerrainProvider(TileLayer layer)
	{
		super(layer, "GoogleMap.Terrain", "googlemap.terrain.version");
	}
}
