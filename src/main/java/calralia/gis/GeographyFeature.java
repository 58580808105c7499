/*
 * Declares a read-only view of one map feature: named attributes and their count, an identifier,
 * bounding rectangle and point list.
 */
package calralia.gis;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Vector;

public interface GeographyFeature {
	public Object getAttribute(String name);
	public String getID();
	public Rectangle2D getBounds();
	public Iterator getAttributesNames();
	public Vector getPoints();
	public int getAttributesConunt();
}
