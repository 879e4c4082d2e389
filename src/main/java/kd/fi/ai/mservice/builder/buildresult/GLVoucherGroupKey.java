package kd.fi.ai.mservice.builder.buildresult;

/**
 * Grouping key of general-ledger voucher headers (org, book, period, voucher type, dates, merge fields, ...):
 * vouchers with equal keys are merged into one voucher.
 */
public class GLVoucherGroupKey extends AbstractGroupKey<GLVoucherGroupKey> {

    private static final long serialVersionUID = 1L;

    /**
     * Empty key, filled part by part with add.
     */
    public GLVoucherGroupKey() {
    }

    /**
     * Key built at once from the given parts, in that order.
     */
    public GLVoucherGroupKey(Object... parts) {
        super(parts);
    }
}
