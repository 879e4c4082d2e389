package kd.fi.ai.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtil {

    private static final String Short_Pattern = "yyyy-MM-dd";

    private static final String Short2_Pattern = "yyyy/MM/dd";

    private DateUtil() {
    }

    /**
     * A new "yyyy-MM-dd" format on each call, because SimpleDateFormat is not thread safe.
     */
    public static SimpleDateFormat getShortFormat() {
        return new SimpleDateFormat(Short_Pattern);
    }

    /**
     * A new "yyyy/MM/dd" format on each call.
     */
    public static SimpleDateFormat getShort2Format() {
        return new SimpleDateFormat(Short2_Pattern);
    }

    /**
     * Whether date lies in the validity range [startDate, endDate]. The check is by day, so a date
     * on the last valid day counts whatever its time of day. A null bound leaves that side open, and
     * a null date is not restricted.
     */
    public static boolean isAffective(Date date, Date startDate, Date endDate) {
        if (date == null) {
            return true;
        }
        // Compared by calendar day in the default time zone, so the time of day is ignored on both
        // bounds.
        long day = dayOf(date);
        if (startDate != null && day < dayOf(startDate)) {
            return false;
        }
        return endDate == null || day <= dayOf(endDate);
    }

    /**
     * The date as a yyyyMMdd number, so days compare as numbers.
     */
    private static long dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // MONTH is zero based, hence the +1: month index 2, day 5 gives year * 10000 + 305.
        return calendar.get(Calendar.YEAR) * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100L
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
