package kd.fi.v2.fah.storage;

/**
 * Adds a cache in front of a storage: values are collected first and written to the storage at
 * once on {@link #flush()}.
 *
 * @param <V> value type
 * @param <T> type of the wrapped storage
 */
public interface ICacheableStorageWrapper<V, T extends IOpenDataStorage<V>> {

    /**
     * Puts a value into the cache.
     *
     * @return the number of cached values afterwards, -1 on failure
     */
    int cache(V value);

    /**
     * @return the number of cached values not yet written to the storage
     */
    int cachedSize();

    /**
     * Writes the cached values to the storage and empties the cache.
     */
    void flush();

    /**
     * Drops the cached values that were not written yet.
     */
    void clearCache();

    /**
     * The storage that flush writes the cached values to.
     */
    T getDataStorage();
}
