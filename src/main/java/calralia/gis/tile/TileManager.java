/*
 * Coordinates asynchronous tile loading through a static FIFO task queue guarded by one monitor,
 * plus helpers for fetching and decoding tile images. Class initialization starts a configurable
 * number of LoaderThread workers and registers a LoadCounter for each of the two GeoServer types.
 * Producers call submitTask; the consumer side calls takeTask, which moves a task from pending to
 * running, and releaseTask once it finishes, so a task cannot be queued twice while in either
 * list. Ready listeners, the placeholder icon and the service-setting lookup are independent
 * static helpers.
 */
package calralia.gis.tile;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import calralia.GeoCoordinate;
import calralia.gis.GisManager;
import calralia.gis.event.OnReadyEvent;
import calralia.gis.event.OnReadyListener;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.impl.loader.LoaderThread;
import calralia.gis.impl.loader.Loadable;
import calralia.gis.impl.loader.image.LoadCounter;

public class TileManager
{
  /**
   * Ready listeners, guarded by their own monitor rather than by lock.
   */
  private static List listeners = new ArrayList();
  /**
   * Tasks waiting to be taken, in submission order; both task lists are only touched while holding
   * lock.
   */
  private static List pendingTasks = new ArrayList();
  private static List runningTasks = new ArrayList();
  /**
   * Monitor for both task lists; all waits and notifications on the queue go through this object.
   */
  private static String lock = "signal";
  private static ImageIcon notReadyIcon;
  private static final String NOT_READY_TEXT = "Not Ready";
  /**
   * Used when the asynchronize_num setting reads as 0.
   */
  private static int defaultThreadCount = 5;

  private static final Vector workerThreads = new Vector();

  public static final int TILE_WIDTH = 256;
  public static final int TILE_HEIGHT = 256;
  /**
   * Set from the default screen device in the first static block and used by
   * copyToCompatibleImage.
   */
  private static GraphicsConfiguration graphicsConfig = null;
  private static HashMap handlers = new HashMap();

  public static final int TYPE_GEOSERVER = 0;
  public static final int TYPE_GEOSERVER_WMS = 1;

  static
  {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    graphicsConfig = ge.getDefaultScreenDevice().getDefaultConfiguration();
  }
  /**
   * Static blocks run in textual order, so graphicsConfig is ready before any worker starts. A
   * setting of 0 gives 5 threads, 3 gives 3, and a negative value makes the loop run zero times,
   * starting none.
   */
  static
  {
    int threadCount = GisManager.getInt("asynchronize_num");
    threadCount = threadCount == 0 ? defaultThreadCount : threadCount;
    for (int i = 0; i < threadCount; i++)
    {
      LoaderThread thread = new LoaderThread();
      thread.setName("CalraLia ASYNCHRONIZE thread " + i);
      workerThreads.add(thread);
      thread.start();
    }
    setHandler(TYPE_GEOSERVER, new LoadCounter());
    setHandler(TYPE_GEOSERVER_WMS, new LoadCounter());
  }

  /**
   * The icon is built on the first call and then reused. It is a 50x50 transparent image with text
   * drawn at baseline y=15, and the text is "CalraLia" when the setting is missing.
   */
  public static ImageIcon getNotReadyIcon()
  {
    if (notReadyIcon == null)
    {
      BufferedImage bufImage = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
      Graphics g = bufImage.createGraphics();
      g.setColor(Color.BLACK.brighter());
      String text = GisManager.getString("not_ready_info");
      if (text == null)
      {
        text = "CalraLia";
      }
      g.drawString(text, 0, 15);
      g.dispose();
      notReadyIcon = new ImageIcon(bufImage);
    }
    return notReadyIcon;
  }

  /**
   * Keys are boxed Integers, which compare by value; an unregistered type yields null.
   */
  public static LoadCounter getHandler(int type)
  {
    return ((LoadCounter)handlers.get(new Integer(type)));
  }

