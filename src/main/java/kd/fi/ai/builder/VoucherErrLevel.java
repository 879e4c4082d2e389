package kd.fi.ai.builder;

/**
 * Severity of a report line: a warning leaves the voucher built, an error stops it.
 */
public enum VoucherErrLevel {

    Warning(1),

    Error(2);

    /**
     * Codes start at 1, so getValue() is always ordinal() plus 1.
     */
    private final int value;

    VoucherErrLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
