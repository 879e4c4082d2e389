// Stand-in for another application's code: whether debug tracing is on (system property
// fi.debugtrace).
package kd.fi.bd.util;

public class DebugTrace {
    public static boolean enable() {
        return Boolean.getBoolean("fi.debugtrace");
    }
}
