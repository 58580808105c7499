/*
 * Contract for a URL-addressed task that loads, holds a result and reports its outcome.
 */
package calralia.gis.impl.loader;

public interface Loadable {
  String getUrl();

  void load();

  void setUserData(Object object);

  Object getUserData();

  void notifyLoaded();

  void notifyFailed();
}
