// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import calralia.DataBoxEvent;
import calralia.DataBoxListener;
import calralia.Element;
import calralia.ElementAttribute;
import calralia.PopupMenuGenerator;
import calralia.TDataBox;
import calralia.TView;

/**
 * A table view of a data box: one row for each element that is an instance of the element class
 * (box order), one column for each attribute registered for that class (or its nearest
 * registered superclass). A cell shows the attribute's bean property, read from the element's
 * business object for a business property, else from the element. An editable attribute (while
 * the table is editable) is edited with its editor class, and the value is written back with the
 * bean setter. A popup trigger on the rows shows the menu of the popup menu generator, on the
 * header that of the header's generator.
 */
public class TElementTable extends JTable implements TView {
    private final TDataBox dataBox = new TDataBox();
    private Class elementClass = Element.class;
    private final Map classAttributes = new HashMap();
    private List attributes = new ArrayList();
    private List rows = new ArrayList();
    private boolean editable = true;
    private PopupMenuGenerator popupMenuGenerator;
    private PopupMenuGenerator tableHeaderPopupMenuFactory;
    private final Map editors = new HashMap();
    private final Map renderers = new HashMap();
    private final ElementTableModel model = new ElementTableModel();

    public TElementTable() {
        setModel(model);
        dataBox.addDataBoxListener(new DataBoxListener() {
            public void elementAdded(DataBoxEvent e) {
                refreshRows();
            }

            public void elementRemoved(DataBoxEvent e) {
                refreshRows();
            }

            public void elementsCleared(DataBoxEvent e) {
                refreshRows();
            }
        });
        dataBox.addElementPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                int row = rows.indexOf(evt.getSource());
                if (row >= 0) {
                    model.fireTableRowsUpdated(row, row);
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopup(popupMenuGenerator, e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(popupMenuGenerator, e);
            }
        });
        getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopup(tableHeaderPopupMenuFactory, e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(tableHeaderPopupMenuFactory, e);
            }
        });
    }

    public TDataBox getDataBox() {
        return dataBox;
    }

    public void setElementClass(Class elementClass) {
        this.elementClass = elementClass;
        refreshColumns();
        refreshRows();
    }

    public Class getElementClass() {
        return elementClass;
    }

    /** The columns (ElementAttribute) shown for elements of the class. */
    public void registerElementClassAttributes(Class c, List attributes) {
        classAttributes.put(c, new ArrayList(attributes));
        refreshColumns();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setPopupMenuGenerator(PopupMenuGenerator generator) {
        this.popupMenuGenerator = generator;
    }

    /** The generator of the header's popup menu; null for none. */
    public void setTableHeaderPopupMenuFactory(PopupMenuGenerator generator) {
        this.tableHeaderPopupMenuFactory = generator;
    }

    /** The element of a row, or null for a row index outside the table (e.g. -1). */
    public Element getElementByRowIndex(int row) {
        if (row < 0 || row >= getRowCount()) {
            return null;
        }
        return (Element) rows.get(convertRowIndexToModel(row));
    }

    public TableCellEditor getCellEditor(int row, int column) {
        String name = attribute(column).getEditorClass();
        if (name == null) {
            return super.getCellEditor(row, column);
        }
        TableCellEditor editor = (TableCellEditor) editors.get(name);
        if (editor == null) {
            editor = (TableCellEditor) instantiate(name);
            editors.put(name, editor);
        }
        return editor;
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        String name = attribute(column).getRendererClass();
        if (name == null) {
            return super.getCellRenderer(row, column);
        }
        TableCellRenderer renderer = (TableCellRenderer) renderers.get(name);
        if (renderer == null) {
            renderer = (TableCellRenderer) instantiate(name);
            renderers.put(name, renderer);
        }
        return renderer;
    }

    private ElementAttribute attribute(int viewColumn) {
        return (ElementAttribute) attributes.get(convertColumnIndexToModel(viewColumn));
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private void showPopup(PopupMenuGenerator generator, MouseEvent e) {
        if (generator == null || !e.isPopupTrigger()) {
            return;
        }
        JPopupMenu menu = generator.generate(this, e);
        if (menu != null && menu.getComponentCount() > 0) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    private void refreshColumns() {
        List found = null;
        for (Class c = elementClass; c != null && found == null; c = c.getSuperclass()) {
            found = (List) classAttributes.get(c);
        }
        attributes = found != null ? found : new ArrayList();
        model.fireTableStructureChanged();
    }

    private void refreshRows() {
        List list = new ArrayList();
        for (Iterator it = dataBox.getAllElements().iterator(); it.hasNext();) {
            Object element = it.next();
            if (elementClass.isInstance(element)) {
                list.add(element);
            }
        }
        rows = list;
        model.fireTableDataChanged();
    }

    private static Object target(Element element, ElementAttribute attribute) {
        return attribute.isBusinessProperty() ? element.getBusinessObject() : element;
    }

    private static PropertyDescriptor property(Object bean, String name) {
        if (bean == null) {
            return null;
        }
        try {
            PropertyDescriptor[] all = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
            for (int i = 0; i < all.length; i++) {
                if (all[i].getName().equals(name)) {
                    return all[i];
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private class ElementTableModel extends AbstractTableModel {
        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return attributes.size();
        }

        public String getColumnName(int column) {
            return ((ElementAttribute) attributes.get(column)).getDisplayName();
        }

        public boolean isCellEditable(int row, int column) {
            return editable && ((ElementAttribute) attributes.get(column)).isEditable();
        }

        public Object getValueAt(int row, int column) {
            ElementAttribute attribute = (ElementAttribute) attributes.get(column);
            Object bean = target((Element) rows.get(row), attribute);
            PropertyDescriptor p = property(bean, attribute.getName());
            Method getter = p == null ? null : p.getReadMethod();
            if (getter == null) {
                return null;
            }
            try {
                return getter.invoke(bean);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + attribute.getName(), e);
            }
        }

        public void setValueAt(Object value, int row, int column) {
            ElementAttribute attribute = (ElementAttribute) attributes.get(column);
            Object bean = target((Element) rows.get(row), attribute);
            PropertyDescriptor p = property(bean, attribute.getName());
            Method setter = p == null ? null : p.getWriteMethod();
            if (setter == null) {
                return;
            }
            try {
                setter.invoke(bean, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot write " + attribute.getName(), e);
            }
            fireTableCellUpdated(row, column);
        }
    }
}
