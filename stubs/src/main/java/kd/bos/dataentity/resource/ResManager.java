// Stand-in for the host platform: resource texts; the stand-in returns the given text itself.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String app) {
        return text;
    }

    public static String loadKDString(String text, String key, String app, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
