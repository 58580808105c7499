/*
 * Toolbar button that toggles an overview panel in the network's layered pane. The panel is built
 * once, on the first click, for the map resolved at that moment. Later clicks reuse it and flip
 * its visibility.
 */
package calralia.gis.gadget.actionbuttons;

import java.awt.event.ActionEvent;

import calralia.internal.gis.util.GisUtil;
import calralia.TUIManager;
import calralia.gis.GeographyMap;
import calralia.gis.gadget.GisOverviewPanel;
import calralia.gis.utils.GisToolkits;
import calralia.network.TNetwork;

public class GisOverviewButton extends GisActionButton {
  private GisOverviewPanel overviewPanel;

  public GisOverviewButton(GeographyMap map, TNetwork network) {
    this(network);
  }

  public GisOverviewButton(TNetwork network) {
    super(network);
    setIcon(GisToolkits.getImageIcon(TUIManager.getString("toolbar.icon.overview")));
    setToolTipText(GisUtil.getString("GisOverview"));
  }

  public void act(ActionEvent e) {
    super.act(e);
    // The first click creates the panel, starts it monitoring the network, inserts it at index 0
    // of the layered pane, and sets its map. The map is set only here.
    if (overviewPanel == null) {
      overviewPanel = new GisOverviewPanel(network);
      overviewPanel.monitorNetwork(network);
      network.getLayeredPane().add(overviewPanel, 0);
      overviewPanel.setMap(map);
    } else if (!overviewPanel.isVisible()) {
      overviewPanel.monitorNetwork(network);
    }
    overviewPanel.setVisible(!overviewPanel.isVisible());
  }
}
