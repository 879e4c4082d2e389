// Stand-in for the host platform: the trace id of the current request (the thread name).
package kd.bos.trace.util;

public class TraceIdUtil {
    public static String getCurrentTraceIdString() {
        return Thread.currentThread().getName();
    }
}
