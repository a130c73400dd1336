/*
 * Singleton map from listener to source. Each listener has one source, a new register replaces the
 * old one, and unregistering an unknown listener does nothing.
 */
package y1;

import java.util.HashMap;

/**
 * Keeps which listener listens to which source.
 */
public class EventRegistry {
    private static final EventRegistry instance = new EventRegistry();

    /**
     * DownloadTest reads this field by name through reflection.
     */
    private final HashMap sources = new HashMap();

    public static EventRegistry getInstance() {
        return instance;
    }

    public void register(EventListener listener, Object source) {
        sources.put(listener, source);
    }

    public void unregister(EventListener listener) {
        sources.remove(listener);
    }
}
