// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
// The icons it names are blank placeholders under stubs/calralia/resources/toolbar/.
package calralia;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's UI strings; the "toolbar.icon.*" keys give classpath paths of toolbar icons.
 */
public final class TUIManager {
    private static final Map strings = new HashMap();

    static {
        String[] icons = { "select", "zoomin", "zoomout", "zoomreset", "zoomback", "magnifier", "overview" };
        for (int i = 0; i < icons.length; i++) {
            strings.put("toolbar.icon." + icons[i], "/calralia/resources/toolbar/" + icons[i] + ".png");
        }
    }

    private TUIManager() {
    }

    /** The string for the key, or null. */
    public static String getString(String key) {
        return (String) strings.get(key);
    }
}
