package calralia.gis.event;

import java.util.EventObject;

import calralia.gis.GeographyMap;

/**
 * A change of a map. The type says what changed; centre (2) and zoom (3) events also carry the old
 * and the new value.
 */
public class MapEvent extends EventObject {
    public static final int VIEWPORT = 1;
    public static final int CENTER = 2;
    public static final int ZOOM = 3;
    public static final int SELECTION = 4;
    public static final int MAP_MODE = 5;
    public static final int QUERY_LAYER = 6;
    public static final int GROUNDING_COLOR = 8;
    public static final int OVERVIEW_TITLE = 13;
    public static final int ZOOM_LEVELS = 14;

    private final int eventType;
    private final Object oldValue;
    private final Object newValue;

    public MapEvent(Object source, int eventType) {
        this(source, eventType, null, null);
    }

    public MapEvent(Object source, int eventType, Object oldValue, Object newValue) {
        super(source);
        this.eventType = eventType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getEventType() {
        return eventType;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /**
     * The map that fired the event, or null when the source is not a map.
     */
    public GeographyMap getMap() {
        return source instanceof GeographyMap ? (GeographyMap) source : null;
    }
}
