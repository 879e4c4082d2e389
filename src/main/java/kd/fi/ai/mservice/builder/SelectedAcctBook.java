package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.builder.BuildVoucherType;

/**
 * An account book selected for voucher generation: the book, the business org it is used for, the
 * period, what is built (business vouchers, general-ledger vouchers or both), and the source bills
 * to build from.
 */
public class SelectedAcctBook implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * bookId and periodId are primitives and read 0 when never set, while bizOrgId is a Long and
     * may be null.
     */
    private long bookId;

    private Long bizOrgId;

    private long periodId;

    private BuildVoucherType buildVoucherType;

    /**
     * Whether general-ledger vouchers already built for the bills are replaced.
     */
    private boolean coverGLVoucher;

    /**
     * The list starts empty and has no setter, so callers add their bills to the returned list
     * itself. buildVoucherType stays null until it is set.
     */
    private List<SelectedSourceBill> selectedSourceBills = new ArrayList<>();

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public Long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(Long bizOrgId) {
        this.bizOrgId = bizOrgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    public boolean isCoverGLVoucher() {
        return coverGLVoucher;
    }

    public void setCoverGLVoucher(boolean coverGLVoucher) {
        this.coverGLVoucher = coverGLVoucher;
    }

    public List<SelectedSourceBill> getSelectedSourceBills() {
        return selectedSourceBills;
    }
}
