package kd.fi.v2.fah.models.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * Cache of mapping structure meta data.
 * <p>
 * The structure comes from the shared mapping structure cache service; within one request the
 * object read first is kept and returned again, so repeated lookups return the same object.
 */
public final class MappingMetaCache {

    private static final String Thread_Cache_Key = "MappingMetaCache.getMappingMetaCached";

    private MappingMetaCache() {
    }

    /**
     * @param mapTypeId mapping type id
     * @return the structure of the mapping type, null when mapTypeId is null
     */
    public static MappingStructureMeta getMappingMetaCached(Long mapTypeId) {
        if (mapTypeId == null) {
            return null;
        }
        // One map per request cache holds the meta of every type id.
        Map<Long, MappingStructureMeta> requestCache = ThreadCache.get(Thread_Cache_Key, HashMap::new);
        MappingStructureMeta meta = requestCache.get(mapTypeId);
        if (meta == null) {
            meta = FAHDataCacheMgr.instance.getMappingStructureCacheService().loadFromCache(mapTypeId);
            // A null result is not kept, so a type without meta is asked of the service again on
            // every call.
            if (meta != null) {
                requestCache.put(mapTypeId, meta);
            }
        }
        return meta;
    }
}
