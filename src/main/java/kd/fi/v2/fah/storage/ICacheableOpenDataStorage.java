package kd.fi.v2.fah.storage;

/**
 * A storage that collects values in a cache first and writes them to the storage at once on {@link
 * #flush()}.
 * <p>
 * It does not extend {@link IOpenDataStorage}, so a value holder can be cacheable without being a
 * full storage.
 *
 * @param <V> value type
 */
public interface ICacheableOpenDataStorage<V> {

    /**
     * Puts a value into the cache.
     *
     * @param value the value
     * @return the number of cached values afterwards, -1 on failure
     */
    int cache(V value);

    /**
     * @return the number of cached values not yet written to the storage
     */
    int cachedSize();

    /**
     * Writes the cached values to the storage and empties the cache.
     *
     * @return true when values were written
     */
    boolean flush();

    /**
     * Drops the cached values that were not written yet.
     *
     * @return true when values were dropped
     */
    boolean clearCache();
}
