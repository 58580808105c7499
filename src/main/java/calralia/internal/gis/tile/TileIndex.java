package calralia.internal.gis.tile;

/**
 * Column and row of a tile at one zoom; a map key, equal when both indexes are equal.
 */
public class TileIndex
{
	private final int x;

	private final int y;

	public TileIndex(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof TileIndex) {
			TileIndex other = (TileIndex) obj;
			return x == other.x && y == other.y;
		}
		return false;
	}

	public int hashCode()
	{
		return 31 * x + y;
	}

	public String toString()
	{
		return x + "," + y;
	}
}
