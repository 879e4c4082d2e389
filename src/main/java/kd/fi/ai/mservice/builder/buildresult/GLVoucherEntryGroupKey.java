package kd.fi.ai.mservice.builder.buildresult;

/**
 * Grouping key of general-ledger voucher entry rows (account, assist dimensions, currency, explanation, ...): rows of
 * vouchers being merged that have equal keys become one row.
 */
public class GLVoucherEntryGroupKey extends AbstractGroupKey<GLVoucherEntryGroupKey> {

    private static final long serialVersionUID = 1L;

    /**
     * Empty key, filled part by part with add.
     */
    public GLVoucherEntryGroupKey() {
    }

    /**
     * Key built at once from the given parts, in that order.
     */
    public GLVoucherEntryGroupKey(Object... parts) {
        super(parts);
    }
}
