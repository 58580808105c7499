// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The elements shown by a view, in the order they were added, with their selection. Data box
 * listeners hear of added and removed elements; element property change listeners hear every
 * property change of every element in the box (the event's source is the element).
 */
public class TDataBox {
    private final List elements = new ArrayList();
    private final List dataBoxListeners = new ArrayList();
    private final List elementListeners = new ArrayList();
    private final DataBoxSelectionModel selectionModel = new DataBoxSelectionModel(this);
    private final PropertyChangeListener forwarder = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            for (Iterator it = new ArrayList(elementListeners).iterator(); it.hasNext();) {
                ((PropertyChangeListener) it.next()).propertyChange(evt);
            }
        }
    };

    public List getAllElements() {
        return new ArrayList(elements);
    }

    public boolean contains(Element element) {
        return elements.contains(element);
    }

    public void addElement(Element element) {
        if (element == null || elements.contains(element)) {
            return;
        }
        elements.add(element);
        element.addPropertyChangeListener(forwarder);
        DataBoxEvent e = new DataBoxEvent(this, element);
        for (Iterator it = new ArrayList(dataBoxListeners).iterator(); it.hasNext();) {
            ((DataBoxListener) it.next()).elementAdded(e);
        }
    }

    public void addElements(List elements) {
        for (Iterator it = elements.iterator(); it.hasNext();) {
            addElement((Element) it.next());
        }
    }

    public void removeElement(Element element) {
        if (!elements.remove(element)) {
            return;
        }
        element.removePropertyChangeListener(forwarder);
        selectionModel.removeSelection(element);
        DataBoxEvent e = new DataBoxEvent(this, element);
        for (Iterator it = new ArrayList(dataBoxListeners).iterator(); it.hasNext();) {
            ((DataBoxListener) it.next()).elementRemoved(e);
        }
    }

    /** Removes every element; listeners get one elementsCleared event with no element. */
    public void clear() {
        selectionModel.clearSelection();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ((Element) it.next()).removePropertyChangeListener(forwarder);
        }
        elements.clear();
        DataBoxEvent e = new DataBoxEvent(this, null);
        for (Iterator it = new ArrayList(dataBoxListeners).iterator(); it.hasNext();) {
            ((DataBoxListener) it.next()).elementsCleared(e);
        }
    }

    public DataBoxSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public DataBoxQuickFinder createClientPropertyFinder(String key) {
        return new DataBoxQuickFinder(this, key);
    }

    public void addDataBoxListener(DataBoxListener l) {
        dataBoxListeners.add(l);
    }

    public void removeDataBoxListener(DataBoxListener l) {
        dataBoxListeners.remove(l);
    }

    public void addElementPropertyChangeListener(PropertyChangeListener l) {
        elementListeners.add(l);
    }

    public void removeElementPropertyChangeListener(PropertyChangeListener l) {
        elementListeners.remove(l);
    }
}
