package kd.fi.ai.mservice.builder.singletplaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 把当前模板要处理的单据（仅生成总账凭证时为已生成的业务凭证）拆分成若干任务，登记到进度器中，
 * 由 BuildVchEngine 逐个或并行执行
 */
public class SplitTaskAction extends AbstractSingleTemplateAction {

    /**
     * 每个任务处理的单据（业务凭证）数量
     */
    private static final int TASK_SIZE = 200;

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始拆分生成凭证任务", "SplitTaskAction_0", "fi-ai-mservice", new Object[0]));
        AcctBookInfo book = templateContext.getBook();
        int taskCount;
        // An only-GL build works on existing business vouchers; every other build type works on
        // source bills.
        if (book.getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
            taskCount = splitBizVoucherTasks();
        } else {
            taskCount = splitBillTasks();
        }
        String message = ResManager.loadKDString("凭证模板 {0} 共拆分为 {1} 个任务", "SplitTaskAction_1", "fi-ai-mservice",
                new Object[0]);
        WriteInfoLog(MessageFormat.format(message, templateContext.getVchTemplate().getId(), taskCount));
    }

    /**
     * One task per batch of source bills; the same bill is put into one task only.
     */
    private int splitBillTasks() {
        // The set drops repeated ids and keeps the first order, so a bill never lands in two
        // tasks.
        List<Object> billIds = new ArrayList<>(new LinkedHashSet<>(templateResult.getSrcBillIds()));
        int taskCount = 0;
        for (List<Object> batch : DapBuildVoucherCommonUtil.splitbatch(billIds, TASK_SIZE)) {
            SingleTaskInfo taskInfo = createTaskInfo();
            taskInfo.getSrcBillIds().addAll(batch);
            context.getProgresser().AddTask(taskInfo);
            taskCount++;
        }
        return taskCount;
    }

    /**
     * One task per batch of business vouchers still waiting for their general-ledger voucher. A
     * task carries the source bills of its own vouchers, so that the bills of a batch go with the
     * vouchers built from them.
     */
    private int splitBizVoucherTasks() {
        // Repeated voucher ids are dropped the same way, keeping the first order.
        List<Long> bizVoucherIds = new ArrayList<>(new LinkedHashSet<>(templateResult.getHistBizVoucherIds()));
        int taskCount = 0;
        for (List<Long> batch : DapBuildVoucherCommonUtil.splitbatch(bizVoucherIds, TASK_SIZE)) {
            SingleTaskInfo taskInfo = createTaskInfo();
            taskInfo.getHistBizVoucherIds().addAll(batch);
            // The bills are looked up per batch, so each task gets only the bills of its own
            // vouchers.
            taskInfo.getSrcBillIds().addAll(loadSourceBillIds(batch));
            context.getProgresser().AddTask(taskInfo);
            taskCount++;
        }
        return taskCount;
    }

    private SingleTaskInfo createTaskInfo() {
        SingleTaskInfo taskInfo = new SingleTaskInfo();
        // A random id keeps task ids distinct across templates and runs.
        taskInfo.setTaskId(UUID.randomUUID().toString());
        taskInfo.setBookId(templateContext.getBook().getBookId());
        taskInfo.setEntityNumber(templateContext.getSourceBill().getEntityNumber());
        taskInfo.setTemplateId(templateContext.getVchTemplate().getId());
        return taskInfo;
    }

    /**
     * Source bill ids of the given business vouchers, each once.
     */
    private Set<Object> loadSourceBillIds(List<Long> bizVoucherIds) {
        Map<Long, Object> billIds = new HashMap<>(bizVoucherIds.size());
        SqlBuilder sql = new SqlBuilder();
        // Restricted to this template's source entity. Vouchers of another entity yield no bill.
        sql.append("select fid, fsourcebillid from t_ai_bizvoucher where fsourcebill = ? and",
                new Object[]{templateContext.getSourceBill().getEntityNumber()});
        sql.appendIn("fid", bizVoucherIds.toArray());
        try (DataSet ds = DB.queryDataSet(SplitTaskAction.class.getName(), DBRoute.of("ai"), sql)) {
            for (Row row : ds) {
                // Each voucher has one source bill, keyed by the voucher id.
                billIds.put(row.getLong("fid"), row.getLong("fsourcebillid"));
            }
        }
        // Kept in the order of the vouchers, so that the tasks list their bills in a stable order.
        Set<Object> result = new LinkedHashSet<>(billIds.size());
        for (Long bizVoucherId : bizVoucherIds) {
            Object billId = billIds.get(bizVoucherId);
            // Vouchers not found are skipped. Two vouchers of one bill give that bill once.
            if (billId != null) {
                result.add(billId);
            }
        }
        return result;
    }
}
