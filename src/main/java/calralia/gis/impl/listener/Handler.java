/*
 * Callback that receives a Counter each time HandlerRegistry dispatches one.
 */
package calralia.gis.impl.listener;

public interface Handler {
  public void handle(Counter counter);
}
