package calralia.internal.gis.tile;

import calralia.gis.gadget.GridBbox;
import calralia.gis.tile.TileManager;

/**
 * One map tile: its zoom, column (x) and row (y), its geographical bounds and the pixel position
 * of its top-left corner in the view. A tile is 256 x 256 pixels unless it is the single tile that
 * covers a whole view (see TileAligner.align).
 */
public class Tile
{
	private final int zoom;

	private final int x;

	private final int y;

	private GridBbox bbox;

	private double pixelX;

	private double pixelY;

	private int width = TileManager.TILE_WIDTH;

	private int height = TileManager.TILE_HEIGHT;

	private boolean shown;

	public Tile(int zoom, int y, int x)
	{
		this.zoom = zoom;
		this.y = y;
		this.x = x;
	}

	public int getZoom()
	{
		return zoom;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public TileIndex getIndex()
	{
		return new TileIndex(x, y);
	}

	public GridBbox getBbox()
	{
		return bbox;
	}

	public void setBbox(GridBbox bbox)
	{
		this.bbox = bbox;
	}

	public double getPixelX()
	{
		return pixelX;
	}

	public void setPixelX(double pixelX)
	{
		this.pixelX = pixelX;
	}

	public double getPixelY()
	{
		return pixelY;
	}

	public void setPixelY(double pixelY)
	{
		this.pixelY = pixelY;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public boolean isShown()
	{
		return shown;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
	}

	/**
	 * The image format of the tile: the file extension of a cached tile (z/x/y.png) and the
	 * ImageIO format it is written in.
	 */
	public String getExtension()
	{
		return "png";
	}

	public String toString()
	{
		return zoom + "/" + x + "/" + y;
	}
}
