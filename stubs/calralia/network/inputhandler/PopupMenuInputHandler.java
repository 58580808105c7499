// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia.network.inputhandler;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import calralia.PopupMenuGenerator;
import calralia.network.TNetwork;

/**
 * On a popup trigger shows the menu that the network's PopupMenuGenerator makes; nothing when
 * the network has no generator or the menu is empty.
 */
public class PopupMenuInputHandler extends InputAdapter {
    private final TNetwork network;

    public PopupMenuInputHandler(TNetwork network) {
        this.network = network;
    }

    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        PopupMenuGenerator generator = network.getPopupMenuGenerator();
        if (!e.isPopupTrigger() || generator == null) {
            return;
        }
        JPopupMenu menu = generator.generate(network, e);
        if (menu != null && menu.getComponentCount() > 0) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
