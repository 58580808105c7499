// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network.inputhandler;

import java.awt.event.MouseAdapter;

/**
 * An input handler whose mouse methods do nothing; subclasses override those they need.
 */
public class InputAdapter extends MouseAdapter implements InputHandler {
}
