package unnamed;

import java.util.Hashtable;

/**
 * Values computed once per session, such as the issuer's key. Ending the session clears them.
 */
public final class SessionCache {
    private static final Hashtable values = new Hashtable();

    private SessionCache() {
    }

    static Object get(String key) {
        return values.get(key);
    }

    static void put(String key, Object value) {
        values.put(key, value);
    }

    public static void clear() {
        values.clear();
    }
}
