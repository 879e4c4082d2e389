/*
 * Base class for fixed-asset bill voucher-build plugins. validataVoucher nets each voucher's local
 * amounts per account and auxiliary-group pair. When no pair is left with a non-zero net, it
 * rejects the voucher with the subclass's getErrorMsg text and writes "A" to the source bill's
 * voucherflag. BuildBillFilter narrows the source bills of the fa_card_fin entity according to a
 * unified parameter, and subclasses only supply the message.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.plugin.AbstractBuildVchPlugin;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;

/**
 * @Description: 固定资产单据凭证构建插件抽象类
 */
public abstract class AbstractFaBillBVPlugin extends AbstractBuildVchPlugin {

    /**
     * Cloud and app ids passed with PARAM_KEY_CURPERIOD_SPLIT to FiBillParamUtil.getBooleanValue
     * in BuildBillFilter.
     */
    public static final String CLOUD_ID_FIN = "83bfebc8000002ac";
    public static final String APP_ID_FA = "83bfebc800001aac";

    /**
     * 统一参数 - 使用当期数据生成固定资产初始卡片凭证
     */
    public static final String PARAM_KEY_CURPERIOD_SPLIT = "split.currentperiod.enable";


    /**
     * Groups entries under the key "accountId-assgrpId" and sums each local amount multiplied by
     * dcDirectory, so opposite directions on the same pair cancel. Example: on account 5, group 7,
     * a row of 100 with dcDirectory 1 and a row of 100 with dcDirectory -1 give key "5-7" a net of
     * 0. Rows with a null local amount are skipped, and if no row remains the map is empty and the
     * voucher is rejected too.
     */
    public void validataVoucher(ValidateVoucherEventArgs eventArgs) {
        BizVoucher bizVoucher = eventArgs.getBizVoucher();
        List<BizVoucherEntry> entries = bizVoucher.getEntryRows();
        Map<String, BigDecimal> entryTemp = new HashMap<>(entries.size());
        for (BizVoucherEntry entry : entries) {
            long accountId = entry.getAccountId();
            String key = accountId + "-" + entry.getAssgrpId();
            int dcDirectory = entry.getDcDirectory();
            BigDecimal localAmount = entry.getLocalAmount();
            if (localAmount == null) {
                continue;
            }
            localAmount = localAmount.multiply(new BigDecimal(dcDirectory));
            BigDecimal amount = entryTemp.get(key);
            if (amount == null) {
                amount = localAmount;
            } else {
                amount = amount.add(localAmount);
            }
            entryTemp.put(key, amount);
        }
        // needVoucher turns true at the first non-zero net; compareTo is used so that scales such
        // as 0.00 and 0 both count as zero.
        boolean needVoucher = false;
        for (BigDecimal amount : entryTemp.values()) {
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                needVoucher = true;
                break;
            }
        }
        if (!needVoucher) {
            eventArgs.setValid(false);
            eventArgs.setErrorMsg(getErrorMsg());
            eventArgs.setErrorLevel(VoucherErrLevel.Error);
            String billNumber = bizVoucher.getSourceBill();
            long billId = bizVoucher.getSourceBillId();
            // Loads only the voucherflag field of the source bill by its id, and the flag is saved
            // only when exactly one bill comes back.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billNumber, "voucherflag",
                    new QFilter[]{new QFilter("id", "=", billId)});
            if (bills != null && bills.length == 1) {
                bills[0].set("voucherflag", "A");
                SaveServiceHelper.save(bills);
            }
        }
    }

    /**
     * Message set on the event when the voucher is rejected; the method is package-private, so
     * subclasses must live in this package.
     */
    abstract String getErrorMsg();

    /**
     * Adds a filter only when the source entity is fa_card_fin, compared case-insensitively, and
     * other entities stay unfiltered. The parameter is read before that check, with null as the
     * fourth argument.
     */
    @Override
    public void BuildBillFilter(BuildBillFilterEventArgs eventArgs) {
        String entityNumber = eventArgs.getTplContext().getSourceBill().getEntityNumber();
        List<QFilter> plugFilters = eventArgs.getPlugFilters();
        boolean finHasOriginalData = FiBillParamUtil.getBooleanValue(CLOUD_ID_FIN, APP_ID_FA, PARAM_KEY_CURPERIOD_SPLIT, null);
        if ("fa_card_fin".equalsIgnoreCase(entityNumber)) {
            if (finHasOriginalData) {
                // 只使用期初归集的原始数据
                plugFilters.add(new QFilter("originaldata", "=", true));
            } else {
                // When the parameter is off, a fixed condition on endperiod.id is added in place
                // of the originaldata filter.
                plugFilters.add(QFilter.of("endperiod.id = 99999999999"));
            }
        }
    }
}