  public static void setHandler(int type, LoadCounter counter)
  {
    handlers.put(new Integer(type), counter);
  }

  // Waits when nothing is pending and then returns null; callers poll again.
  public static Loadable takeTask()
  {
    Loadable result = null;
    synchronized(lock)
    {
      if (pendingTasks.size() == 0)
      {
        try
        {
          // An interrupt while waiting is printed and the method still returns null; a task
          // submitted during the wait is left for the next call.
          lock.wait();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        // Takes the oldest task and records it as running, so submitTask rejects the same task
        // until releaseTask removes it.
        result = (Loadable)pendingTasks.get(0);
        pendingTasks.remove(0);
        runningTasks.add(result);
        lock.notifyAll();
      }
    }
    return result;
  }

  /**
   * Must follow each finished task taken from takeTask, otherwise that task can never be submitted
   * again; releasing an unknown task only notifies waiters.
   */
  public static void releaseTask(Loadable task)
  {
    synchronized(lock)
    {
      runningTasks.remove(task);
      lock.notifyAll();
    }
  }

  /**
   * Returns 0 when queued and -1 for null or for a task already pending or running, where equality
   * is by equals through List.contains.
   */
  public static int submitTask(Loadable task)
  {
    if (task != null)
    {
      synchronized(lock)
      {
        if ((pendingTasks.contains(task)) || (runningTasks.contains(task)))
        {
          return -1;
        }
        pendingTasks.add(task);
        lock.notifyAll();
        return 0;
      }
    }
    return -1;
  }

  /**
   * Only queued tasks are dropped; tasks already running stay listed until released.
   */
  public static void clearPendingTasks()
  {
    synchronized(lock)
    {
      pendingTasks.clear();
      lock.notifyAll();
    }
  }

  /**
   * Null and already registered listeners are ignored, so each listener is notified once per
   * event.
   */
  public static void addOnReadyListener(OnReadyListener l)
  {
    if (l != null)
    {
      synchronized(listeners)
      {
        if (listeners.contains(l) == false)
        {
          listeners.add(l);
        }
      }
    }
  }

  public static void removeOnReadyListener(OnReadyListener l)
  {
    synchronized(listeners)
    {
      listeners.remove(l);
    }
  }

  /**
   * Listeners run in registration order while the listeners monitor is held, so other threads
   * adding or removing listeners wait until dispatch ends.
   */
  public static void fireOnReady(OnReadyEvent e)
  {
    synchronized(listeners)
    {
      int size = listeners.size();
      for (int i = 0; i < size; i++)
      {
        OnReadyListener l = (OnReadyListener)listeners.get(i);
        l.onReady(e);
      }
    }
  }

  public static boolean isAvailable()
  {
    return true;
  }

  public GeoCoordinate toGeoCoordinate(int zoom, double deltaX, double deltaY)
  {
    return null;
  }

  /**
   * Reads the whole resource into memory before decoding. The result is null when the data has no
   * registered image reader or on any failure; exceptions print the URL only when
   * invalidate.tip.show is set, while errors are swallowed silently.
   */
  public static ImageIcon loadIcon(URL url)
  {
    ImageIcon result = null;
    try
    {
      byte[] buff = readBytes(url);
      ByteArrayInputStream in = new ByteArrayInputStream(buff);
      BufferedImage image = readImage(in);
      if (image != null)
      {
        result = new ImageIcon(image);
      }
    }
    catch (Exception e)
    {
      if (GisManager.getBoolean("invalidate.tip.show"))
      {
        System.out.println("failed to load " + url);
      }
    }
    catch (Throwable e)
    {
      result = null;
    }
    return result;
  }

  private static byte[] readBytes(URL url) throws IOException
  {
    InputStream stream = url.openStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies in 256-byte chunks until the end of the stream, then closes it, even after a failed
    // read.
    byte[] buf = new byte[256];
    int count;
    try
    {
      while ((count = stream.read(buf)) != -1)
      {
        out.write(buf, 0, count);
      }
    }
    finally
    {
      stream.close();
    }
    return out.toByteArray();
  }

  /**
   * ImageIO.read returns null rather than throwing when no installed reader recognizes the data.
   */
  public static BufferedImage readImage(InputStream stream)
    throws IOException
  {
    return ImageIO.read(stream);
  }

  /**
   * Draws the input at the origin onto a new translucent image of the same size in the default
   * screen's format; the input itself is not changed.
   */
  public static BufferedImage copyToCompatibleImage(BufferedImage input)
  {
    BufferedImage goodImage = graphicsConfig.createCompatibleImage(input.getWidth(), input.getHeight(), Transparency.TRANSLUCENT);
    Graphics g = goodImage.getGraphics();
    g.drawImage(input, 0, 0, null);
    g.dispose();
    return goodImage;
  }

  /**
   * Returns null only when the node has no children at all; with children but no TileSet element
   * it returns an empty list.
   */
  private static List parseTileSets(Node node)
  {
    List list = null;
    NodeList nodes = node.getChildNodes();
    int size = nodes.getLength();
    if (size > 0)
    {
      list = new Vector();
    }
    for (int i = 0; i < size; i++)
    {
      Node n = nodes.item(i);
      if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("TileSet")))
      {
        list.add(parseLayerInfo(n));
      }
    }
    return list;
  }

  /**
   * format, layers and srs match in any letter case, BoundingBox only exactly; a repeated element
   * overwrites the earlier value. An empty element has no first child, so getFirstChild returns
   * null and the call throws NullPointerException.
   */
  private static WMSLayerInfo parseLayerInfo(Node node)
  {
    WMSLayerInfo info = null;
    if (node != null)
    {
      info = new WMSLayerInfo();
      NodeList children = node.getChildNodes();
      int size = children.getLength();
      for (int i = 0; i < size; i++)
      {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          String nodeName = child.getNodeName();
          if ("BoundingBox".equals(nodeName))
          {
            child.getAttributes();
          }
          else if ("format".equals(nodeName.toLowerCase()))
          {
            info.setFormat(child.getFirstChild().getNodeValue());
          }
          else if ("layers".equals(nodeName.toLowerCase()))
          {
            info.setLayerName(child.getFirstChild().getNodeValue());
          }
          else if ("srs".equals(nodeName.toLowerCase()))
          {
            info.setSrs(child.getFirstChild().getNodeValue());
          }
        }
      }
    }
    return info;
  }

  /**
   * Types 0 and 1 share the GeoServer.Tile setting and 12 returns a fixed string. Case 13 falls
   * into the empty cases 2 and 10, which keep its value; those two and any unlisted type return
   * null.
   */
  public static String getServiceSetting(int serviceType)
  {
    String result = null;
    switch(serviceType)
    {
    case 0:
      result = (String)GisManager.getDefaultSetting("GeoServer.Tile");
      break;
    case 1:
      result = (String)GisManager.getDefaultSetting("GeoServer.Tile");
      break;
    case 3:
      result = (String)GisManager.getDefaultSetting("MapXtreme");
      break;
    case 5:
      result = (String)GisManager.getDefaultSetting("OpenStreetMap");
      break;
    case 6:
      result = (String)GisManager.getDefaultSetting("GoogleMap");
      break;
    case 7:
      result = (String)GisManager.getDefaultSetting("Google.Statellite");
      break;
    case 8:
      result = (String)GisManager.getDefaultSetting("Google.Label");
      break;
    case 11:
      result = (String)GisManager.getDefaultSetting("GoogleMap.Terrain");
      break;
    case 4:
      result = (String)GisManager.getDefaultSetting("ArcGis");
      break;
    case 9:
      result = (String)GisManager.getDefaultSetting("MapAbc");
      break;
    case 12:
      result = "tianditu";
      break;
    case 13:
      result = (String)GisManager.getDefaultSetting("Bing.Map");
    case 2:
    case 10:
    }
    return result;
  }
}
