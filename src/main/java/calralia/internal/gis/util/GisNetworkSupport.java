package calralia.internal.gis.util;

import calralia.network.TNetwork;

public final class GisNetworkSupport {
    private GisNetworkSupport() {
    }

    /**
     * Lays out and repaints the network, e.g. after its interaction mode changed.
     */
    public static void refresh(TNetwork network) {
        network.revalidate();
        network.repaint();
    }
}
