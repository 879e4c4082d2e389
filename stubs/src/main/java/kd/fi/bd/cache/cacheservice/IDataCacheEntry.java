// Stand-in for another application's code: a cache region that keeps values under text keys for a limited time.
package kd.fi.bd.cache.cacheservice;

public interface IDataCacheEntry {

    /** The value under the key, or null when it is missing or has expired. */
    Object get(String key);

    /** Keeps the value under the key for the given number of seconds; 0 or less keeps it without limit. */
    void put(String key, Object value, int expiredSeconds);

    void remove(String key);
}
