package kd.fi.ai.mservice.builder.factory;

import java.util.List;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * Puts the vouchers of a task in the order they are given ids and numbers.
 */
public interface IVoucherSort {

    /**
     * Sorts the list in place.
     */
    void SortVchRows(List<IVoucher<? extends IVoucherEntry>> vouchers);
}
