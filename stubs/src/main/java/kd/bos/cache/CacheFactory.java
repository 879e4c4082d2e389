// Stand-in for the host platform: the caches. Temporary files are written to a folder under the
// system temp directory; the address handed back is the file's URL.
package kd.bos.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final java.util.Map<String, LocalMemoryCache> localCaches = new java.util.concurrent.ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }

    public TempFileCache getTempFileCache() {
        return (name, in, timeoutSeconds) -> {
            try {
                Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "tempfilecache"));
                Path file = Files.createTempFile(dir, "", "-" + name);
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
