// Stand-in for another application's code: a service that serves one kind of data through a cache and loads it on a miss.
package kd.fi.bd.cache.cacheservice;

public interface IDataCacheService<K, V> {

    /** The cached value of the key, loaded and cached on a miss; null when there is no data. */
    V loadFromCache(K key);

    /** Loads the value of the key again and replaces the cached one. */
    V reloadCache(K key);

    /** The cache key the value of the given key is kept under. */
    String buildCacheTypeKey(K key);

    void removeFromCache(String cacheKey);
}
