package calralia.internal.gis;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;

import calralia.GeoCoordinate;

/**
 * Writes a GeoCoordinate as its constructor call GeoCoordinate(longitude, latitude).
 */
public class GeoCoordinatePersistenceDelegate extends PersistenceDelegate {

    protected Expression instantiate(Object oldInstance, Encoder out) {
        GeoCoordinate c = (GeoCoordinate) oldInstance;
        return new Expression(oldInstance, GeoCoordinate.class, "new", new Object[]{c.x, c.y});
    }

    protected boolean mutatesTo(Object oldInstance, Object newInstance) {
        return oldInstance.equals(newInstance);
    }
}
