// Stand-in for the host platform: keeps temporary files and hands back their address.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);
}
