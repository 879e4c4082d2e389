package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;

/**
 * Common view of the entry rows of business and general-ledger vouchers, used when rows are
 * numbered, given their ids and sorted.
 */
public interface IVoucherEntry {

    /**
     * Id of the voucher the row belongs to.
     */
    Long getId();

    /**
     * Boxed, so null until the row is given its voucher's id.
     */
    void setId(Long id);

    /**
     * Id of the row itself.
     */
    Long getEntryId();

    /**
     * Boxed, so null until the row is given its own id.
     */
    void setEntryId(Long entryId);

    int getSeq();

    /**
     * Position of the row within its voucher.
     */
    void setSeq(int seq);

    /**
     * Explanation of the row; the first row's explanation becomes the voucher description.
     */
    String getDescription();

    long getAccountId();

    /**
     * Direction: 1 debit, -1 credit.
     */
    int getDcDirectory();

    /**
     * Seq of the template entry the row was built from.
     */
    int getTplEntrySeq();

    BigDecimal getLocalDebit();

    BigDecimal getLocalCredit();
}
