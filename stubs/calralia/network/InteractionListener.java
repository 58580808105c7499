// Stand-in for the host framework's interface (not the real thing): only what the GIS kit uses.
package calralia.network;

import java.util.EventListener;

public interface InteractionListener extends EventListener {
    void interactionPerformed(InteractionEvent event);
}
