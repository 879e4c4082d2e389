// Stand-in for another application's code: base of the cache services; subclasses name their kind of data and load it.
package kd.fi.bd.cache.cacheservice;

public abstract class AbstractDataCacheService<K, V> implements IDataCacheService<K, V> {

    protected final IDataCacheEntry cacheEntry;

    /** Seconds a cached value is kept. */
    protected final int expiredTime;

    protected AbstractDataCacheService(IDataCacheEntry cacheEntry, int expiredTime) {
        this.cacheEntry = cacheEntry;
        this.expiredTime = expiredTime;
    }

    /** Prefix of the cache keys of this service. */
    protected abstract String getCacheType();

    /** Loads the value of the key from its source; null when there is none. */
    protected abstract V loadData(K key);

    @Override
    public String buildCacheTypeKey(K key) {
        return getCacheType() + "#" + key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V loadFromCache(K key) {
        if (key == null) {
            return null;
        }
        String cacheKey = buildCacheTypeKey(key);
        V value = (V) cacheEntry.get(cacheKey);
        if (value == null) {
            value = loadData(key);
            if (value != null) {
                cacheEntry.put(cacheKey, value, expiredTime);
            }
        }
        return value;
    }

    @Override
    public V reloadCache(K key) {
        if (key == null) {
            return null;
        }
        String cacheKey = buildCacheTypeKey(key);
        V value = loadData(key);
        if (value == null) {
            cacheEntry.remove(cacheKey);
        } else {
            cacheEntry.put(cacheKey, value, expiredTime);
        }
        return value;
    }

    @Override
    public void removeFromCache(String cacheKey) {
        if (cacheKey != null) {
            cacheEntry.remove(cacheKey);
        }
    }
}
