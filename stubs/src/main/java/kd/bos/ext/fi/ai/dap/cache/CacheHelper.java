// Stand-in for the host platform: the distributed cache of each module.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<Object, DistributeCache> CACHES = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(Object module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
