/*
 * Base for download tasks that carry a URL and an attached result object and report their outcome
 * to TileManager as a LOADED or FAILED OnReadyEvent. Subclasses supply load() and finish by
 * calling notifyLoaded or notifyFailed. Equality and hash code are both based on the URL, so two
 * tasks for one URL compare equal.
 */
package calralia.gis.impl.loader;

import calralia.gis.event.OnReadyEvent;
import calralia.gis.tile.TileManager;

public abstract class AbstractLoadable implements Loadable {
  protected String url;

  private Object userData;

  public AbstractLoadable() {
    super();
  }

  public AbstractLoadable(String url) {
    this.url = url;
  }

  public abstract void load();

  public String getUrl() {
    return url;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }

  public Object getUserData() {
    return userData;
  }

  /**
   * 图片加载并提前处理完成后触发
   */
  public void notifyLoaded() {
    // 通知Tile管理器已加载
    TileManager.fireOnReady(new OnReadyEvent(this, OnReadyEvent.LOADED));
  }

  /**
   * 下载失败后触发
   */
  public void notifyFailed() {
    TileManager.fireOnReady(new OnReadyEvent(this, OnReadyEvent.FAILED));
  }

  public boolean equals(Object o) {
    if (o instanceof Loadable) {
      Loadable other = (Loadable) o;
      // Throws NullPointerException when this task's url is null; a null url on the other task
      // just compares unequal.
      return this.getUrl().equals(other.getUrl());
    }
    return super.equals(o);
  }

  /**
   * Follows equals: loadables with equal URLs have equal hash codes.
   */
  public int hashCode() {
    return java.util.Objects.hashCode(getUrl());
  }

}
