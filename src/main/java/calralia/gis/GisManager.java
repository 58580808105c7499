/*
 * Keeps a static table of named GIS defaults, filled once when the class loads: service URLs and
 * version strings, colours, a font, flags, numeric precisions, an optimize-distance array, a popup
 * that shows a component in its own frame, and an output setting. The same static block also
 * registers a persistence delegate for GeoCoordinate and a toolbar of GIS buttons with TNetwork.
 * Callers read entries through getDefaultSetting or the typed getters, and each getter checks the
 * exact stored type, returning a fixed fallback when it differs. The back-and-forward limit is
 * kept twice, as a static field and as a setting.
 */
package calralia.gis;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

import calralia.internal.gis.popup.ComponentPopup;
import calralia.internal.gis.GeoCoordinatePersistenceDelegate;
import calralia.DataBoxOutputSetting;
import calralia.GeoCoordinate;
import calralia.PersistenceManager;
import calralia.gis.gadget.actionbuttons.*;
import calralia.network.TNetwork;

public class GisManager {
    /**
     * Starts at 10 and is the fallback for getRegisteredMapBackAndForwardLimit; it must be
     * declared above the static block, which reads it while the class loads.
     */
    private static int backAndForwardLimit = 10;
    /**
     * A single shared HashMap keyed by setting name; it too must be initialised above the static
     * block, since static initialisers run in textual order and a later declaration would leave it
     * null there.
     */
    private static HashMap defaultSettings = new HashMap();

    /**
     * These addresses reach callers only through the settings registered below, for example the
     * "GeoServer.Tile" key.
     */
    private final static String geoServerTileUrl = "http://geoserver.example:8080/geoserver/wms?";
    private final static String geoServerCachedUrl = "http://geoserver.example:8080/geoserver/gwc/service/wms?";
    private final static String mapXtremeUrl = "http://mapserver.example:8080/wmsserver111/servlet/wms?";
    private final static String arcGisUrl = "http://sampleserver1.arcgisonline.com/ArcGIS/services/Specialty/ESRI_StateCityHighway_USA/MapServer/WMSServer?";
    private final static String googleLabelUrl = "http://mt.google.com/vt/lyrs=h@142";
    private final static String googleMapUrl = "http://mt.google.com/vt/lyrs=m@149";
    private final static String googleTerrainUrl = "http://mt.google.com/vt/lyrs=t@126,r@149";
    private final static String googleSatelliteUrl = "http://khm.google.com/kh/v=83";
    private final static String openStreetMapUrl = "http://tile.openstreetmap.org/";
    private final static String mapAbcUrl = "http://emap.mapabc.com/mapabc/maptile?v=w2.61";
    private final static String yahooMapUrl = "http://maps.yimg.com/hx/tl?v=4.2";
    private final static String mapAbcVersion = "w2.61";
    private final static String googleMapVersion = "w2.97";
    private final static String googleSatelliteVersion = "65";
    private final static String googleTerrainVersion = "w2p.106";
    private final static String localeName = "en";

