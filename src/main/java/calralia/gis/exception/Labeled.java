package calralia.gis.exception;

/**
 * Lets an object supply a text label through getLabel.
 */
public abstract interface Labeled
{
  public abstract String getLabel();
}
