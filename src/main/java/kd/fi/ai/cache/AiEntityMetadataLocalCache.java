package kd.fi.ai.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * The local memory cache of the event classes' metadata (e.g. which fields of an event class are
 * referred to by other classes' pre-event rules). Entries expire after a short time, so changes to
 * an event class are seen without a restart.
 */
public final class AiEntityMetadataLocalCache {

    private static final String REGION = "fi-ai";
    private static final String TYPE = "aiEntityMetadata";
    /**
     * Entries live 300 seconds, i.e. 5 minutes.
     */
    private static final int TIMEOUT_SECONDS = 300;
    /**
     * Holds at most 2000 entries.
     */
    private static final int MAX_ITEM_SIZE = 2000;

    private static final LocalMemoryCache LOCAL_CACHE;

    static {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(TIMEOUT_SECONDS);
        config.setMaxItemSize(MAX_ITEM_SIZE);
        // Runs once, when the class loads; every caller then gets this same cache instance.
        LOCAL_CACHE = CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(REGION, TYPE, config);
    }

    private AiEntityMetadataLocalCache() {
    }

    public static LocalMemoryCache getLocalCache() {
        return LOCAL_CACHE;
    }
}