    static {
        // Runs once on class loading, so every key below exists before the first getter call
        // returns.
        PersistenceManager.registerClassDelegate(GeoCoordinate.class, new GeoCoordinatePersistenceDelegate());
        // The toolbar that GisNetworkAdapter switches an installed network to.
        TNetwork.registerToolbar("TileGisClientToolbar", new Class[] { GisNetworkDefaultButton.class, GisNetworkPanButton.class,
                GisNetworkZoomInButton.class, GisNetworkZoomOutButton.class, GisNetworkZoomResetButton.class, GisNetworkZoomBackButton.class,
                GisDistanceButton.class, GisMagnifierButton.class, GisOverviewButton.class, GisQueryButton.class });

        // The key is spelled "optimize.gepmetry" here and must be looked up with that exact
        // spelling.
        registerDefaultSetting("optimize.gepmetry", Boolean.TRUE);

        registerDefaultSetting("GeoServer.Tile", geoServerTileUrl);
        registerDefaultSetting("GoogleMap", googleMapUrl);
        registerDefaultSetting("Google.Label", googleLabelUrl);
        registerDefaultSetting("googlemap.version", googleMapVersion);
        registerDefaultSetting("googlemap.terrain.version", googleTerrainVersion);
        registerDefaultSetting("googlemap.statelite.version", googleSatelliteVersion);
        registerDefaultSetting("googlemap.locale", localeName);

        registerDefaultSetting("GoogleMap.Terrain", googleTerrainUrl);
        registerDefaultSetting("Google.Statellite", googleSatelliteUrl);

        // Stored as Integer and Double on purpose: getInt and getDouble match only those exact
        // classes, so a Long or Float would read back as 0.
        registerDefaultSetting("decimal.precision", new Integer(2));
        registerDefaultSetting("grid.visible.precision", new Double(0.002));

        registerDefaultSetting("magnifier.realtime.update", Boolean.TRUE);

        registerDefaultSetting("map.overview.monitorlayer", Boolean.TRUE);
        registerDefaultSetting("horizontal.extends", new Integer(0));
        registerDefaultSetting("vertical.extends", new Integer(0));

        registerDefaultSetting("ArcGis", arcGisUrl);
        registerDefaultSetting("MapXtreme", mapXtremeUrl);
        registerDefaultSetting("OpenStreetMap", openStreetMapUrl);
        registerDefaultSetting("Yahoo!Map", yahooMapUrl);
        registerDefaultSetting("GeoServer.cached", geoServerCachedUrl);
        registerDefaultSetting("MapAbc", mapAbcUrl);

        // Read through getColor, which returns white for a missing key, so these entries must stay
        // Color instances.
        registerDefaultSetting("scalebar_color", Color.BLACK.brighter());
        registerDefaultSetting("scalebar_mark_color", Color.BLACK);
        // UIManager.getFont returns null when the current look and feel has no "Panel.font" entry,
        // and that null is then stored as the value.
        registerDefaultSetting("scalebar_mark_font", UIManager.getFont("Panel.font"));

        registerDefaultSetting("gis.overview.setting", Boolean.TRUE);
        registerDefaultSetting("distance.mark.color", Color.WHITE);
        // Registers the current field value, which is 10 at load time;
        // registerMapBackAndForwardLimint later replaces it.
        registerDefaultSetting("zoombackforwardlimit", new Integer(backAndForwardLimit));

        registerDefaultSetting("tile.grid.color", Color.GRAY.darker());
        registerDefaultSetting("tile.grid.visible", Boolean.FALSE);
        registerDefaultSetting("tile.grid.tiletips.color", Color.RED.brighter());
        registerDefaultSetting("tile.grid.tiletips.visible", Boolean.FALSE);

        registerDefaultSetting("grab_buffer", Boolean.TRUE);
        registerDefaultSetting("link.keepwidth", Boolean.TRUE);
        registerDefaultSetting("vampire.delay", new Integer(1000));
        registerDefaultSetting("enable.wheel.zoom", Boolean.TRUE);

        registerDefaultSetting("invalidate.tip.show", Boolean.FALSE);
        // The same text as localeName, but written as a literal, so changing one does not change
        // the other.
        registerDefaultSetting("bingmap.locale", "en");
        registerDefaultSetting("locate.with.filter", Boolean.FALSE);

        // An int array rather than an Integer, so getInt returns 0 for this key and callers must
        // use getDefaultSetting; that single array instance is shared by all who read it.
        registerDefaultSetting("optimize.gepmetry.distance", getDefaultOptimizeDistance());

        // An anonymous ComponentPopup; callers fetch it with getDefaultSetting and call show
        // themselves.
        registerDefaultSetting("popup.after.matching", new ComponentPopup() {

            // The frame takes its title from the component's name and holds the component alone in
            // the centre of a BorderLayout.
            public void show(JComponent component) {
                JFrame frame = new JFrame(component.getName());
                frame.getContentPane().setLayout(new BorderLayout());
                frame.getContentPane().add(component, BorderLayout.CENTER);
                // pack sizes the frame to the component first, so the later centring uses the
                // final size.
                frame.pack();
                // Closing the popup frees only that frame, not the application.
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.setVisible(true);
                // A null argument centres the frame on the screen; because this runs after
                // setVisible, the frame can appear briefly at its default position first.
                frame.setLocationRelativeTo(null);
            }

        });

        // The output setting includes element ids and user properties but leaves out the data box
        // background.
        DataBoxOutputSetting outputSetting = new DataBoxOutputSetting();
        outputSetting.setWithElementId(true);
        outputSetting.setWithUserProperty(true);
        outputSetting.setWithDataBoxBackground(false);
        registerDefaultSetting("default.outputsetting", outputSetting);

    }

