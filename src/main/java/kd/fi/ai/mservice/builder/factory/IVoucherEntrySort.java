package kd.fi.ai.mservice.builder.factory;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;

/**
 * Puts the entry rows of a voucher in the order the template asks for.
 */
public interface IVoucherEntrySort {

    /**
     * Sorts the voucher's entry rows in place.
     */
    void SortVchEntryRows(IVoucher<?> voucher);
}
