// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network;

import java.util.EventObject;

/**
 * Something the user did on a TNetwork. For ELEMENTS_MOVED the source is the network's
 * DataBoxSelectionModel, whose selected elements were moved.
 */
public class InteractionEvent extends EventObject {
    /** The selected elements were dragged to a new place. */
    public static final int ELEMENTS_MOVED = 3;

    private final int type;

    public InteractionEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
