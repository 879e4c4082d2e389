// Stand-in for the host platform: creates thread pools.
package kd.bos.threads;

import java.util.concurrent.Executors;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }
}
