/*
 * Holds a private int count with no accessors or other members.
 */
package calralia.gis.impl.listener;

public class Counter {
  private int count;
}
