// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Finds the elements of a data box by the value of one client property.
 */
public class DataBoxQuickFinder {
    private final TDataBox dataBox;
    private final String key;

    public DataBoxQuickFinder(TDataBox dataBox, String key) {
        this.dataBox = dataBox;
        this.key = key;
    }

    /**
     * The elements, in box order, whose client property equals the value (never null).
     */
    public List find(Object value) {
        List result = new ArrayList();
        for (Iterator it = dataBox.getAllElements().iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            if (Objects.equals(value, element.getClientProperty(key))) {
                result.add(element);
            }
        }
        return result;
    }
}
