package kd.fi.v2.fah.utils;

import java.util.Date;

/**
 * Date value helpers.
 */
public final class DateValueUtils {

    private DateValueUtils() {
    }

    /**
     * Formats the date with the pattern, e.g. "yyyy.MM.dd HH:mm:ss"; a null pattern gives
     * yyyy-MM-dd, and a null date gives null.
     */
    public static String dateToString(Date date, String pattern) {
        // The null check here means the delegate always receives a date; the pattern is passed on
        // as given.
        return date == null ? null : ICommonDataValueUtil.dateToString(date, pattern);
    }
}
