package kd.fi.ai.mservice.builder.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.fi.ai.AccountView;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplEntryOrder;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * Gives the entry-row sort a template asks for: one of the built-in entry orders, or a sort set
 * field by field. Sorting is stable, so rows that compare equal keep their order.
 */
public final class EntrySortFactory {

    private EntrySortFactory() {
    }

    /**
     * The built-in entry order with the given value (see {@link VchTplEntryOrder}): template entry
     * order, debit rows before credit rows, or account number. Null for any other value.
     */
    public static IVoucherEntrySort getEntrySort(int sortType, ISingleTaskContext taskContext) {
        Comparator<IVoucherEntry> order;
        if (sortType == VchTplEntryOrder.TplEntrySeq.getValue()) {
            order = Comparator.comparingInt(IVoucherEntry::getTplEntrySeq);
        } else if (sortType == VchTplEntryOrder.DebitFirst.getValue()) {
            // Debit rows (direction 1) get key 0 and sort first, and ties keep template entry
            // order. For example, seq 1 credit, seq 2 debit and seq 3 debit become 2, 3, 1.
            order = Comparator.comparingInt(EntrySortFactory::debitFirst)
                    .thenComparingInt(IVoucherEntry::getTplEntrySeq);
        } else if (sortType == VchTplEntryOrder.AccountNumber.getValue()) {
            // The account is loaded for every comparison, so one row's account may be looked up
            // many times in one sort. Rows with no account number compare as the empty string and
            // sort first.
            order = Comparator.comparing(row -> accountNumber(row, taskContext));
        } else {
            // Returns null rather than a no-op sort, so callers must check before using the
            // result.
            return null;
        }
        return sortBy(order);
    }

    /**
     * A sort by the fields of the option, the first field first, each ascending unless listed as
     * descending. Known fields: "dc" (debit first), "account.number", "account" (id), "tplentryseq",
     * "edescription", "debitlocal" and "creditlocal"; other fields leave the order as it is. Null
     * when the option has no fields.
     */
    public static IVoucherEntrySort getEntryNewSort(VchTplEntryNewSortOption option, ISingleTaskContext taskContext) {
        if (option == null || option.getSortFields().isEmpty()) {
            return null;
        }
        List<Comparator<IVoucherEntry>> fieldOrders = new ArrayList<>();
        for (String field : option.getSortFields()) {
            Comparator<IVoucherEntry> fieldOrder = fieldOrder(field, taskContext);
            if (fieldOrder == null) {
                // An unknown field is skipped rather than failing. If every field is unknown, null
                // is returned below.
                continue;
            }
            if (option.getDescFields().contains(field)) {
                // reversed() flips this field's whole order, including nullsFirst, so its nulls
                // then sort last.
                fieldOrder = fieldOrder.reversed();
            }
            fieldOrders.add(fieldOrder);
        }
        if (fieldOrders.isEmpty()) {
            return null;
        }
        Comparator<IVoucherEntry> order = fieldOrders.get(0);
        for (int i = 1; i < fieldOrders.size(); i++) {
            // Each later field only breaks ties left by the fields before it.
            order = order.thenComparing(fieldOrders.get(i));
        }
        return sortBy(order);
    }

    private static Comparator<IVoucherEntry> fieldOrder(String field, ISingleTaskContext taskContext) {
        // Matching ignores case and surrounding spaces. The descending check in getEntryNewSort
        // uses the raw field string, so a field listed as descending must match its sort-field
        // entry exactly.
        switch (field.trim().toLowerCase()) {
            case "dc":
            case "entrydc":
                return Comparator.comparingInt(EntrySortFactory::debitFirst);
            case "account.number":
                return Comparator.comparing(row -> accountNumber(row, taskContext));
            case "account":
            case "account.id":
                return Comparator.comparingLong(IVoucherEntry::getAccountId);
            case "tplentryseq":
            case "seq":
                return Comparator.comparingInt(IVoucherEntry::getTplEntrySeq);
            case "edescription":
            case "description":
                return Comparator.comparing(IVoucherEntry::getDescription,
                        Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            case "debitlocal":
                return Comparator.comparing(IVoucherEntry::getLocalDebit,
                        Comparator.nullsFirst(Comparator.<BigDecimal>naturalOrder()));
            case "creditlocal":
                return Comparator.comparing(IVoucherEntry::getLocalCredit,
                        Comparator.nullsFirst(Comparator.<BigDecimal>naturalOrder()));
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static IVoucherEntrySort sortBy(Comparator<IVoucherEntry> order) {
        // Sorts the voucher's own row list in place. It must be a modifiable List of
        // IVoucherEntry, or the cast or the sort throws.
        return voucher -> ((List<IVoucherEntry>) voucher.getEntryRows()).sort(order);
    }

    /**
     * 0 for a debit row, 1 for a credit row.
     */
    private static int debitFirst(IVoucherEntry row) {
        // Any direction other than 1 counts as credit.
        return row.getDcDirectory() == 1 ? 0 : 1;
    }

    /**
     * Number of the row's account, empty when the account is not found.
     */
    private static String accountNumber(IVoucherEntry row, ISingleTaskContext taskContext) {
        AccountView account = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), row.getAccountId());
        // The empty string sorts before every non-empty number in natural String order.
        return account == null || account.getNumber() == null ? "" : String.valueOf(account.getNumber());
    }
}
