/*
 * Counts pending loads for one priority. The count can go below zero, and isIdle is true only when
 * it is exactly zero.
 */
package calralia.gis.impl.loader.image;

public class LoadCounter {
  /**
   * Boolean.TRUE is a single JVM-wide object, so every LoadCounter instance locks and notifies the
   * same monitor.
   */
  private Boolean lock = Boolean.TRUE;
  private int pending = 0;
  
  /**
   * 线程安全的数字自增
   */
  public void increment() {
    synchronized (lock) {
      pending ++;
      lock.notifyAll();
    }
  }
  
  /**
   * 线程安全的数字自减
   */
  public void decrement() {
    synchronized (lock) {
      pending --;
      lock.notifyAll();
    }
  }
  
  /**
   * 判断队列是否空闲，即是否执行完
   */
  public boolean isIdle(){
    boolean isIdle = false;
    synchronized (lock) {
      isIdle = pending == 0;
      lock.notifyAll();
    }
    return isIdle;
  }
  
}
