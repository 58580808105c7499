// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the persistence delegates registered for classes, for the XML encoders that save data.
 */
public final class PersistenceManager {
    private static final Map delegates = new HashMap();

    private PersistenceManager() {
    }

    public static synchronized void registerClassDelegate(Class c, PersistenceDelegate delegate) {
        delegates.put(c, delegate);
    }

    /** The delegate registered for the class, or null. */
    public static synchronized PersistenceDelegate getClassDelegate(Class c) {
        return (PersistenceDelegate) delegates.get(c);
    }

    /** Gives the encoder (e.g. a java.beans.XMLEncoder) every registered delegate. */
    public static synchronized void configure(Encoder encoder) {
        for (Iterator it = delegates.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            encoder.setPersistenceDelegate((Class) e.getKey(), (PersistenceDelegate) e.getValue());
        }
    }
}
