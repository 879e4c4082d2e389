// Stand-in for the host platform: application caches, kept in memory.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one map per application id, made on its first get and never dropped.
 */
public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> {
            Map<String, Object> values = new ConcurrentHashMap<>();
            return new IAppCache() {
                @Override
                public <T> T get(String key, Class<T> type) {
                    return type.cast(values.get(key));
                }

                @Override
                public void put(String key, Object value) {
                    values.put(key, value);
                }

                @Override
                public void remove(String key) {
                    values.remove(key);
                }
            };
        });
    }
}
