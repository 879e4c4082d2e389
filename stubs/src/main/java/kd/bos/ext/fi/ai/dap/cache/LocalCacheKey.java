// Stand-in for the host platform: a key of the voucher-generation local cache, made of a prefix and
// parts.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalCacheKey {
    private final List<Object> parts;

    private LocalCacheKey(List<Object> parts) {
        this.parts = parts;
    }

    public static LocalCacheKey getCacheKey(Object prefix, Object part) {
        List<Object> parts = new ArrayList<>();
        parts.add(prefix);
        if (part instanceof Object[]) {
            parts.addAll(Arrays.asList((Object[]) part));
        } else {
            parts.add(part);
        }
        return new LocalCacheKey(parts);
    }

    public static LocalCacheKey getCacheKey(Object prefix, String part1, Long part2) {
        return new LocalCacheKey(Arrays.asList(prefix, part1, part2));
    }

    public static LocalCacheKey getCacheKey(Object prefix, String part1, String part2, long part3) {
        return new LocalCacheKey(Arrays.asList(prefix, part1, part2, part3));
    }

    public static LocalCacheKey getCacheKey(Object prefix, String part1, Long part2, Long part3) {
        return new LocalCacheKey(Arrays.asList(prefix, part1, part2, part3));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalCacheKey && parts.equals(((LocalCacheKey) o).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return parts.toString();
    }
}
