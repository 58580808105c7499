/*
 * Toggle button that shows and hides a magnifier over the network. It acts on item-state changes,
 * not through act; clicks still reach the inherited act, which only refreshes the network. On the
 * first change it creates the magnifier and adds it to the layered pane. Each change then resets a
 * GIS map to default mode and flips the magnifier's visibility.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import calralia.internal.gis.gadget.Magnifier;
import calralia.internal.gis.util.GisUtil;
import calralia.TUIManager;
import calralia.gis.GeographyMap;
import calralia.gis.GisBackground;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;
import calralia.network.background.Background;

public class GisMagnifierButton extends GisActionButton {
  private boolean visible = true;
  private Magnifier magnifier;
  private boolean created;

  public GisMagnifierButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon(TUIManager.getString("toolbar.icon.magnifier")));
    setToolTipText(GisUtil.getString("GisLoupe"));
    addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        toggleMagnifier();
      }
    });
  }


  private void toggleMagnifier() {
    // The magnifier is created lazily, once per button, and placed at layer 30 on the first state
    // change.
    if (!created) {
      magnifier = new Magnifier(network);
      network.getLayeredPane().add(magnifier, new Integer(30));
      created = true;
    }
    Background bk = network.getCurrentBackground();
    if (bk instanceof GisBackground) {
      ((GisBackground) bk).getMap().setMapMode(GeographyMap.MAPMODE_DEFAULT);
    }
    // visible starts true, so the first change shows the magnifier, the second hides it, and so
    // on. This alternates on every item event and does not read the button's selected state.
    magnifier.setVisible(visible);
    visible = !visible;
  }
}
