// Stand-in for the host framework's interface (not the real thing): only what the GIS kit uses.
package calralia;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Makes the popup menu a view shows for a popup-trigger mouse event; the view passes itself.
 * A null or empty menu is not shown.
 */
public interface PopupMenuGenerator {
    JPopupMenu generate(TView view, MouseEvent e);
}
