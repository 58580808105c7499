/*
 * Turns map features into XML text by building strings. The three feature methods open a feature
 * tag, optionally add a named-attribute block from wrapAttributes, then add geometry. wrapShape
 * walks a java.awt.Shape's path iterator and writes short point tags. wrapFeatureGeoShape instead
 * writes latitude,longitude pairs grouped into line tags from the feature's own point lists.
 * readSegment and getFormatNumber use shared static objects, a scratch array and a DecimalFormat,
 * and both are synchronized.
 */
package calralia.gis.utils;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;
import calralia.gis.GeographyMap;

public class CalraLiaGisXML {

	public static final String TAG_LAYER = "layer";

	public static final String TAG_LAYERNAME = "layername";

	public static final String TAG_FEATURE = "feature";

	public static final String TAG_NONEGEOMETRY_ATTRIBUTES = "attribute";

	public static final String TAG_FEATURESHAPE = "shape";

	/**
	 * Single-letter tag and attribute names keep the output short: a move point renders as <p
	 * s="m" x=".." y=".."/>, and other points leave out s.
	 */
	private static final String pointTag = "p";

	private static final String typeAttribute = "s";

	private static final String moveMarker = "m";

	private static final String xAttribute = "x";

	private static final String yAttribute = "y";

	private static final String attributeTag = "a";

	private static final String nameAttribute = "n";

	private static final String valueAttribute = "v";

	/**
	 * Shared scratch array reused by every readSegment call; readSegment is synchronized, so
	 * threads writing shapes at once do not mix coordinates.
	 */
	private static double[] segmentBuffer = new double[6];

	/**
	 * Two fixed decimals and no forced integer digit: 3.14159 gives "3.14" and 0.5 gives ".50";
	 * DecimalFormat rounds half-even by default.
	 */
	private static final DecimalFormat numberFormat = new DecimalFormat("####.00");

	private static final double threshold = 3.0;

	/**
	 * Writes geometry only, taken from the screen shape GisToolkits builds for the feature on this
	 * map; there is no attribute block.
	 */
	public static String wrapFeature(GeographyMap map, GeographyFeature feature) {
		StringBuffer sb = new StringBuffer();
		sb.append(XMLUtils.wrapTagHead(TAG_FEATURE));
		sb.append(wrapShape(GisToolkits.getGeographyFeatureShape(map, feature)));
		sb.append(XMLUtils.wrapTagTail(TAG_FEATURE));
		return sb.toString();
	}

	/**
	 * Same as wrapFeature, with the attribute block placed before the shape.
	 */
	public static String wrapFeatureToTShape(GeographyMap map, GeographyFeature feature, String[] attributeNames) {
		StringBuffer sb = new StringBuffer();
		sb.append(XMLUtils.wrapTagHead(TAG_FEATURE));
		sb.append(wrapAttributes(feature, attributeNames));
		sb.append(wrapShape(GisToolkits.getGeographyFeatureShape(map, feature)));
		sb.append(XMLUtils.wrapTagTail(TAG_FEATURE));
		return sb.toString();
	}

	/**
	 * Writes geographic coordinates through wrapFeatureGeoShape instead of the path of a screen
	 * shape.
	 */
	public static String wrapFeatureToTGeoShape(GeographyMap map, GeographyFeature feature, String[] attributeNames) {
		StringBuffer sb = new StringBuffer();
		sb.append(XMLUtils.wrapTagHead(TAG_FEATURE));
		sb.append(wrapAttributes(feature, attributeNames));
		sb.append(CalraLiaGisXML.wrapFeatureGeoShape(map, feature));
		sb.append(XMLUtils.wrapTagTail(TAG_FEATURE));
		return sb.toString();
	}

	/**
	 * Only a two-element point list whose first item is a List is written, read as coordinates
	 * plus a parallel list of Integer PathIterator segment types. Each SEG_MOVETO opens a new <l>
	 * holding space-separated latitude,longitude pairs. A list starting with a GeoCoordinate, or a
	 * List-based one of another size, yields an empty <shape> element.
	 */
	public static String wrapFeatureGeoShape(GeographyMap map, GeographyFeature feature) {
		StringBuffer sb = new StringBuffer();
		List shape = feature.getPoints();
		Object s = shape.get(0);
		// lastWritten holds the screen position of the last pair written, so thinning compares
		// screen positions, not degrees.
		Point2D p, lastWritten = new Point2D.Double();
		sb.append("<shape>\n");
		if (s instanceof GeoCoordinate) {
			switch (shape.size()) {
				case 0:
					break;
			}
		} else if (s instanceof List) {
			if (shape.size() == 2) {
				sb.append("<lines>\n");
				// first list holds the coordinates, second the segment type of each coordinate
				List ps = (List) shape.get(0);
				List segments = (List) shape.get(1);
				GeoCoordinate geo;
				int count = segments.size();
				int index;
				for (int i = 0; i < count; i++) {
					if (((Integer) segments.get(i)).intValue() == PathIterator.SEG_MOVETO) {
						// Before a new line opens, the trailing space after the previous line's
						// last pair is cut and that line is closed.
						if (i > 0) {
							index = sb.lastIndexOf(" ");
							sb.replace(index, index + 1, "");
							sb.append("</l>\n");
						}
						sb.append("<l>\n");
					}
					geo = (GeoCoordinate) ps.get(i);
					p = GisToolkits.convertLatLongToScreen(map, geo);
					// A line's first point is always written; each other point is tested against the
					// last point written.
					if (((Integer) segments.get(i)).intValue() == PathIterator.SEG_MOVETO || GisToolkits.isBeyondTolerance(p, lastWritten, GisToolkits.getOptimizeDistance(map))) {
						sb.append(geo.getLatitude()).append(",").append(geo.getLongitude()).append(" ");
						lastWritten = p;
					}
				}
				// Each line written holds at least its first point, so the last space found is its
				// own; a feature with no point at all has none, giving index -1 and an exception.
				index = sb.lastIndexOf(" ");
				sb.replace(index, index + 1, "");
				sb.append("\n</l>\n");
				sb.append("</lines>\n");
			}
		}
		sb.append("</shape>\n");
		return sb.toString();
	}

