package calralia.gis.impl.listener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;

public class MapListenerRegistry {
  private List listeners = new ArrayList();

  /**
   * Listeners run in add order under the list lock, over a copy of the list, so one may add or
   * remove listeners from mapChanged(); every listener held when the event began receives it.
   */
  public void fireMapChanged(MapEvent event) {
    synchronized (listeners) {
      for (Iterator iter = new ArrayList(listeners).iterator(); iter.hasNext(); ) {
        MapListener l = (MapListener) iter.next();
        l.mapChanged(event);
      }
    }
  }

  public void addListener(MapListener listener) {
    synchronized (listeners) {
      // Null and already registered listeners are ignored.
      if (listener != null && !listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  public void removeListener(MapListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public Object[] snapshot() {
    synchronized (listeners) {
      return listeners.toArray();
    }
  }

}
