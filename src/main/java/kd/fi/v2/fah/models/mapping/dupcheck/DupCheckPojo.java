package kd.fi.v2.fah.models.mapping.dupcheck;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One input row of the mapping duplicate check: column values and validity period.
 * <p>
 * Two rows are duplicates when their column values are equal in order and their validity periods
 * overlap. A missing start or end date leaves that side of the period open.
 */
public class DupCheckPojo {

    /**
     * Start of the validity period. Null leaves the period open at the start.
     */
    private Date effectdate;

    /**
     * End of the validity period. Null leaves the period open at the end.
     */
    private Date expiredate;

    /**
     * Not used by isEqual, so rows with different serial numbers can still be duplicates.
     */
    private Integer serialNum;

    private List<Object> values;

    public DupCheckPojo() {
    }

    public void setEffectdate(Date effectdate) {
        this.effectdate = effectdate;
    }

    public void setExpiredate(Date expiredate) {
        this.expiredate = expiredate;
    }

    public Integer getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(Integer serialNum) {
        this.serialNum = serialNum;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    /**
     * @return true when the values are equal and the periods overlap
     */
    public boolean isEqual(DupCheckPojo other) {
        // A null row is never a duplicate.
        if (other == null) {
            return false;
        }
        // Lists are compared element by element in order, and two null value lists count as equal.
        return Objects.equals(values, other.values)
                && isDateRangeOverlapped(effectdate, expiredate, other.effectdate, other.expiredate);
    }

    /**
     * Both ends are inclusive, so a period ending on the day the other starts overlaps it.
     */
    public static boolean isDateRangeOverlapped(Date effectDate1, Date expireDate1, Date effectDate2, Date expireDate2) {
        // Compares at millisecond precision, so the ends touch only when both instants are
        // identical. A null on either side of a comparison makes that comparison pass.
        return (effectDate1 == null || expireDate2 == null || effectDate1.getTime() <= expireDate2.getTime())
                && (effectDate2 == null || expireDate1 == null || effectDate2.getTime() <= expireDate1.getTime());
    }
}
