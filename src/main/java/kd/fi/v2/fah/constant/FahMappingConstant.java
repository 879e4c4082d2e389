package kd.fi.v2.fah.constant;

import java.util.Calendar;
import java.util.Date;

/**
 * Constants of value sets and value mappings.
 */
public final class FahMappingConstant {

    /**
     * Default start of validity, used when an imported row has no effect date.
     */
    public static final Date effectDate = buildDate(1900, Calendar.JANUARY, 1);

    /**
     * Default end of validity, used when an imported row has no expire date.
     */
    public static final Date expireDate = buildDate(2999, Calendar.DECEMBER, 31);

    private FahMappingConstant() {
    }

    private static Date buildDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including the time of day, so both dates fall at midnight in
        // the JVM's default time zone.
        calendar.clear();
        // Months are zero-based, so the Calendar month constants are used.
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