    /**
     * Returns a new 20-entry array on each call, one value per index: indices 0 to 3 hold 5, 4 to
     * 10 hold 4, 11 to 14 hold 3 and 15 to 19 hold 2, so index 12 yields 3.
     */
    public static int[] getDefaultOptimizeDistance() {
        int[] distances = new int[20];
        for (int i = 0; i < 20; i++)
            if (i <= 3)
                distances[i] = 5;
            else
                if (i <= 10)
                    distances[i] = 4;
                else
                    if (i <= 14)
                        distances[i] = 3;
                    else
                        distances[i] = 2;

        return distances;
    }

    /**
     * Updates the fallback field and the Integer stored under "zoombackforwardlimit", so maps made
     * after this call take the new limit.
     */
    public static void registerMapBackAndForwardLimint(int i) {
        backAndForwardLimit = i;
        registerDefaultSetting("zoombackforwardlimit", new Integer(i));
    }

    /**
     * Reads the "zoombackforwardlimit" setting first, as registered when the class loads or by
     * registerMapBackAndForwardLimint; the static field answers when the setting is removed or
     * replaced by a non-Integer.
     */
    public static int getRegisteredMapBackAndForwardLimit() {
        Object value = getDefaultSetting("zoombackforwardlimit");
        if (value instanceof Integer)
            return ((Integer) value).intValue();
        else
            return backAndForwardLimit;
    }

    /**
     * Replaces any earlier value under the same key; no type is checked here, so a wrongly typed
     * value only shows up as a getter fallback.
     */
    public static void registerDefaultSetting(String key, Object value) {
        defaultSettings.put(key, value);
    }

    /**
     * Returns null both for a key never registered and for one registered with a null value.
     */
    public static Object getDefaultSetting(String key) {
        return defaultSettings.get(key);
    }

    /**
     * Any value that is not an Integer gives 0, so 0 cannot tell a missing key from a stored zero;
     * "optimize.gepmetry.distance" also yields 0.
     */
    public static int getInt(String key) {
        Object value = getDefaultSetting(key);
        if (value instanceof Integer)
            return ((Integer) value).intValue();
        else
            return 0;
    }

    /**
     * Works for any stored type through toString: "decimal.precision" gives "2", and a missing key
     * gives null.
     */
    public static String getString(String key) {
        Object value = getDefaultSetting(key);
        if (value != null)
            return value.toString();
        else
            return null;
    }

    /**
     * Only a Double is unboxed: "grid.visible.precision" gives 0.002, while the Integer under
     * "decimal.precision" gives 0.0.
     */
    public static double getDouble(String key) {
        Object value = getDefaultSetting(key);
        if (value instanceof Double)
            return ((Double) value).doubleValue();
        else
            return 0.0D;
    }

    /**
     * Falls back to white, which looks the same as the white actually stored under
     * "distance.mark.color".
     */
    public static Color getColor(String key) {
        Object value = getDefaultSetting(key);
        if (value instanceof Color)
            return (Color) value;
        else
            return Color.WHITE;
    }

    /**
     * A missing key and a stored Boolean.FALSE, such as "tile.grid.visible", both return false.
     */
    public static boolean getBoolean(String key) {
        Object value = getDefaultSetting(key);
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    private static boolean initialized = false;

}
