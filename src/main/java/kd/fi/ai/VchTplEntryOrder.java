package kd.fi.ai;

/**
 * The built-in entry sort of a voucher template; its value is the sort type handed to the entry
 * sort factory.
 */
public enum VchTplEntryOrder {

    /**
     * As the entries are listed in the template.
     */
    TplEntrySeq(1),

    /**
     * Debit entries before credit entries, each side in template order.
     */
    DebitFirst(2),

    /**
     * By account number.
     */
    AccountNumber(3);

    private final int value;

    VchTplEntryOrder(int value) {
        this.value = value;
    }

    /**
     * Returns the fixed code, 1 to 3, not the ordinal, so reordering the constants leaves these
     * codes unchanged.
     */
    public int getValue() {
        return value;
    }
}
