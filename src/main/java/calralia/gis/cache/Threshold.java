/*
 * Pairs a threshold with a zoom level and orders the pairs by threshold, largest first.
 */
package calralia.gis.cache;

/**
 * This class describes a zoom level with a threshold value.
 * 
 */
public class Threshold implements Comparable {

	private int threshold;
	private int level;

	public Threshold(int threshold, int level) {
		this.level = level;
		this.threshold = threshold;
	}

	public int getLevel() {
		return level;
	}

	public int getThreshold() {
		return threshold;
	}

	public int compareTo(Object o) {
		if (o instanceof Threshold) {
			Threshold t = (Threshold) o;
			// The negated difference puts larger thresholds first; for example, 50 against 20
			// gives -30. Any non-Threshold argument compares as -1.
			return -(getThreshold() - t.getThreshold());
		}
		return -1;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Threshhold - threshold:").append(getThreshold()).append(" , level: ").append(getLevel()).append("\n");
		return sb.toString();
	}
}
