package kd.fi.ai.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting period helpers.
 */
public final class PeriodUtil {

    private static final String SELECT = "id,number,name,begindate,enddate,periodtype.id periodtype";

    private PeriodUtil() {
    }

    /**
     * The period of the period type that holds the date (first and last day included), or null.
     * The book's current period is checked first.
     *
     * @param date the date
     * @param periodTypeId the period type of the book
     * @param currentPeriodId the book's current period
     */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId, long currentPeriodId) {
        if (date == null) {
            return null;
        }
        // The time is dropped so that any hour of a period's last day still falls in that period.
        Date day = dayStart(date);
        // 0 means no current period, and only the query by date is run.
        if (currentPeriodId != 0L) {
            DynamicObject current = QueryServiceHelper.queryOne("bd_period", SELECT,
                    new QFilter[] { new QFilter("id", "=", currentPeriodId) });
            // The current period is used only when it has the same period type and holds the day;
            // otherwise the query below decides.
            if (current != null && current.getLong("periodtype") == periodTypeId && contains(current, day)) {
                return current;
            }
        }
        QFilter[] filters = new QFilter[] { new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", day), new QFilter("enddate", ">=", day) };
        // Null when no period of this type holds the day.
        return QueryServiceHelper.queryOne("bd_period", SELECT, filters);
    }

    private static boolean contains(DynamicObject period, Date day) {
        Date begin = period.getDate("begindate");
        Date end = period.getDate("enddate");
        // Both bounds are inclusive and compared at day start; a period from 1 to 31 January holds
        // 31 January 23:59. A period missing either bound holds no day.
        return begin != null && end != null && !day.before(dayStart(begin)) && !day.after(dayStart(end));
    }

    private static Date dayStart(Date date) {
        // Uses the default time zone and locale of the JVM.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
