/*
 * Caches Swing icons by string key and evicts the ones not marked between two eviction calls.
 * Callers mark keys with markUsed during a round, then evictUnused drops the stale icons and
 * starts a new round. Every public method synchronizes on the instance, so marking and eviction
 * from different threads do not interleave.
 */
package calralia.gis.tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public class IconCache
{
  private HashMap icons = new HashMap();
  private ArrayList previousKeys = new ArrayList();
  private ArrayList currentKeys = new ArrayList();

  public synchronized void putIcon(String key, ImageIcon icon)
  {
    this.icons.put(key, icon);
  }

  public synchronized ImageIcon getIcon(String key)
  {
    return ((ImageIcon)this.icons.get(key));
  }

  public synchronized void removeIcon(String key) {
    this.icons.remove(key);
  }

  /**
   * The index check keeps each key at most once per round, so repeated marks of the same key are
   * harmless.
   */
  public synchronized void markUsed(String key) {
    if (this.currentKeys.indexOf(key) < 0) {
      this.currentKeys.add(key); }
  }

  public synchronized void evictUnused()
  {
    List keys = diffKeys(this.currentKeys, this.previousKeys);
    int size = keys.size();
    for (int i = 0; i < size; i++)
    {
      removeIcon((String)keys.get(i));
    }
    // The keys marked this round become the reference list for the next eviction, and marking
    // restarts from an empty list.
    this.previousKeys = this.currentKeys;
    this.currentKeys = new ArrayList();
  }

  /**
   * Collects keys in previous but not current, plus every cached key absent from previous, even
   * one marked this round. Example: on the first eviction previous is empty, so every cached icon
   * is removed. The two groups cannot overlap, so no key is listed twice.
   */
  private List diffKeys(List current, List previous)
  {
    List result = new ArrayList();
    int size = previous.size();

    for (int i = 0; i < size; i++) {
      Object key = previous.get(i);
      if (current.indexOf(key) < 0)
        result.add(key);
    }
    Iterator iconKeys = this.icons.keySet().iterator();
    while (iconKeys.hasNext()) {
      Object key = iconKeys.next();
      if (previous.contains(key) == false)
        result.add(key);
    }
    return result;
  }
}