	/**
	 * Emits one <a n=".." v=".."/> per requested name, in array order, with the value turned into
	 * text by string concatenation.
	 */
	private static String wrapAttributes(GeographyFeature feature, String[] attributeNames) {
		StringBuffer sb = new StringBuffer();
		sb.append(XMLUtils.wrapTagHead(TAG_NONEGEOMETRY_ATTRIBUTES));
		for (int i = 0; i < attributeNames.length; i++) {
			StringBuffer attributes = new StringBuffer();
			attributes.append(XMLUtils.wrapValue(nameAttribute, attributeNames[i]));
			attributes.append(XMLUtils.wrapValue(valueAttribute, feature.getAttribute(attributeNames[i])));
			sb.append(XMLUtils.wrapTagWithAttributes(attributeTag, attributes.toString()));
		}
		sb.append(XMLUtils.wrapTagTail(TAG_NONEGEOMETRY_ATTRIBUTES));
		return sb.toString();
	}

	/**
	 * Each sub-path writes its move point with s="m" at once, then collects its points. The
	 * collection is flushed when the next move arrives or the path ends, and appendPoints skips
	 * index 0 because that move point is already written. Example: M(10,20) L(30,20) Z gives <p
	 * s="m" x="10.00" y="20.00"/> then <p x="30.00" y="20.00"/>.
	 */
	public static String wrapShape(Shape s) {
		StringBuffer sb = new StringBuffer();
		sb.append(XMLUtils.wrapTagHead(TAG_FEATURESHAPE));
		PathIterator pi = s.getPathIterator(null);
		Vector collection = new Vector();

		while (!pi.isDone()) {
			// A new coordinate is made on every pass because the collection keeps references to
			// them.
			GeoCoordinate coordinate = new GeoCoordinate();
			if (readSegment(coordinate, pi)) {
				if (collection.size() > 0) {
					appendPoints(collection, sb, true);
					StringBuffer builder = new StringBuffer();
					builder.append(XMLUtils.wrapValue(typeAttribute, moveMarker));
					builder.append(XMLUtils.wrapValue(xAttribute, getFormatNumber(coordinate.x)));
					builder.append(XMLUtils.wrapValue(yAttribute, getFormatNumber(coordinate.y)));
					sb.append(XMLUtils.wrapTagWithAttributes(pointTag, builder.toString()));
					// The new move point is added below as element 0 of the cleared collection.
					collection.clear();
				} else {
					StringBuffer builder = new StringBuffer();
					builder.append(XMLUtils.wrapValue(typeAttribute, moveMarker));
					builder.append(XMLUtils.wrapValue(xAttribute, getFormatNumber(coordinate.x)));
					builder.append(XMLUtils.wrapValue(yAttribute, getFormatNumber(coordinate.y)));
					sb.append(XMLUtils.wrapTagWithAttributes(pointTag, builder.toString()));
				}
			}
			// Close segments carry no coordinate and are not collected.
			if (pi.currentSegment(new double[6]) != PathIterator.SEG_CLOSE) {
				collection.add(coordinate);
			}
			pi.next();
		}
		// Flushes the final sub-path, which no later move would trigger.
		if (collection.size() > 0) {
			appendPoints(collection, sb, true);
			collection.clear();
		}
		sb.append(XMLUtils.wrapTagTail(TAG_FEATURESHAPE));
		return sb.toString();
	}

	// returns true when the current segment starts a new sub-path
	private static synchronized boolean readSegment(GeoCoordinate coordinate, PathIterator pathIterator) {
		boolean result = false;
		// Quadratic and cubic segments match no case and leave the coordinate as its constructor
		// made it.
		int type = pathIterator.currentSegment(segmentBuffer);
		switch (type) {
			case PathIterator.SEG_CLOSE:
				break;
			case PathIterator.SEG_LINETO:
				coordinate.x = segmentBuffer[0];
				coordinate.y = segmentBuffer[1];
				break;
			case PathIterator.SEG_MOVETO:
				coordinate.x = segmentBuffer[0];
				coordinate.y = segmentBuffer[1];
				result = true;
				break;
		}
		return result;
	}

	/**
	 * DecimalFormat is not thread-safe, so the shared instance is used only under the class lock.
	 */
	public static synchronized String getFormatNumber(double value) {
		return numberFormat.format(value);
	}

	// the first collected point is the move point, already written by the caller
	private static void appendPoints(Vector collection, StringBuffer sb, boolean all) {
		// With all false the last collected point is left out; every caller passes true.
		int length = 0;
		if (all) {
			length = collection.size();
		} else {
			length = collection.size() - 1;
		}
		// Index 0 is skipped below, so a collection holding just a move point writes nothing.
		GeoCoordinate[] points = new GeoCoordinate[length];
		for (int i = 0; i < points.length; i++) {
			points[i] = (GeoCoordinate) collection.get(i);
		}
		StringBuffer builder = new StringBuffer();
		for (int i = 1; i < points.length; i++) {
			builder = new StringBuffer();
			builder.append(XMLUtils.wrapValue(xAttribute, getFormatNumber(points[i].x)));
			builder.append(XMLUtils.wrapValue(yAttribute, getFormatNumber(points[i].y)));
			sb.append(XMLUtils.wrapTagWithAttributes(pointTag, builder.toString()));
		}
	}
}
