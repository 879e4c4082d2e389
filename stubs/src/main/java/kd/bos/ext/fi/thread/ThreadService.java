// Stand-in for the host platform: the finance thread pool, a plain executor.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadService {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fi-thread");
        t.setDaemon(true);
        return t;
    });

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return POOL.submit(task);
    }
}
