// Stand-in for the host platform: configuration values, read from the JVM's system properties.
package kd.bos.util;

public class ConfigurationUtil {
    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, Object defaultValue) {
        return System.getProperty(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static Integer getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
