// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

/**
 * A column of a TElementTable: the bean property "name" of the element (or, for a business
 * property, of the element's business object), headed by the display name. Editor and renderer
 * are class names of a javax.swing.table.TableCellEditor / TableCellRenderer with a public
 * no-argument constructor.
 */
public class ElementAttribute {
    private String name;
    private String displayName;
    private boolean businessProperty;
    private boolean editable;
    private String editorClass;
    private String rendererClass;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The header; the name when none was set. */
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isBusinessProperty() {
        return businessProperty;
    }

    public void setBusinessProperty(boolean businessProperty) {
        this.businessProperty = businessProperty;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getEditorClass() {
        return editorClass;
    }

    public void setEditorClass(String editorClass) {
        this.editorClass = editorClass;
    }

    public String getRendererClass() {
        return rendererClass;
    }

    public void setRendererClass(String rendererClass) {
        this.rendererClass = rendererClass;
    }
}
