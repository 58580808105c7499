package calralia.gis.gadget;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

import calralia.Element;
import calralia.table.TElementTable;

/**
 * Cell editor offering a choice among the values the row element carries in its
 * "array.relative" client property (a String[]), such as a WMS layer's SRS list. The chosen
 * value becomes the cell value.
 */
public class ArrayEditor extends DefaultCellEditor {

    public ArrayEditor() {
        super(new JComboBox());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Object values = null;
        if (table instanceof TElementTable) {
            Element element = ((TElementTable) table).getElementByRowIndex(row);
            if (element != null) {
                values = element.getClientProperty("array.relative");
            }
        }
        // The choices are rebuilt for each row; without an array only the current value is offered.
        Object[] items = values instanceof Object[] ? (Object[]) values : new Object[]{value};
        ((JComboBox) getComponent()).setModel(new DefaultComboBoxModel(items));
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
