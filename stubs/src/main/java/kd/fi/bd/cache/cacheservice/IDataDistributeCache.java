// Stand-in for another application's code: a cache region kept in a host application cache, with an expiry time per value.
package kd.fi.bd.cache.cacheservice;

import kd.bos.entity.cache.IAppCache;

public class IDataDistributeCache implements IDataCacheEntry {

    /** A cached value with the time it expires at; 0 means never. */
    private static final class ExpiringValue {
        final Object value;
        final long expireAt;

        ExpiringValue(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final IAppCache appCache;

    public IDataDistributeCache(IAppCache appCache) {
        this.appCache = appCache;
    }

    @Override
    public Object get(String key) {
        Object stored = appCache.get(key, Object.class);
        if (!(stored instanceof ExpiringValue)) {
            return stored;
        }
        ExpiringValue entry = (ExpiringValue) stored;
        if (entry.expireAt > 0 && entry.expireAt <= System.currentTimeMillis()) {
            appCache.remove(key);
            return null;
        }
        return entry.value;
    }

    @Override
    public void put(String key, Object value, int expiredSeconds) {
        if (value == null) {
            appCache.remove(key);
            return;
        }
        long expireAt = expiredSeconds > 0 ? System.currentTimeMillis() + expiredSeconds * 1000L : 0L;
        appCache.put(key, new ExpiringValue(value, expireAt));
    }

    @Override
    public void remove(String key) {
        appCache.remove(key);
    }
}
