// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.io.Serializable;

/**
 * A geographic position: x is the longitude, y the latitude, both in degrees.
 */
public class GeoCoordinate implements Serializable {
    public double x;
    public double y;

    public GeoCoordinate() {
    }

    public GeoCoordinate(double longitude, double latitude) {
        this.x = longitude;
        this.y = latitude;
    }

    public double getLongitude() {
        return x;
    }

    public double getLatitude() {
        return y;
    }

    public boolean equals(Object o) {
        if (!(o instanceof GeoCoordinate)) {
            return false;
        }
        GeoCoordinate c = (GeoCoordinate) o;
        return Double.compare(x, c.x) == 0 && Double.compare(y, c.y) == 0;
    }

    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    public String toString() {
        return "GeoCoordinate[" + x + ", " + y + "]";
    }
}
