// Stand-in for the host framework's interface (not the real thing): only what the GIS kit uses.
package calralia;

import java.util.EventListener;

public interface DataBoxListener extends EventListener {
    void elementAdded(DataBoxEvent e);

    void elementRemoved(DataBoxEvent e);

    void elementsCleared(DataBoxEvent e);
}
