// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network;

import calralia.network.inputhandler.DefaultInputHandler;
import calralia.network.inputhandler.EagerMoveInputHandler;
import calralia.network.inputhandler.InputHandler;
import calralia.network.inputhandler.InteractionInputHandler;
import calralia.network.inputhandler.PopupMenuInputHandler;
import calralia.network.inputhandler.SelectionInputHandler;

public final class InteractionModeFactory {

    private InteractionModeFactory() {
    }

    /** Selecting, moving the selection, reporting moves, and popup menus. */
    public static InteractionMode getDefaultMode(TNetwork network) {
        return new InteractionMode(new InputHandler[] { new DefaultInputHandler(network), new SelectionInputHandler(network),
                new EagerMoveInputHandler(network), new InteractionInputHandler(network), new PopupMenuInputHandler(network) });
    }
}
