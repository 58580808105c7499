/*
 * Declares a map layer with a title, a visibility flag that can be read and set, and rectangular
 * bounds set from four doubles.
 */
package calralia.gis;

import java.awt.geom.Rectangle2D;

public interface GeographyLayer {
	public static final String IMAGELAYER_NAME="IMAGE LAYER";
	public String getTitle();
	public boolean isVisible();
	public void setVisible(boolean visible);
	public Rectangle2D getLayerBounds();
	public void setLayerBounds(double minx,double miny,double maxx,double maxy);
}
