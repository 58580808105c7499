/*
 * Collects written text in memory; toString returns it only while the inherited mode is 'd',
 * otherwise null.
 */
package calralia.gis.exception;

import java.io.StringWriter;

public class StackTraceWriter extends BaseWriter
{
  public StackTraceWriter()
  {
    super(new StringWriter());
  }

  public String toString() { return mode == 'd' ? writer.toString() : null;  }

}
