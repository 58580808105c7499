/*
 * Base toggle button for the GIS toolbar actions. On each click it finds the map from the
 * network's current background and calls act only when a map is found. Subclasses override act to
 * install an interaction mode or run a one-shot command, then call super.act so the network is
 * refreshed afterward.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import calralia.internal.gis.util.GisNetworkSupport;
import calralia.CalraLiaConst;
import calralia.gis.GeographyMap;
import calralia.gis.GisBackground;
import calralia.network.TNetwork;
import calralia.network.background.Background;

public class GisActionButton extends JToggleButton implements ActionListener {
  protected GeographyMap map;
  protected TNetwork network;
  protected Background background;
  public GisActionButton(TNetwork network) {
    super();
    this.network = network;
    putClientProperty("buttonGroupName", "default");
    setMargin(CalraLiaConst.NONE_INSETS);
    addActionListener(this);
  }

  /**
   * The map field is cleared when the background is no longer a GisBackground, so act does not run
   * with the earlier map.
   */
  public void actionPerformed(ActionEvent e) {
    if (network != null) {
      this.background = network.getNetworkBackground();
      if (this.background instanceof GisBackground) {
        map = ((GisBackground) background).getMap();
      } else {
        map = null;
      }
    }
    // When network is null, map is never reassigned and keeps its previous value, which starts as
    // null, so act is skipped.
    if (map != null) {
      act(e);
    }
  }

  /**
   * Subclasses call this last, after their own work, so the refresh shows the new mode or view.
   */
  public void act(ActionEvent e) {
    GisNetworkSupport.refresh(network);
  }
}
