// Stand-in for the host platform: date formatting.
package kd.bos.ext.fi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
