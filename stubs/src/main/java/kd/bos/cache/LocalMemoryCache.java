// Stand-in for the host platform: an in-process cache region whose items expire after the
// configured timeout (seconds) and which holds at most the configured number of items.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final CacheConfigInfo config;
    private final Map<String, Object[]> items = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        if (config.getTimeout() > 0 && System.currentTimeMillis() > (long) item[1]) {
            items.remove(key);
            return null;
        }
        return item[0];
    }

    public synchronized void put(String key, Object value) {
        items.remove(key);
        if (config.getMaxItemSize() > 0 && items.size() >= config.getMaxItemSize()) {
            items.remove(items.keySet().iterator().next());
        }
        items.put(key, new Object[] { value, System.currentTimeMillis() + config.getTimeout() * 1000L });
    }
}
