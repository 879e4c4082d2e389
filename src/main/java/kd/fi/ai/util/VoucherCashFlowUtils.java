package kd.fi.ai.util;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * Cash flow data of GL vouchers before they are saved.
 * <p>
 * A voucher shows a cash flow only when cash moves between a cash account (cash, bank or cash
 * equivalent) and another account: in a voucher without cash accounts, or with cash accounts only,
 * the main cash flow items of the entries are removed. An entry without an item carries no amount
 * or dimensions of it.
 */
public final class VoucherCashFlowUtils {

    private static final Log log = LogFactory.getLog(VoucherCashFlowUtils.class);

    private VoucherCashFlowUtils() {
    }

    /**
     * Works out the cash flow amounts of the entries that have an item but no amount yet (the
     * amount follows the entry's local amount, signed by the item's direction and the entry's
     * side), then clears what does not apply (see {@link #clearCashFlowAndSupData}).
     */
    public static void processCashFlowItem(GLVoucher voucher, IBuildVchContext context) {
        for (GLVoucherEntry entry : voucher.getEntryRows()) {
            long mainItem = value(entry.getMaincfitemID());
            // Only an item with a zero or null amount is filled; an amount already set is kept.
            if (mainItem != 0L && isZero(entry.getMaincfamount())) {
                CashFlowItem item = BaseDataLoader.loadCashflowItem(context, mainItem);
                // For an item that cannot be loaded the amount stays as it was.
                if (item != null) {
                    entry.setMaincfamount(mainAmount(entry, item));
                }
            }
            long supItem = value(entry.getSupcfitemID());
            if (supItem != 0L && isZero(entry.getSupcfamount())) {
                // supAmount reads the main amount, so the main amount must be worked out first.
                entry.setSupcfamount(supAmount(entry, context));
            }
        }
        // Clearing runs after the amounts are filled, so a voucher without cash movement ends with
        // zero main amounts even where one was just computed.
        clearCashFlowAndSupData(voucher, context, false);
    }

    /**
     * Removes the main cash flow items of a voucher without cash movement (no cash account, or
     * cash accounts only), and the amounts and dimensions of cash flow items from entries without
     * the item.
     */
    public static void clearCashFlowAndSupData(GLVoucher voucher, IBuildVchContext context, boolean showInfo) {
        boolean hasCash = false;
        // An empty voucher has neither cash nor only cash, so noCashFlow holds for it.
        boolean allCash = !voucher.getEntryRows().isEmpty();
        for (GLVoucherEntry entry : voucher.getEntryRows()) {
            boolean cash = isCashEntry(entry, context);
            hasCash |= cash;
            allCash &= cash;
        }
        // Bank against receivable keeps its items; bank against cash, or two expense accounts,
        // lose them.
        boolean noCashFlow = !hasCash || allCash;
        for (GLVoucherEntry entry : voucher.getEntryRows()) {
            if (noCashFlow) {
                entry.setMaincfitemID(0L);
            }
            // A null item is also set to 0 here.
            if (value(entry.getMaincfitemID()) == 0L) {
                entry.setMaincfitemID(0L);
                entry.setMaincfamount(BigDecimal.ZERO);
                entry.setMaincfassgrp(0L);
                entry.setMainGrpFlexData(null);
            }
            if (value(entry.getSupcfitemID()) == 0L) {
                entry.setSupcfitemID(0L);
                entry.setSupcfamount(BigDecimal.ZERO);
            }
        }
        if (showInfo) {
            log.info("--DAP--cash flow of voucher " + voucher.getId() + ": hasCash=" + hasCash + ", allCash=" + allCash);
        }
    }

    private static boolean isCashEntry(GLVoucherEntry entry, IBuildVchContext context) {
        // The entry's own flag is checked first; the account is loaded only when it is not set.
        if (entry.isCashAcct()) {
            return true;
        }
        AccountView account = BaseDataLoader.loadAccount(context, entry.getAccountId());
        return account != null && (account.isIscash() || account.isIsbank() || account.isIscashequivalent());
    }

    private static BigDecimal mainAmount(GLVoucherEntry entry, CashFlowItem item) {
        // For an entry with dcDirectory 1 and local amount 100 this gives -100, or 100 when the
        // item's direction is "o"; any other dcDirectory gives 100, or -100 with "o".
        BigDecimal direction = "o".equals(item.getDirection()) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        BigDecimal local = entry.getLocalAmount() == null ? BigDecimal.ZERO : entry.getLocalAmount();
        return entry.getDcDirectory() == 1 ? local.negate().multiply(direction) : local.multiply(direction);
    }

    private static BigDecimal supAmount(GLVoucherEntry entry, IBuildVchContext context) {
        BigDecimal debit = entry.getLocalDebit() == null ? BigDecimal.ZERO : entry.getLocalDebit();
        BigDecimal credit = entry.getLocalCredit() == null ? BigDecimal.ZERO : entry.getLocalCredit();
        AccountView account = BaseDataLoader.loadAccount(context, entry.getAccountId());
        // For issunyi accounts the amount is debit minus credit: debit 0 and credit 50 give -50.
        if (account != null && account.isIssunyi()) {
            return debit.subtract(credit);
        }
        long mainItem = value(entry.getMaincfitemID());
        if (mainItem != 0L) {
            CashFlowItem item = BaseDataLoader.loadCashflowItem(context, mainItem);
            if (item != null && entry.getMaincfamount() != null) {
                // Otherwise it follows the main amount, negated for an "o" item.
                return "o".equals(item.getDirection()) ? entry.getMaincfamount().negate() : entry.getMaincfamount();
            }
        }
        // Without a usable main item: credit minus debit, so debit 80 gives -80.
        return credit.subtract(debit);
    }

    private static long value(Long id) {
        // A null id is treated as 0, meaning no item.
        return id == null ? 0L : id;
    }

    private static boolean isZero(BigDecimal amount) {
        // A null amount counts as zero, so it gets filled.
        return amount == null || amount.signum() == 0;
    }
}
