/*
 * Tile download task fixed at priority 1 that fetches an image but, unlike TileLoader, does not
 * put a successful result into the provider's image cache. It can then write the downloaded image
 * to disk in a z/x/y directory layout. load() reports LOADED with the icon stored as user data, or
 * FAILED. saveTo writes image data only when the user data is an ImageIcon, so it needs a
 * successful load first.
 */
package calralia.gis.impl.loader.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import calralia.internal.gis.tile.Tile;
import calralia.gis.tile.TileManager;
import calralia.tile.provider.AbstractTileProvider;
import calralia.tile.provider.TileSource;
import calralia.internal.gis.util.ImageUtils;

public class CachingTileLoader extends TileLoader {

  public CachingTileLoader(TileSource provider, Tile tileKey) {
    super(provider, tileKey);
    this.setPriority(0x01);
  }

  public void load() {
    // The decrement comes before the fetch so the pending count for this priority drops even when
    // the fetch throws; it balances acquire().
    TileManager.getHandler(getPriority()).decrement();

    try {
      ImageIcon icon = TileManager.loadIcon(new URL(url));
      if (icon != null) {
        setUserData(icon);
        notifyLoaded();
      } else {
        // 主动加载失败
        notifyFailed();
      }
    } catch (Exception e) {
      // Any exception, a malformed URL included, is printed, the provider caches null for this
      // URL, and FAILED is fired.
      e.printStackTrace();
      ((AbstractTileProvider) this.provider).cacheImage(url, null);
      notifyFailed();
    }
  }

  /**
   * 缓存下载的图片
   * 
   * @param tilePath
   * @throws IOException
   */
  public void saveTo(String tilePath) throws IOException {
    // Coordinates are read as [z, x, y]: a base /cache with z 5, x 12, y 7 and extension png gives
    // /cache/5/12/7.png.
    int[] coord = getTileCoords();
    if (coord == null) {
      throw new IOException("Failed to get correct directory");
    }
    StringBuffer buffer = new StringBuffer();
    // 缓存切片路径
    buffer.append(tilePath).append(File.separator);
    buffer.append(coord[0]); // z
    String zoomDir = buffer.toString();
    buffer.append(File.separator).append(coord[1]); // x
    String xDir = buffer.toString();
    buffer.append(File.separator).append(coord[2]).append("."); // y
    buffer.append(getExtension());
    String tileFile = buffer.toString();

    // mkdir creates a single level, so the zoom directory is made before the x directory, and the
    // tilePath base must already exist.
    File f = new File(zoomDir);
    if (!f.exists()) {
      f.mkdir();
    }
    f = new File(xDir);
    if (!f.exists()) {
      f.mkdir();
    }
    f = new File(tileFile);
    if (!f.exists()) {
      f.createNewFile();
    }

    Object userData = this.getUserData();
    if (userData instanceof ImageIcon) {
      // The icon's image is cast to BufferedImage, so an icon holding any other Image type throws
      // ClassCastException; the stream is closed in finally even when writing fails.
      BufferedImage bi = TileManager.copyToCompatibleImage((BufferedImage) ((ImageIcon) userData).getImage());
      FileOutputStream fos = new FileOutputStream(f);
      try {
        ImageIO.write(bi, this.getExtension(), fos);
      } finally {
        fos.close();
      }
      bi = null;
      userData = null;
      System.gc();
    }

  }

}
