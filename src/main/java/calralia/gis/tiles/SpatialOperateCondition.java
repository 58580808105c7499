/*
 * Holds a spatial condition: a GML type fixed at construction, plus a coordinate array and an
 * operator type set afterwards. Arrays are kept and returned as the same reference.
 */
package calralia.gis.tiles;

import calralia.GeoCoordinate;

public class SpatialOperateCondition {

    private int gmlType;
    private GeoCoordinate[] coordinates;
    /**
     * Stays 0 until setOperatorType is called.
     */
    private int operatorType;

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    public SpatialOperateCondition(int type) {
        gmlType = type;
    }

    public int getGMLType() {
        return gmlType;
    }

    public GeoCoordinate[] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(GeoCoordinate[] coordinates) {
        this.coordinates = coordinates;
    }
}
