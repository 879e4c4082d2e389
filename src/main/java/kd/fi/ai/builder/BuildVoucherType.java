package kd.fi.ai.builder;

/**
 * What a generation run builds for a book.
 */
public enum BuildVoucherType {

    /**
     * Business (event library) vouchers and GL vouchers.
     */
    BizAndGLVoucher(0),

    /**
     * Business vouchers only.
     */
    OnlyBizVoucher(1),

    /**
     * GL vouchers only, from the business vouchers already built.
     */
    OnlyGLVoucher(2),

    /**
     * Business and GL vouchers from the bill, both kept (the org's business voucher parameter
     * is on).
     */
    BillToBizAndGLVoucher(3),

    /**
     * Pre-vouchers.
     */
    preVoucher(4);

    private final int value;

    BuildVoucherType(int value) {
        this.value = value;
    }

    /**
     * The code (0 to 4) is kept apart from ordinal(), so reordering the constants does not change
     * it.
     */
    public int getValue() {
        return value;
    }
}
