/*
 * Exception that carries either a plain message or a wrapped throwable, whose message it copies
 * and which getCause returns.
 */
package calralia.gis.exception;

public class GisException extends Exception
{
  private Throwable cause;

  public GisException(String msg)
  {
    super(msg);
  }

  public GisException(Throwable cause) {
    super(cause.getMessage());
    this.cause = cause;
  }

  public Throwable getCause()
  {
    return this.cause;
  }
}
