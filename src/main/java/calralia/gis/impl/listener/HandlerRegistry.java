/*
 * Keeps one process-wide list of Handler callbacks and hands a Counter to each of them in the
 * order they were added. Null handlers and handlers already present (by equals) are skipped on
 * add. Every method locks the same list, so dispatch keeps the lock while the handlers run.
 */
package calralia.gis.impl.listener;

import java.util.ArrayList;
import java.util.List;

public class HandlerRegistry {
  private static List handlers = new ArrayList();

  public static void addHandler(Handler handler) {
    synchronized (handlers) {
      if (handler != null && !handlers.contains(handler)) {
        handlers.add(handler);
      }
    }
  }

  public static void removeHandler(Handler handler) {
    synchronized (handlers) {
      handlers.remove(handler);
    }
  }

  public static void dispatch(Counter counter) {
    synchronized (handlers) {
      int size = handlers.size();
      for (int i = 0; i < size; i++) {
        Handler handler = (Handler) handlers.get(i);
        handler.handle(counter);
      }
    }
  }

  public static Object[] snapshot() {
    synchronized (handlers) {
      return handlers.toArray();
    }
  }
}
