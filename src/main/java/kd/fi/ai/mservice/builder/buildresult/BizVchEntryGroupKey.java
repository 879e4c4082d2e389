package kd.fi.ai.mservice.builder.buildresult;

/**
 * Grouping key of business-voucher entry rows: rows with equal keys are folded into one row.
 */
public class BizVchEntryGroupKey extends AbstractGroupKey<BizVchEntryGroupKey> {

    private static final long serialVersionUID = 1L;

    /**
     * Empty key, filled part by part with add, as getGroupRegion does.
     */
    public BizVchEntryGroupKey() {
    }

    /**
     * Key built at once from the given parts, in that order.
     */
    public BizVchEntryGroupKey(Object... parts) {
        super(parts);
    }
}
