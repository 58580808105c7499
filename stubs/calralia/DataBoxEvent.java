// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.util.EventObject;

/**
 * A change of a TDataBox's elements; the element is null when the box was cleared.
 */
public class DataBoxEvent extends EventObject {
    private final Element element;

    public DataBoxEvent(TDataBox source, Element element) {
        super(source);
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
