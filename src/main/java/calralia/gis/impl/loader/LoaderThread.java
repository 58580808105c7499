/*
 * Worker loop that takes a task from TileManager, runs it and releases it, for as long as stopped
 * stays false. Only AbstractLoadable tasks are run and released. After a CachingTileLoader task it
 * sleeps for vampire.delay divided by a random divisor from 1 to 9.
 */
package calralia.gis.impl.loader;

import java.util.Random;

import calralia.gis.GisManager;
import calralia.gis.impl.loader.image.CachingTileLoader;
import calralia.gis.tile.TileManager;

public class LoaderThread extends Thread {
  private boolean stopped;

  public void run() {
    int k = 0, delay = 0;
    Random rand = new Random(123213214l);
    while (!stopped) {
      Loadable loadable = TileManager.takeTask();
      if (loadable instanceof AbstractLoadable) {// 真正的下载任务
        loadable.load();
        if (loadable instanceof CachingTileLoader) {
          // 随机睡眠
          k = rand.nextInt(10);
          // nextInt(10) yields 0 to 9, and turning 0 into 1 avoids dividing by zero, so 1 is twice
          // as likely as the other divisors; for example a delay setting of 1000 with k = 4 sleeps
          // 250 ms.
          if (k == 0) {
            k++;
          }
          int vampireDelay = GisManager.getInt("vampire.delay");
          delay = Math.abs((int) (vampireDelay / (double) k));
          if (delay > 0) {
            try {
              Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
          }
        }
        TileManager.releaseTask(loadable);
      }
    }

  }
}
