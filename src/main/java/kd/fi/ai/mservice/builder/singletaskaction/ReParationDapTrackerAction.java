/*
 * Walks the book's historical business vouchers and, for each one merged into a general-ledger
 * voucher of this run, adds a tracker to the book result's tracker map keyed by source bill id,
 * unless that bill already has one. The trackers take the bill type, template, org and period from
 * the business voucher, and the book type, operator and re-operator from the task context. The
 * number added is logged.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBookResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 仅生成总账凭证时补齐单据与凭证的追踪关系：业务凭证合并为总账凭证后，为还没有追踪关系的源单
 * 按其业务凭证建立追踪关系，保存总账凭证时一并写入（凭证内码在保存时回填）
 */
public class ReParationDapTrackerAction extends AbstractSingleTaskAction {

    public ReParationDapTrackerAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始补齐单据与凭证的追踪关系", "ReParationDapTrackerAction_0", "fi-ai-mservice"));
        SingleBookResult bookResult = taskResult.getBookResult();
        Map<Long, DapTracker> trackers = bookResult.getDapTrackers();
        // One timestamp is taken before the loop, so every tracker added in this run has the same
        // creation date.
        Date now = new Date();
        int added = 0;
        for (BizVoucher bizVoucher : bookResult.getHistBizVouchers().values()) {
            // Only vouchers merged into a general-ledger voucher of this run get a relation.
            if (!bookResult.getBizGroupToGlMap().containsKey(bizVoucher.getTmpGuid())) {
                continue;
            }
            Long billId = bizVoucher.getSourceBillId();
            // Because the map is keyed by bill id, only the first of several business vouchers
            // from one bill creates a tracker, and trackers already present are left unchanged.
            // For example, vouchers A and B of bill 5, with no tracker yet, give one tracker built
            // from A.
            if (trackers.containsKey(billId)) {
                continue;
            }
            DapTracker tracker = new DapTracker();
            tracker.setBilltype(bizVoucher.getSourceBill());
            tracker.setSourcebillid(billId);
            tracker.setCreatedate(now);
            tracker.setVchtemplateid(bizVoucher.getTemplateId());
            tracker.setOrgid(bizVoucher.getOrgId());
            tracker.setBooktypeid(taskContext.getBookInfo().getBookTypeId());
            tracker.setPeriodid(bizVoucher.getPeriodId());
            tracker.setOper(taskContext.getOpr());
            tracker.setReoper(taskContext.getReOper());
            tracker.setCustomkey("");
            trackers.put(billId, tracker);
            added++;
        }
        String message = ResManager.loadKDString("共补齐{0}张单据的追踪关系", "ReParationDapTrackerAction_1", "fi-ai-mservice");
        WriteInfoLog(MessageFormat.format(message, added));
    }
}
