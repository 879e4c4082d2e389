// Stand-in for the host platform: the in-memory local cache of voucher generation.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DapLocalCache {
    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(Object key, Class<T> type) {
        return type.cast(CACHE.get(key));
    }

    public static void put(LocalCacheKey key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static void remove(LocalCacheKey key) {
        CACHE.remove(key);
    }
}
