package calralia.tile.provider;

import calralia.gis.GisManager;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.layer.TileLayer;

/**
 * Layer type 8: Google map tiles (Mercator), base + "&hl=" + googlemap.locale + "&x=..&y=..&z=..";
 * the base defaults to the "GoogleMap" setting. A base that ends where its version goes (such as
 * ".../mt/v=" or ".../lyrs=m@") takes the version setting.
 */
public class GoogleRoadProvider
		extends AbstractTileProvider
{
	private final String versionSetting;

	public GoogleRoadProvider(TileLayer layer)
	{
		this(layer, "GoogleMap", "googlemap.version");
	}

	protected GoogleRoadProvider(TileLayer layer, String baseUrlSetting, String versionSetting)
	{
		super(layer, 0, baseUrlSetting);
		this.versionSetting = versionSetting;
	}

	public String resolveUrl(Tile tile)
	{
		String base = getBaseUrl();
		if (base != null && (base.endsWith("=") || base.endsWith("@"))) {
			base += GisManager.getString(versionSetting);
		}
		return base + "&hl=" + GisManager.getString("googlemap.locale") + xyzParams(tile);
	}
}
