package calralia.internal.gis.popup;

import javax.swing.JComponent;

/**
 * Shows a component to the user, e.g. in its own window.
 */
public interface ComponentPopup {
    void show(JComponent component);
}
