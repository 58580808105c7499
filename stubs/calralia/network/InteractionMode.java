// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network;

import calralia.network.inputhandler.InputHandler;

/**
 * The input handlers that get a TNetwork canvas's mouse events, each event to each handler in
 * this order.
 */
public class InteractionMode {
    private final InputHandler[] handlers;

    public InteractionMode(InputHandler[] handlers) {
        this.handlers = (InputHandler[]) handlers.clone();
    }

    public InputHandler[] getHandlers() {
        return (InputHandler[]) handlers.clone();
    }
}
