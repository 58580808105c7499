package calralia.gis.gadget;

/**
 * A box given by its minimum and maximum x and y: longitudes and latitudes, or tile indexes.
 */
public class GridBbox {
    private double minx;
    private double miny;
    private double maxx;
    private double maxy;

    public GridBbox() {
    }

    public GridBbox(double minx, double miny, double maxx, double maxy) {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
    }

    public double getMinx() {
        return minx;
    }

    public void setMinx(double minx) {
        this.minx = minx;
    }

    public double getMiny() {
        return miny;
    }

    public void setMiny(double miny) {
        this.miny = miny;
    }

    public double getMaxx() {
        return maxx;
    }

    public void setMaxx(double maxx) {
        this.maxx = maxx;
    }

    public double getMaxy() {
        return maxy;
    }

    public void setMaxy(double maxy) {
        this.maxy = maxy;
    }

    public double getWidth() {
        return maxx - minx;
    }

    public double getHeight() {
        return maxy - miny;
    }

    /** min longitude, min latitude, max longitude, max latitude, as a WMS bbox lists them. */
    public String toString() {
        return minx + "," + miny + "," + maxx + "," + maxy;
    }

    public boolean equals(Object o) {
        if (!(o instanceof GridBbox)) {
            return false;
        }
        GridBbox b = (GridBbox) o;
        return Double.compare(minx, b.minx) == 0 && Double.compare(miny, b.miny) == 0
                && Double.compare(maxx, b.maxx) == 0 && Double.compare(maxy, b.maxy) == 0;
    }

    public int hashCode() {
        int h = Double.hashCode(minx);
        h = 31 * h + Double.hashCode(miny);
        h = 31 * h + Double.hashCode(maxx);
        return 31 * h + Double.hashCode(maxy);
    }
}
