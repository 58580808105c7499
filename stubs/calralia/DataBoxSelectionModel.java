// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The selected elements of a data box, in the order they were selected.
 */
public class DataBoxSelectionModel {
    private final TDataBox dataBox;
    private final List selected = new ArrayList();
    private final List listeners = new ArrayList();

    public DataBoxSelectionModel(TDataBox dataBox) {
        this.dataBox = dataBox;
    }

    public TDataBox getDataBox() {
        return dataBox;
    }

    public List getAllSelectedElement() {
        return new ArrayList(selected);
    }

    public boolean isSelected(Element element) {
        return selected.contains(element);
    }

    /** Only the element is selected afterwards. */
    public void setSelection(Element element) {
        selected.clear();
        if (element != null && dataBox.contains(element)) {
            selected.add(element);
        }
        fireChanged();
    }

    /** Adds the element (of this box) to the selection. */
    public void appendSelection(Element element) {
        if (element != null && !selected.contains(element) && dataBox.contains(element)) {
            selected.add(element);
            fireChanged();
        }
    }

    public void removeSelection(Element element) {
        if (selected.remove(element)) {
            fireChanged();
        }
    }

    public void clearSelection() {
        if (!selected.isEmpty()) {
            selected.clear();
            fireChanged();
        }
    }

    public void addSelectionChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeSelectionChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void fireChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
            ((ChangeListener) it.next()).stateChanged(e);
        }
    }
}
