package calralia.tile.provider;

import calralia.gis.gadget.GridBbox;
import calralia.gis.ogc.WMSUtils;
import calralia.internal.gis.tile.Tile;
import calralia.internal.gis.tile.layer.TileLayer;

/**
 * WMS GetMap tiles in EPSG:4326 (projection type 1) of the layer's WMS layers; the base is the WMS
 * service URL and defaults to the "GeoServer.cached" setting.
 */
public class WmsProvider
		extends AbstractTileProvider
{
	public WmsProvider(TileLayer layer)
	{
		this(layer, 1, "GeoServer.cached");
	}

	protected WmsProvider(TileLayer layer, int projectionType, String baseUrlSetting)
	{
		super(layer, projectionType, baseUrlSetting);
	}

	public String resolveUrl(Tile tile)
	{
		return getMapUrl("EPSG:4326", bboxOf(tile), tile.getWidth(), tile.getHeight());
	}

	/**
	 * The GetMap request of a box in the given srs.
	 */
	protected String getMapUrl(String srs, GridBbox bbox, int width, int height)
	{
		String base = getBaseUrl();
		String separator = base.endsWith("?") || base.endsWith("&") ? "" : base.indexOf('?') < 0 ? "?" : "&";
		return base + separator + "service=WMS&" + WMSUtils.getURL("GetMap", "1.1.1", srs, layer.getUrls(), null, "png", bbox, width, height);
	}
}
