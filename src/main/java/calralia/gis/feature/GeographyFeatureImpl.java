/*
 * Holds one map feature: an id, a name-to-value attribute map, a vector of coordinates and an
 * optional bounding box. getBounds prefers the explicit box and otherwise derives one from the
 * points.
 */
package calralia.gis.feature;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;
import calralia.gis.gadget.GridBbox;

/**
 * The Javabean class which implements GeographyFeature. Stores the
 * attributes of geography data. <br>
 * 
 * 
 */
public class GeographyFeatureImpl implements GeographyFeature {
	/**
	 * Set by setId and returned by getID.
	 */
	private String featureId;

	/**
	 * Holds either GeoCoordinate objects or lists of them; when it holds lists, getBounds reads
	 * only the first list.
	 */
	private Vector points;

	/**
	 * Starts empty so the attribute getters work before setAttributes is called.
	 */
	private Map attributes = new HashMap();

	private GridBbox gridBbox;
	private boolean enabled;

	public GeographyFeatureImpl() {
	}

	public void setBbox(double[] box) {
		// Arrays of any length other than 4 are ignored, keeping the previous box.
		if (box.length == 4) {
			setGridBbox(new GridBbox(box[0], box[1], box[2], box[3]));
		}
	}

	private void setGridBbox(GridBbox bbox) {
		if (this.gridBbox != bbox) {
			gridBbox = bbox;
		}
	}

	@Override
	public Rectangle2D getBounds() {
		if (gridBbox != null) {
			return new Rectangle2D.Double(gridBbox.getMinx(), gridBbox.getMiny(), gridBbox.getWidth(), gridBbox.getHeight());
		} else {
			// If we do not have a bbox, calculate it from the set of points

			if (points != null && !points.isEmpty()) {
				// Starting from the opposite extremes lets the first point set every bound,
				// including negative coordinates.
				double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
				Iterator iter = null;
				if (points.get(0) instanceof List) {
					iter = ((List) points.get(0)).iterator();
				} else {
					iter = points.iterator();
				}

				// For example, points at longitude,latitude (10,5), (12,2) and (11,8) give x 10, y
				// 2, width 2, height 6.
				while (iter.hasNext()) {
					GeoCoordinate p = (GeoCoordinate) iter.next();
					double x = p.getLongitude();
					double y = p.getLatitude();
					if (x > maxX) {
						maxX = x;
					}
					if (x < minX) {
						minX = x;
					}
					if (y > maxY) {
						maxY = y;
					}
					if (y < minY) {
						minY = y;
					}
				}
				return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
			} else {
				// Without a box or points, the result is an empty rectangle at the origin.
				return new Rectangle2D.Double();
			}
		}
	}

	public Vector getPoints() {
		return points;
	}

	public void setAttributes(Map map) {
		// Replaces the map reference rather than copying its entries.
		attributes = map;
	}

	public void setPoints(Vector points) {
		this.points = points;
	}

	public void setId(String id) {
		this.featureId = id;

	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Iterator getAttributesNames() {
		return attributes.keySet().iterator();
	}

	public String getID() {
		return featureId;
	}

	public int getAttributesConunt() {
		return attributes.size();
	}
}
