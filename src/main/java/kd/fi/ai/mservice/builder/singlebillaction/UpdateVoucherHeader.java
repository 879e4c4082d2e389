package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 分录检查之后刷新业务凭证头：本位币、业务日期、摘要、借贷方合计，以及检查不通过时的异常标记
 */
public class UpdateVoucherHeader extends AbstractSingleBillAction {

    public UpdateVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        // Without a new business voucher there is no header to refresh.
        BizVoucher voucher = billResult.getNewBizVoucher();
        if (voucher == null) {
            return;
        }
        WriteInfoLog(ResManager.loadKDString("刷新业务凭证头", "UpdateVoucherHeader_0", "fi-ai-mservice"));

        // A voucher whose checks failed is kept as an abnormal business voucher.
        voucher.setError(billResult.isExStatus());

        if (voucher.getLocalCurrencyId() == 0L) {
            // Local currency 0 falls back to the book currency.
            voucher.setLocalCurrencyId(taskContext.getBookInfo().getCyId());
        }
        if (voucher.getBizDate() == null) {
            // A missing business date takes the booked date.
            voucher.setBizDate(voucher.getBookedDate());
        }

        // The totals follow the rows as they are after the checks removed the invalid ones.
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        String firstDescription = null;
        for (BizVoucherEntry row : voucher.getEntryRows()) {
            // Totals are in local currency and are rebuilt from scratch on every run.
            debit = debit.add(row.getLocalDebit());
            credit = credit.add(row.getLocalCredit());
            // Only the first non-blank explanation in row order is kept.
            if (firstDescription == null && StringUtils.isNotBlank(row.getDescription())) {
                firstDescription = row.getDescription();
            }
        }
        voucher.setDebitlocamount(debit);
        voucher.setCreditlocamount(credit);

        // Without a description of its own the voucher takes the explanation of its first row.
        if (StringUtils.isBlank(voucher.getVdescription()) && firstDescription != null) {
            voucher.setVdescription(firstDescription);
        }
    }
}
