package kd.fi.ai.mservice.builder.buildresult;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Common view of business and general-ledger vouchers used by numbering, sorting and saving.
 *
 * @param <T> type of the entry rows
 */
public interface IVoucher<T extends IVoucherEntry> {

    /**
     * The voucher id is a primitive long, while entry ids are boxed Long and may be null.
     */
    long getId();

    void setId(long id);

    String getNumber();

    void setNumber(String number);

    Long getOrgId();

    Long getBookId();

    Long getPeriodId();

    long getVchTypeId();

    Date getBookedDate();

    Date getBizDate();

    String getSourceType();

    /**
     * Entity number of the source bill.
     */
    String getSourceBill();

    long getSourceBillId();

    String getSourceBillNo();

    /**
     * Whether the voucher is submitted right after it is saved.
     */
    boolean getIssubmit();

    /**
     * Filled from the first row's explanation.
     */
    void setVdescription(String vdescription);

    List<T> getEntryRows();

    /**
     * Converts the voucher to the data object of its entity, with its entry rows.
     */
    DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext);

    /**
     * Converts the voucher to a data object of the given entity, with its entry rows.
     */
    DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext, String entityNumber);
}
