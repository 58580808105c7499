package calralia.gis.event;

/**
 * A change of a map's layers: 0 added, 1 moved, 2 removed, 3 visibility changed (one layer name),
 * 5 all removed, 6 several removed (several names).
 */
public class MapLayerChangedEvent {
    public static final int ADDED = 0;
    public static final int MOVED = 1;
    public static final int REMOVED = 2;
    public static final int VISIBILITY = 3;
    public static final int ALL_REMOVED = 5;
    public static final int SEVERAL_REMOVED = 6;

    private final String layerName;
    private final String[] layerNames;
    private final int eventType;

    public MapLayerChangedEvent(String layerName, int eventType) {
        this.layerName = layerName;
        this.layerNames = new String[]{layerName};
        this.eventType = eventType;
    }

    public MapLayerChangedEvent(String[] layerNames, int eventType) {
        this.layerName = null;
        this.layerNames = layerNames;
        this.eventType = eventType;
    }

    /**
     * The layer's name, or null for the events that name several layers.
     */
    public String getLayerName() {
        return layerName;
    }

    public String[] getLayerNames() {
        return layerNames;
    }

    public int getEventType() {
        return eventType;
    }
}
