/*
 * Tile download task that resolves its URL from a provider and a tile key. It fetches the image
 * through TileManager, caches the result in the provider, and reports LOADED or FAILED. Its
 * priority selects a LoadCounter in TileManager: acquire() increments it and load() decrements it
 * on entry, so isIdle shows whether any task of that priority is still outstanding.
 */
package calralia.gis.impl.loader.image;

import java.awt.Rectangle;
import java.net.URL;

import javax.swing.ImageIcon;

import calralia.internal.gis.tile.Tile;
import calralia.gis.impl.loader.AbstractLoadable;
import calralia.gis.tile.TileManager;
import calralia.tile.provider.AbstractTileProvider;
import calralia.tile.provider.TileSource;

public class TileLoader extends AbstractLoadable {

  TileSource provider;

  private Tile tileKey;

  private int priority;

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  /**
   * Leaves provider and tileKey null, so the coordinate, extension and bounds methods, and the
   * cache calls in load(), throw NullPointerException.
   */
  public TileLoader(String url) {
    this.url = url;
  }

  public TileLoader(TileSource provider, Tile tileKey) {
    this.provider = provider;
    this.tileKey = tileKey;
    // The provider must be an AbstractTileProvider, or this cast throws ClassCastException.
    this.url = ((AbstractTileProvider) provider).resolveUrl(tileKey);
  }

  public void notifyLoaded() {
    super.notifyLoaded();
  }

  public TileSource getProvider() {
    return provider;
  }

  public int[] getTileCoords() {
    return getProvider().tileIndexes(tileKey);
  }

  /**
   * 返回瓦片图片后缀
   */
  public String getExtension() {
    return tileKey.getExtension();
  }

  public Rectangle getBounds() {
    // The rectangle starts 15 pixels left of and above the tile's x and y and spans 286 pixels
    // each way.
    return new Rectangle((int) tileKey.getX() - 15, (int) tileKey.getY() - 15, 286, 286);
  }

  public void acquire() {
    TileManager.getHandler(priority).increment();
  }

  public boolean isIdle() {
    return TileManager.getHandler(priority).isIdle();
  }

  public void load() {
    // The decrement comes first so the pending count falls even when the fetch throws; a null icon
    // is not cached and only FAILED is reported.
    TileManager.getHandler(priority).decrement();

    try {
      ImageIcon icon = TileManager.loadIcon(new URL(url));
      if (icon != null) {
        ((AbstractTileProvider) this.provider).cacheImage(url, icon);
        setUserData(icon);
        notifyLoaded();
      } else {
        // 主动加载失败
        notifyFailed();
      }
    } catch (Exception e) {
      e.printStackTrace();
      ((AbstractTileProvider) this.provider).cacheImage(url, null);
      notifyFailed();
    }
  }

}
