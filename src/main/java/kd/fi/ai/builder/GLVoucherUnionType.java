package kd.fi.ai.builder;

/**
 * How the vouchers built from the bills of a task are put together; the value selects the voucher
 * sort.
 */
public enum GLVoucherUnionType {

    /**
     * One voucher per source bill.
     */
    Single(1),

    /**
     * The vouchers of the bills are merged by the template's merge option.
     */
    Merge(2);

    private final int value;

    GLVoucherUnionType(int value) {
        this.value = value;
    }

    /**
     * Codes start at 1, not at the ordinal: Single is 1, Merge is 2.
     */
    public int getValue() {
        return value;
    }
}
