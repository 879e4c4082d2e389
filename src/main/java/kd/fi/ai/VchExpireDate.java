package kd.fi.ai;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * A date setting of the voucher template (voucher date, business date). The source type says where
 * the date comes from: "fix" (the constant date), "exp" (a formula or a single bill field), the
 * current date ("newdate") or the last day of the book's current period ("lastdate"); the
 * conditional rules inherited from VchFormulaFilterset are used when none of these gives a date.
 */
@DataEntityTypeAttribute(name = "VchExpireDate")
public class VchExpireDate extends VchFormulaFilterset {

    private static final long serialVersionUID = 1L;

    private static final String FIX = "fix";

    private static final String NEW_DATE = "newdate";

    private static final String LAST_DATE = "lastdate";

    /**
     * A property path such as "bizdate" or "entry.bizdate".
     */
    private static final Pattern FIELD_PATH = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*$");

    private String sourcetype;

    private Date constDate;

    /**
     * The formula, the bill field, or the keyword newdate/lastdate.
     */
    private String exp;

    /**
     * Display text of the expression.
     */
    private String dateName;

    @SimplePropertyAttribute(name = "Sourcetype")
    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    @SimplePropertyAttribute(name = "ConstDate")
    public Date getConstDate() {
        return constDate;
    }

    public void setConstDate(Date constDate) {
        this.constDate = constDate;
    }

    @SimplePropertyAttribute(name = "Exp")
    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    @SimplePropertyAttribute(name = "DateName")
    public String getDateName() {
        return dateName;
    }

    public void setDateName(String dateName) {
        this.dateName = dateName;
    }

    public boolean ifFix() {
        return FIX.equalsIgnoreCase(sourcetype);
    }

    public boolean ifNewDate() {
        // Also true when sourcetype is something else but exp holds the keyword. The check trims
        // and ignores case, so sourcetype "exp" with exp " NewDate " counts.
        return NEW_DATE.equalsIgnoreCase(sourcetype) || NEW_DATE.equalsIgnoreCase(trimmedExp());
    }

    public boolean ifLastDate() {
        return LAST_DATE.equalsIgnoreCase(sourcetype) || LAST_DATE.equalsIgnoreCase(trimmedExp());
    }

    /**
     * The bill field the date is read from when the setting is exactly one field, so that it can
     * be used in a query filter; null for a fixed date, the current or last date, a formula or
     * conditional rules.
     */
    public String getSingleField() {
        // Fixed and keyword settings, and any conditional rule, rule out a single field even when
        // exp names one.
        if (ifFix() || ifNewDate() || ifLastDate() || !getItems().isEmpty()) {
            return null;
        }
        String field = trimmedExp();
        // Only plain dotted names pass. "entry.bizdate" gives itself, while "bizdate+1", "a..b" or
        // a blank exp give null.
        return field != null && FIELD_PATH.matcher(field).matches() ? field : null;
    }

    /**
     * Display text of the current date setting.
     */
    public static String newDateAlias() {
        return ResManager.loadKDString("当前日期", "VchExpireDate_0", "fi-ai-common");
    }

    /**
     * Display text of the last day of the current period.
     */
    public static String lastDateAlias() {
        return ResManager.loadKDString("当期最后一天", "VchExpireDate_1", "fi-ai-common");
    }

    /**
     * The current time as a clock in the current user's time zone shows it, as a date in the time
     * zone of this server; for example 01:00 on the 2nd for the user while the server is still on
     * the 1st gives the 2nd. Without a user time zone it is the server's current time.
     */
    public static Date getNowByUserTimeZone() {
        Date now = new Date();
        TimeZone userTimeZone = InteServiceHelper.getUserTimeZone(RequestContext.get().getCurrUserId());
        if (userTimeZone == null) {
            return now;
        }
        long time = now.getTime();
        // Example: the user is on UTC+8 and the server on UTC, so the offset is +8h and 17:00 on
        // the 1st becomes 01:00 on the 2nd. Both offsets are taken at the current instant, so
        // daylight saving in force now is applied. The result shows the user's clock reading, not
        // the true instant.
        int offset = userTimeZone.getOffset(time) - TimeZone.getDefault().getOffset(time);
        return new Date(time + offset);
    }

    /**
     * The setting as text; blank when nothing is set.
     */
    @Override
    public String toString() {
        // Precedence is exp, then constDate, then dateName, then sourcetype. A "fix" setting that
        // still holds an exp therefore prints the exp.
        if (StringUtils.isNotBlank(exp)) {
            return exp;
        }
        if (constDate != null) {
            // SimpleDateFormat is not thread-safe, so a new one is built on each call. It formats
            // in the server's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").format(constDate);
        }
        if (StringUtils.isNotBlank(dateName)) {
            return dateName;
        }
        return sourcetype == null ? "" : sourcetype;
    }

    private String trimmedExp() {
        return exp == null ? null : exp.trim();
    }
}
