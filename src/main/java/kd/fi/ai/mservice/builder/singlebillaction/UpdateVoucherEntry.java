package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 生成分录后更新分录行：按模板未指定（自动计算）的取值补齐汇率、原币金额、本位币金额，
 * 补齐单价、折算汇率、现金类科目标记，并按凭证内顺序重排分录序号。
 * 现金流量项目及其金额随后由生成业务凭证动作统一处理。
 */
public class UpdateVoucherEntry extends AbstractSingleBillAction {

    /**
     * 汇率的精度
     */
    private static final int RATE_SCALE = 10;

    /**
     * 币别未设置金额精度时使用的精度
     */
    private static final int DEFAULT_AMOUNT_SCALE = 2;

    /**
     * 币别的金额精度，按币别缓存
     */
    private final Map<Long, Integer> amountScales = new HashMap<>(4);

    /**
     * 汇率表中的汇率，按 原币-本位币-日期 缓存
     */
    private final Map<String, BigDecimal> tableRates = new HashMap<>(4);

    public UpdateVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BizVoucher voucher = billResult.getNewBizVoucher();
        if (voucher == null) {
            return;
        }
        WriteInfoLog(ResManager.loadKDString("更新业务凭证分录的汇率、金额和序号", "UpdateVoucherEntry_0", "fi-ai-mservice"));
        AcctBookInfo book = taskContext.getBookInfo();
        // Numbering starts at 1 and runs over all rows of the voucher.
        int seq = 1;
        for (BizVoucherEntry row : voucher.getEntryRows()) {
            // Amounts are filled first, so the price below uses the calculated original amount.
            calculateAmounts(voucher, row, book);
            if (row.getMainOrgCurrencyId() == 0L) {
                row.setMainOrgCurrencyId(book.getCyId());
            }
            // Runs after the calculation, so a missing report rate takes the filled local rate.
            if (row.getReportExchangeRate() == null || row.getReportExchangeRate().signum() == 0) {
                row.setReportExchangeRate(row.getLocalExchangeRate());
            }
            // A quantity without a price gets the unit price of the original amount.
            BigDecimal qty = row.getQty();
            if (qty != null && qty.signum() != 0 && (row.getPrice() == null || row.getPrice().signum() == 0)
                    && row.getOriAmount() != null) {
                row.setPrice(row.getOriAmount().divide(qty, RATE_SCALE, RoundingMode.HALF_UP).abs());
            }
            // Account 0 or an account not found leaves the cash flag as it was.
            if (row.getAccountId() != 0L) {
                AccountView account = BaseDataLoader.loadAccount(context, row.getAccountId());
                if (account != null) {
                    row.setCashAcct(account.isIscash() || account.isIsbank() || account.isIscashequivalent());
                }
            }
            // Rows are numbered in voucher order; the numbers given per template entry repeat.
            row.setSeq(seq++);
        }
    }

    /**
     * Fills the values the template leaves to calculation. In the book currency the rate is 1 and
     * both amounts are equal. In another currency a missing local amount is the original amount
     * times the rate, a missing original amount the local amount divided by the rate, and a missing
     * rate is taken from the two amounts when both are given, otherwise from the book's exchange
     * rate table on the booked date.
     */
    private void calculateAmounts(BizVoucher voucher, BizVoucherEntry row, AcctBookInfo book) {
        BigDecimal ori = nvl(row.getOriAmount());
        BigDecimal local = nvl(row.getLocalAmount());
        BigDecimal rate = nvl(row.getLocalExchangeRate());
        boolean autoOri = row.isAutoCalOriAmount();
        boolean autoLocal = row.isAutoCalLocalAmount();

        // In the book currency, amounts are copied only when exactly one side is automatic. Both
        // or neither automatic leaves them as given.
        if (row.getOriCurrencyId() == book.getCyId()) {
            if (row.isAutoCalRate() || rate.signum() == 0) {
                rate = BigDecimal.ONE;
            }
            if (autoLocal && !autoOri) {
                local = ori;
            } else if (autoOri && !autoLocal) {
                ori = local;
            }
        } else {
            if (row.isAutoCalRate() || rate.signum() == 0) {
                // Worked example: original 100 and local 650 give rate 6.5000000000. A zero
                // original amount goes to the rate table instead.
                if (!autoOri && !autoLocal && ori.signum() != 0) {
                    rate = local.divide(ori, RATE_SCALE, RoundingMode.HALF_UP).abs();
                } else {
                    BigDecimal tableRate = getTableRate(row.getOriCurrencyId(), book, voucher.getBookedDate());
                    // With no table rate, the rate stays as given and may remain zero.
                    if (tableRate != null) {
                        rate = tableRate;
                    }
                }
            }
            if (autoLocal && !autoOri) {
                // Rounded to the book currency's scale: 33.33 × 7.1234 = 237.422922 → 237.42 at
                // scale 2.
                local = ori.multiply(rate).setScale(getAmountScale(book.getCyId()), RoundingMode.HALF_UP);
            } else if (autoOri && !autoLocal && rate.signum() != 0) {
                // With a zero rate the original amount is left as given.
                ori = local.divide(rate, getAmountScale(row.getOriCurrencyId()), RoundingMode.HALF_UP);
            }
        }
        row.setLocalExchangeRate(rate);
        row.setOriAmount(ori);
        row.setLocalAmount(local);
    }

    /**
     * The rate from the original currency to the book currency in the book's exchange rate table;
     * null when the table has none.
     */
    private BigDecimal getTableRate(long oriCurrencyId, AcctBookInfo book, Date date) {
        if (oriCurrencyId == 0L || book.getExchangeTableID() == 0L) {
            return null;
        }
        // Without a booked date the current time is used. The cache key holds milliseconds, so
        // each distinct instant is its own entry.
        Date rateDate = date == null ? new Date() : date;
        String key = oriCurrencyId + "-" + book.getCyId() + "-" + rateDate.getTime();
        if (tableRates.containsKey(key)) {
            return tableRates.get(key);
        }
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(book.getExchangeTableID(), oriCurrencyId,
                book.getCyId(), rateDate);
        // Null results are cached too (containsKey above), so a missing rate is not queried again.
        tableRates.put(key, rate);
        return rate;
    }

    private int getAmountScale(long currencyId) {
        Integer scale = amountScales.get(currencyId);
        if (scale == null) {
            // Currency 0 or a currency not loaded uses scale 2. The result is cached per currency
            // either way.
            DynamicObject currency = currencyId == 0L ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "amtprecision");
            scale = currency == null ? DEFAULT_AMOUNT_SCALE : currency.getInt("amtprecision");
            amountScales.put(currencyId, scale);
        }
        return scale;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
