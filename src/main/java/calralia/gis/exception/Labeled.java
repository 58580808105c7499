/*
 * Declares one method through which an implementing object reports its text label.
 */
package calralia.gis.exception;

public interface Labeled
{
  String getLabel();
}
