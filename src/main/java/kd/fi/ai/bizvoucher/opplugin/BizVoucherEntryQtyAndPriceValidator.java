package kd.fi.ai.bizvoucher.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Quantity checks of a business voucher entry: an account kept in quantities needs a unit and a
 * quantity, so that the save check can compare unit price and quantity with the amounts.
 */
public final class BizVoucherEntryQtyAndPriceValidator {

    private BizVoucherEntryQtyAndPriceValidator() {
    }

    /**
     * Checks one entry of a voucher of the given org; returns the problems found, empty when none.
     */
    public static String validate(long orgId, DynamicObject entry) {
        DynamicObject account = entry.getDynamicObject("account");
        // An entry without an account, or whose account is not kept in quantities, passes with an
        // empty string, which appendEntryMsg ignores.
        if (account == null || !account.getBoolean("isqty")) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        int seq = entry.getInt("seq");
        String accountNumber = account.getString("number");
        // A unit id of 0 means no unit was chosen.
        if (entry.getLong("measureunit") == 0L) {
            msg.append(String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：计量单位未填写。",
                    "BizVoucherEntryQtyAndPriceValidator_0", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }
        BigDecimal quantity = entry.getBigDecimal("quantity");
        // Null and zero both count as missing, including a zero with scale such as 0.00. A
        // negative quantity passes this check.
        if (quantity == null || quantity.signum() == 0) {
            msg.append(String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：数量未填写。",
                    "BizVoucherEntryQtyAndPriceValidator_1", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }
        return msg.toString();
    }

    /**
     * Adds the problems of one entry to the voucher's entry message.
     */
    public static void appendEntryMsg(StringBuilder entryMsg, String msg) {
        // Messages are joined with no separator, so each text must carry its own ending.
        if (msg != null && !msg.isEmpty()) {
            entryMsg.append(msg);
        }
    }
}
