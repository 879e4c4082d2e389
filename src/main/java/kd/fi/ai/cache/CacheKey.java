package kd.fi.ai.cache;

/**
 * Keys of the module's local caches.
 */
public final class CacheKey {

    private static final String SEPARATOR = "@";

    private CacheKey() {
    }

    /**
     * A plain key: the prefix naming the kind of data, then the key of the item, e.g.
     * ("pre-eventclass-cache", 42) gives "pre-eventclass-cache@42".
     */
    public static String getKey(String prefix, Object key) {
        // Plain string concatenation: a null key gives "prefix@null", and the key's toString() is
        // used as it is.
        return prefix + SEPARATOR + key;
    }
}
