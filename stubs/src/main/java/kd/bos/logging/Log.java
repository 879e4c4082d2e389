// Stand-in for the host platform: a logger; "{}" marks are filled with the arguments.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void error(Object message);

    void error(String message, Throwable e);

    void error(String format, Object... args);

    boolean isInfoEnabled();
}
