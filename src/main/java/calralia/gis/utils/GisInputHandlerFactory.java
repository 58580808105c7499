/*
 * Builds InteractionMode objects for a map view, each wrapping an array of input handlers bound to
 * the network, the map or both. Most methods create a single handler and pass their arguments
 * straight to its constructor. createDefaultMode also changes map state: it resets the map mode
 * and then chooses its handler list from two GisManager boolean settings. createResetMode builds
 * no new mode at all. It records a back/forward step, resets the map and hands back the network's
 * current mode, so installing its result leaves the active handlers as they were.
 */
package calralia.gis.utils;

import calralia.gis.GeographyMap;
import calralia.gis.GisManager;
import calralia.gis.gadget.inputhandler.CustomSelectionInteraction;
import calralia.gis.gadget.inputhandler.DefaultGisInterHandler;
import calralia.gis.gadget.inputhandler.DistanceInputHandler;
import calralia.gis.gadget.inputhandler.GisPanInterHandler;
import calralia.gis.gadget.inputhandler.SelectInputHandler;
import calralia.gis.gadget.inputhandler.ZoomInputHandler;
import calralia.network.InteractionMode;
import calralia.network.TNetwork;
import calralia.network.inputhandler.DefaultInputHandler;
import calralia.network.inputhandler.EagerMoveInputHandler;
import calralia.network.inputhandler.InputHandler;
import calralia.network.inputhandler.InteractionInputHandler;
import calralia.network.inputhandler.PopupMenuInputHandler;
import calralia.network.inputhandler.SelectionInputHandler;

public class GisInputHandlerFactory {

    public static InteractionMode createZoomMode(TNetwork network, GeographyMap map) {
        InputHandler[] listeners = new InputHandler[]{new ZoomInputHandler(network, map)};
        return new InteractionMode(listeners);
    }

    /**
     * screenZoomCapability is passed unchanged to ZoomInputHandler; the other overload leaves it
     * to that handler's default.
     */
    public static InteractionMode createZoomMode(TNetwork network, GeographyMap map, int screenZoomCapability) {
        InputHandler[] listeners = new InputHandler[]{new ZoomInputHandler(network, map, screenZoomCapability)};
        return new InteractionMode(listeners);
    }

    /**
     * Builds the standard interaction mode; map mode is reset to MAPMODE_DEFAULT first so the map
     * leaves any special mode before these handlers take over.
     */
    public static InteractionMode createDefaultMode(TNetwork network, GeographyMap map) {
        map.setMapMode(GeographyMap.MAPMODE_DEFAULT);
        // Setting keys are read on every call, so a changed setting takes effect the next time a
        // default mode is built.
        boolean separated = GisManager.getBoolean("use.seperate.default.mode");
        boolean showSelectionArea = GisManager.getBoolean("show.selection.area");
        InputHandler[] listeners = null;
        // The separated list drops DefaultGisInterHandler and lets show.selection.area choose
        // between SelectionInputHandler and CustomSelectionInteraction. The combined list below
        // always uses CustomSelectionInteraction and ignores that setting.
        if (separated) {
            listeners = new InputHandler[]{
                        new DefaultInputHandler(network),
                        showSelectionArea ? new SelectionInputHandler(network) : new CustomSelectionInteraction(network),
                        new EagerMoveInputHandler(network),
                        new InteractionInputHandler(network),
                        new PopupMenuInputHandler(network)};
        } else {
            // Puts the GIS-aware DefaultGisInterHandler ahead of the same five generic network
            // handlers.
            listeners = new InputHandler[]{
                        new DefaultGisInterHandler(network, map),
                        new DefaultInputHandler(network),
                        new CustomSelectionInteraction(network),
                        new EagerMoveInputHandler(network),
                        new InteractionInputHandler(network),
                        new PopupMenuInputHandler(network)};
        }
        return new InteractionMode(listeners);
    }

    public static InteractionMode createResetMode(TNetwork network, GeographyMap map) {
        // The back/forward task is recorded before reset runs, while the map still holds its
        // pre-reset state.
        map.addBackAndForwardTask();
        map.reset();
        // Returns the existing mode instead of a new one, so callers that install it leave the
        // current handlers in place.
        return network.getInteractionMode();
    }

    public static InteractionMode createSelectMode(TNetwork network, GeographyMap map) {
        InputHandler[] listeners = new InputHandler[]{new SelectInputHandler(network, map)};
        return new InteractionMode(listeners);
    }

    /**
     * Overload without a network: the pan handler receives only the map.
     */
    public static InteractionMode createPanMode(GeographyMap map) {
        InputHandler[] listeners = new InputHandler[]{new GisPanInterHandler(map)};
        return new InteractionMode(listeners);
    }

    public static InteractionMode createPanMode(TNetwork network, GeographyMap map) {
        InputHandler[] listeners = new InputHandler[]{new GisPanInterHandler(network, map)};
        return new InteractionMode(listeners);
    }

    /**
     * Overload without a map: the distance handler receives only the network.
     */
    public static InteractionMode createDistanceMode(TNetwork network) {
        InputHandler[] listeners = new InputHandler[]{new DistanceInputHandler(network)};
        return new InteractionMode(listeners);
    }

    public static InteractionMode createDistanceMode(TNetwork network, GeographyMap map) {
        InputHandler[] listeners = new InputHandler[]{new DistanceInputHandler(network, map)};
        return new InteractionMode(listeners);
    }
}
