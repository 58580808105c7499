package calralia.gis.event;

import java.util.EventObject;

import calralia.gis.impl.loader.Loadable;

/**
 * A loading task has ended: type 0 loaded, 1 failed.
 */
public class OnReadyEvent extends EventObject {
    public static final int LOADED = 0;
    public static final int FAILED = 1;

    private final int eventType;

    public OnReadyEvent(Loadable task, int eventType) {
        super(task);
        this.eventType = eventType;
    }

    public Loadable getTask() {
        return (Loadable) getSource();
    }

    public int getEventType() {
        return eventType;
    }
}
