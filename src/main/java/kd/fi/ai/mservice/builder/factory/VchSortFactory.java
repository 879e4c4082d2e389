package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.Date;

import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * Gives the voucher sort for the way the vouchers of a template are put together.
 */
public final class VchSortFactory {

    private VchSortFactory() {
    }

    /**
     * One voucher per bill ({@link GLVoucherUnionType#Single}): by booked date, then by source bill
     * number. Merged vouchers ({@link GLVoucherUnionType#Merge}): by booked date, then by voucher
     * type. Null for any other value.
     */
    public static IVoucherSort getVchSort(int unionType) {
        // Null booked dates sort after every dated voucher; both orders start from this date
        // comparison.
        Comparator<IVoucher<? extends IVoucherEntry>> byDate = Comparator.comparing(IVoucher::getBookedDate,
                Comparator.nullsLast(Comparator.<Date>naturalOrder()));
        if (unionType == GLVoucherUnionType.Single.getValue()) {
            // Same-date vouchers fall back to source bill number as text, so "10" sorts before
            // "9"; null numbers go last.
            Comparator<IVoucher<? extends IVoucherEntry>> order = byDate.thenComparing(IVoucher::getSourceBillNo,
                    Comparator.nullsLast(Comparator.<String>naturalOrder()));
            // List.sort is stable, so vouchers equal on both keys keep the order they came in.
            return vouchers -> vouchers.sort(order);
        }
        if (unionType == GLVoucherUnionType.Merge.getValue()) {
            Comparator<IVoucher<? extends IVoucherEntry>> order = byDate
                    .thenComparingLong(IVoucher::getVchTypeId);
            return vouchers -> vouchers.sort(order);
        }
        return null;
    }
}
