package kd.fi.ai.builder;

/**
 * The part of a voucher a report line is about.
 */
public enum VoucherCheckItem {

    Other(0),

    Bill(1),

    VoucherType(2),

    Account(3),

    AcctItem(4),

    Currency(5),

    Rate(6),

    Amount(7),

    AccountAndCurrency(8);

    /**
     * Each value equals the constant's position in the enum, from Other at 0 to AccountAndCurrency
     * at 8.
     */
    private final int value;

    VoucherCheckItem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
