/*
 * Validates the header of a newly built business voucher and, when any check fails, marks the bill
 * result so that neither the business voucher nor the general-ledger voucher is built and the
 * result carries an exception status. The checks run as one short-circuit chain in a fixed order:
 * voucher type, business date against booked date, book enabled, duplicate custom key, then closed
 * period. Each failing check writes one error report detail and returns false, so later checks do
 * not run. Normalized dates are shared through the task context's short-date cache, and book type
 * and organization per book are kept in the local cache.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DateUtil;
import kd.fi.bd.business.service.book.OpenedPeriodService;

/**
 * description:凭证头校验
 */
public class CheckVoucherHeader extends AbstractSingleBillAction {

    public CheckVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BizVoucher vch = billResult.getNewBizVoucher();
        // All three flags are set together on any failure, so a rejected header stops both voucher
        // builds for this bill.
        if (!checkVchHead(vch)) {
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            billResult.setExStatus(true);
        }
    }

    /**
     * Because && short-circuits, only the first failing check is reported for a voucher.
     */
    private boolean checkVchHead(BizVoucher vch) {
        //checkVchTypeId需要前置，vchTypeId==0 时终止后续校验
        return checkVchTypeId(vch) && checkBizDate(vch) && checkPeriod(vch) && checkCustomkey(vch) && checkHisPeriod(vch);
    }

    /**
     * Skipped entirely when the task builds from the middle layer or is a template preview
     * voucher. Book info and period start come from the task context, not from the voucher's own
     * book id.
     */
    private boolean checkHisPeriod(BizVoucher vch) {
        //记账日期早于当前期间开始日期且不属于未结账期间时，不允许生成凭证
        if (!taskContext.isBuildBizvoucherFromMidle() && !taskContext.isVchTemplatePreVoucher()) {
            AcctBookInfo bookInfo = taskContext.getBookInfo();
            Date currentPeriodBeginDate = bookInfo.getCurrentPeriodBeginDate();

            List<Long> periodIds = OpenedPeriodService.getOpenedPeriodIds(bookInfo.getAcctOrgId(),
                    bookInfo.getBookTypeId());
            //凭证期间为未结账期间，允许生成。
            if (periodIds.contains(vch.getPeriodId())) {
                return true;

            }
            // Example: the current period begins on the 1st, the voucher is booked on the 28th of
            // the prior month, and its period is not open, so it is rejected. A booked date equal
            // to the begin date passes, because after() is strict.
            Date bookedDate = vch.getBookedDate();
            if (currentPeriodBeginDate.after(bookedDate)) {
                String msg = ResManager.loadKDString("不能生成已结账期间的凭证。",
                        "CheckVoucherHeader_8",
                        "fi-ai-mservice");
                WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, msg);
                return false;
            }
        }
        return true;
    }

    private boolean checkCustomkey(BizVoucher vch) {
        // Skipped when building from the middle layer.
        if (!taskContext.isBuildBizvoucherFromMidle()) {
            Map<String, Map<String, Object>> customKey = taskContext.getCustomKey();
            Set<String> customkeyCol = taskContext.getDulipyCustomkeyCol();
            String opr = taskContext.getOpr();
            String customkey = DapBuildVoucherCommonUtil.getCustomKey(vch, customKey, opr);
            Long orgId = 0L;
            Long booktypeId = 0L;
            //缓存账簿对应的"账簿类型-核算组织"
            LocalCacheKey k = LocalCacheKey.getCacheKey(CacheModule.aiBuildVchWizard, "checkcustomkey", vch.getBookId());
            // The cached value has the form "booktypeId-orgId". For example, "12-34" yields book
            // type 12 and organization 34.
            String booktypeAndorg = DapLocalCache.get(k, String.class);
            if (booktypeAndorg != null) {
                String[] split = booktypeAndorg.split("-");
                booktypeId = Long.parseLong(split[0]);
                orgId = Long.parseLong(split[1]);
            } else {
                // If the book is absent, both ids stay 0 and nothing is cached, so the lookup is
                // repeated for the next voucher of that book.
                AcctBookInfo acctBookInfo = context.getBooks().get(vch.getBookId());
                if (acctBookInfo != null) {
                    orgId = acctBookInfo.getAcctOrgId();
                    booktypeId = acctBookInfo.getBookTypeId();
                    String value = booktypeId + "-" + orgId;
                    DapLocalCache.put(k, value);
                }
            }

            // The duplicate key combines source bill, source bill id, book type, organization,
            // re-operation and custom key. It is matched against the set of keys already used.
            String dulipyCustomKey = DapBuildVoucherCommonUtil.getParseDulipyCustomKey(vch.getSourceBill(),
                    vch.getSourceBillId(),
                    booktypeId,
                    orgId, taskContext.getReOper(), customkey);
            if (customkeyCol.contains(dulipyCustomKey)) {
                String msg = ResManager.loadKDString("已生成自定义组合条件相同的凭证，无法重复生成。（组合条件："
                                + "业务单据+业务单据ID+账簿+关联操作+自定义标识）",
                        "CheckVoucherHeader_6",
                        "fi-ai-mservice");
                WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error, msg);
                return false;
            }
        }
        return true;
    }

    private boolean checkPeriod(BizVoucher vch) {
        AcctBookInfo bookInfo = taskContext.getBookInfo();
        // Despite the method name, only the book's enabled flag is checked here.
        if (!bookInfo.isEnable()) {
            String msg = ResManager.loadKDString("不能生成已经禁用账簿的凭证。",
                    "CheckVoucherHeader_0",
                    "fi-ai-mservice");
            WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, msg);
            return false;
        }
        return true;
    }

    private boolean checkBizDate(BizVoucher vch) {
        Date bizDate = vch.getBizDate();
        Date bookDate = vch.getBookedDate();
        SimpleDateFormat sdf = DateUtil.getShortFormat();
        try {
            // The cache maps an original date to its format-then-parse result, which keeps only
            // the fields the short format prints. The key is the voucher's original date because
            // bizDate is reassigned below.
            if (taskContext.getShortDataCache().containsKey(bizDate)) {
                bizDate = taskContext.getShortDataCache().get(bizDate);
            } else {
                bizDate = sdf.parse(sdf.format(bizDate));
                taskContext.getShortDataCache().put(vch.getBizDate(), bizDate);
            }

            if (taskContext.getShortDataCache().containsKey(bookDate)) {
                bookDate = taskContext.getShortDataCache().get(bookDate);
            } else {
                bookDate = sdf.parse(sdf.format(bookDate));
                taskContext.getShortDataCache().put(vch.getBookedDate(), bookDate);
            }

            // Equal normalized dates pass; only a business date strictly later than the booked
            // date is rejected.
            if (bizDate.after(bookDate)) {
                String msg = ResManager.loadKDString("凭证业务日期不得晚于记账日期。",
                        "CheckVoucherHeader_2",
                        "fi-ai-mservice");
                WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, msg);
                return false;
            }
            return true;
        } catch (ParseException e) {
            // A parse failure is reported as an error carrying the exception message, and the
            // voucher is rejected.
            String msg = String.format(ResManager.loadKDString("业务日期或记账日期格式化异常%s。",
                    "CheckVoucherHeader_3",
                    "fi-ai-mservice"),
                    e.getMessage());
            WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, msg);
            return false;
        }
    }

    private boolean checkVchTypeId(BizVoucher vch) {
        // A type id of 0 means no voucher type was resolved. It is both logged as a warning and
        // reported as an error.
        if (vch.getVchTypeId() == 0) {
            String logMessage = ResManager.loadKDString("凭证类型未获取到值，请检查对应模板配置。",
                    "CheckVoucherHeader_4",
                    "fi-ai-mservice");

            WriteWarnLog(logMessage);
            WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, logMessage);
            return false;
        }
        return true;
    }
}
