package calralia.tile.provider;

import calralia.gis.gadget.GridBbox;
import calralia.internal.gis.tile.Tile;

/**
 * A source of map tiles and their index arithmetic.
 */
public interface TileSource
{
	/**
	 * The indexes of the tiles covering a geographical box at a zoom, {minX, minY, maxX, maxY},
	 * both ends inclusive; a null box means the whole world.
	 */
	public int[] tileIndexes(int zoom, GridBbox bbox);

	/**
	 * The tile's {zoom, x, y}.
	 */
	public int[] tileIndexes(Tile tile);

	/**
	 * 0 for spherical Mercator tiles, 1 for plate carree (EPSG:4326) tiles; see TileAligner.
	 */
	public int getProjectionType();
}
