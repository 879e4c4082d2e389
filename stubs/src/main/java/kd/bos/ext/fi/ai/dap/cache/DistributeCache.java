// Stand-in for the host platform: a distributed text cache of one module, in memory.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Every key and value, sorted by key (the start program prints them). */
    public Map<String, String> entries() {
        return new TreeMap<>(values);
    }
}
