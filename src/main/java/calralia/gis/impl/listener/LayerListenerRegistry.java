/*
 * Per-instance registry that delivers a MapLayerChangedEvent to each MapLayerListener in the order
 * it was added. Null listeners and listeners already present (by equals) are ignored on add, and
 * snapshot returns an array built under the list lock.
 */
package calralia.gis.impl.listener;

import java.util.ArrayList;
import java.util.List;

import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;

public class LayerListenerRegistry {

  private List listeners = new ArrayList();

  public void addListener(MapLayerListener listener) {
    synchronized (listeners) {
      if (listener != null && !listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  public void removeListener(MapLayerListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public void fireLayerChanged(MapLayerChangedEvent e) {
    // Listeners run while the list lock is held, so an add or remove from another thread waits
    // until delivery ends.
    synchronized (listeners) {
      int size = listeners.size();
      for (int i = 0; i < size; i++) {
        MapLayerListener listener = (MapLayerListener) listeners.get(i);
        listener.layerChanged(e);
      }
    }
  }

  public Object[] snapshot() {
    synchronized (listeners) {
      return listeners.toArray();
    }
  }
}
