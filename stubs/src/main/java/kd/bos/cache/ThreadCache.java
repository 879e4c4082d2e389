// Stand-in for the host platform: a cache that lives as long as the current thread's request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(String key) {
        return CACHE.get().containsKey(key);
    }

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> cache = CACHE.get();
        if (!cache.containsKey(key)) {
            cache.put(key, supplier.get());
        }
        return (T) cache.get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(String key) {
        CACHE.get().remove(key);
    }

    /** Ends the current request's cache. */
    public static void clear() {
        CACHE.get().clear();
    }
}
