/*
 * Fills the amount-related fields of one voucher entry row: currency, exchange rate, original and
 * local amounts with their auto-calculate flags, debit or credit direction, cash-flow items, and
 * quantity data. Each value comes from its own get-handle on the entry compiler, read from the
 * same source row and extension row. The handle reads the account id already on the row, such as
 * the one AccountSetHandle writes, to decide whether quantity, price and unit are filled. Report
 * debit and credit start at zero, and the main currency comes from the book.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.flex.FlexEntireData;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.CashFlowMainAsstUtil;

/**
 * Amount step of entry building; it reads the account id already on the entry row.
 */
public class AmountSetHandle extends SetEntryValueHandle {

    public AmountSetHandle(ISingleTaskContext singleTaskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(singleTaskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
                                   TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow,
                                   Map<String,DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        //币别
        long oriCurrencyId = tplEntryCompiler.getOriCurrencyGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
        //汇率
        boolean isAutoCalRate = tplEntryCompiler.getRateGetHandle().isAutoCal();
        // One rate is read here and stored below as both the local and the report exchange rate.
        BigDecimal rate = tplEntryCompiler.getRateGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);

        boolean isAutoCalOriAmount = tplEntryCompiler.getOriAmountGetHandle().isAutoCal();
        //原币金额
        BigDecimal oriAmount = tplEntryCompiler.getOriAmountGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
        //本币金额
        boolean isAutoCalLocalAmount = tplEntryCompiler.getAmountGetHandle().isAutoCal();
        BigDecimal localAmount = tplEntryCompiler.getAmountGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
        //借贷方向
        int dcDirectory = tplEntryCompiler.getDcGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
        // Both cash-flow handles get the booked date before reading, so the items resolve as of
        // the voucher date.
        tplEntryCompiler.getCashflowGetHandle().setBookDate(voucherHeader.getBookedDate());
        tplEntryCompiler.getSuppcfitemGetHandle().setBookDate(voucherHeader.getBookedDate());
        long maincfitemid = tplEntryCompiler.getCashflowGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
        long supcfitemid = tplEntryCompiler.getSuppcfitemGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
        //存储现金流量主项
        if (maincfitemid != 0 && !taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
            // A main cash-flow item is stored only when it is non-zero and the book does not flag
            // cash-flow items for removal; its dimensions are then filled as well.
            voucherEntryRow.setMaincfitemID(maincfitemid);
            //现金流量主表维度
            MainAsstGetHandle mainAsstGetHandle = tplEntryCompiler.getMainAsstGetHandle();
            // Main-item dimensions are read at the booked date and applied to the row by
            // CashFlowMainAsstUtil for this item.
            mainAsstGetHandle.setBookDate(voucherHeader.getBookedDate());
            FlexEntireData flexEntireData = mainAsstGetHandle.GetVchFldValue(fldProperties, sourceRow,extRow);
            new CashFlowMainAsstUtil(voucherEntryRow, maincfitemid, taskContext).getMainAsst(flexEntireData);
        }
        //存储现金流量附表项
        if (supcfitemid != 0) {
            // The supplementary item is stored whenever it is non-zero, even when the main item
            // was skipped above.
            voucherEntryRow.setSupcfitemID(supcfitemid);
        }

        voucherEntryRow.setOriCurrencyId(oriCurrencyId);
        voucherEntryRow.setAutoCalRate(isAutoCalRate);
        // The local and report exchange rates receive the same value.
        voucherEntryRow.setLocalExchangeRate(rate);
        voucherEntryRow.setReportExchangeRate(rate);
        voucherEntryRow.setAutoCalOriAmount(isAutoCalOriAmount);
        voucherEntryRow.setOriAmount(oriAmount);
        voucherEntryRow.setAutoCalLocalAmount(isAutoCalLocalAmount);
        voucherEntryRow.setLocalAmount(localAmount);
        voucherEntryRow.setDcDirectory(dcDirectory);
        // An entry whose account was never set gets an empty account, which is not quantity-tracked.
        AccountView loadAccount = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), voucherEntryRow.getAccountId());
        // Quantity, price and unit are read only for a quantity-tracked account; every other
        // account gets zero for all three.
        if (loadAccount.isIsqty()) {
            //数量
            voucherEntryRow.setQty(tplEntryCompiler.getQtyGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow));
            //单价
            voucherEntryRow.setPrice(tplEntryCompiler.getPriceGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow));

            //计量单位
            voucherEntryRow.setUnitId(tplEntryCompiler.getMeasureUnitGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow));

        } else {
            //数量，单价，计量单位都默认为0
            voucherEntryRow.setQty(BigDecimal.ZERO);
            voucherEntryRow.setPrice(BigDecimal.ZERO);
            voucherEntryRow.setUnitId(0L);
        }

        // Report debit and credit always start at zero here, whatever the amounts are.
        voucherEntryRow.setReportCredit(BigDecimal.ZERO);
        voucherEntryRow.setReportDebit(BigDecimal.ZERO);
        // The main organization currency is the book's currency, not the entry's original
        // currency.
        voucherEntryRow.setMainOrgCurrencyId(taskContext.getBookInfo().getCyId());

        // The profit-row flag is read from its own handle as a long and stored unchanged.
        long profitRowFlag = tplEntryCompiler.getProfitRowFlagGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
        voucherEntryRow.setProfit(profitRowFlag);

    }
}
