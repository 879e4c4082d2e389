package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;

/**
 * 凭证生成任务的单个动作基类：SingleTaskEngine 按顺序执行一个任务的各个动作，
 * 动作之间通过任务上下文和任务结果传递数据。
 */
public abstract class AbstractSingleTaskAction {

    private static final Log log = LogFactory.getLog(AbstractSingleTaskAction.class);

    /**
     * 本次生成凭证的总上下文
     */
    protected IBuildVchContext context;

    /**
     * 当前任务（一个账簿、一个凭证模板、一批源单）的上下文
     */
    protected ISingleTaskContext taskContext;

    /**
     * 当前任务的处理结果
     */
    protected SingleTaskResult taskResult;

    /**
     * Reads the run context from the task context, so taskContext must not be null. The task
     * result is stored as given, so every action built with it writes into the same result.
     */
    public AbstractSingleTaskAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        this.context = taskContext.getBuildVchContext();
        this.taskContext = taskContext;
        this.taskResult = taskResult;
    }

    /**
     * 执行单个动作。合并账簿结果时，未完成整个账簿的任务会标记跳过后续动作（由最后完成的任务统一保存），
     * 标记之后的动作不再执行。
     */
    public void Do() {
        // A skipped action returns before timing starts, so it writes no cost line.
        if (taskResult.isSkipNextAction()) {
            return;
        }
        long start = System.currentTimeMillis();
        // Only DoAction is timed, and the cost line is written only when the task asks for info
        // output.
        DoAction();
        if (taskContext.getShowInfo()) {
            log.info("--DAP--" + getClass().getSimpleName() + " task " + taskContext.getTaskId() + " cost "
                    + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * The default does nothing; subclasses call it first and then do their own step.
     */
    protected void DoAction() {

    }

    protected void WriteInfoLog(String message) {
        context.getLogger().info(taskContext.getBookInfo().getBookId(), message);
    }

    protected void WriteErrorLog(String message) {
        context.getLogger().error(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), "", message);
    }

    protected void WriteErrorLog(Throwable exp) {
        context.getLogger().error(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), "", exp);
    }

    /**
     * Reports the message as an error of every bill of the book's result (or, before the book
     * result is filled, of every bill of the task) and saves the report at once, so it survives
     * when the caller rolls back its transaction.
     */
    protected void addAndSaveErrorReport(VoucherCheckItem checkItem, String message) {
        // Without a template, the reports carry a null template id. A book with no voucher build
        // type is reported as "0".
        String templateId = taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId();
        String buildVoucherType = taskContext.getBookInfo().getBuildVoucherType() != null
                ? taskContext.getBookInfo().getBuildVoucherType().getValue() + "" : "0";
        List<Object> billIds = new ArrayList<>();
        // The book result must already be set on the task result here.
        for (BizVoucher bizVoucher : taskResult.getBookResult().getNewBizVouchers().values()) {
            context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
                    bizVoucher.getSourceBillId(), bizVoucher.getSourceBillNo(), templateId, checkItem,
                    VoucherErrLevel.Error, message, taskContext.getBuildType(), buildVoucherType);
            billIds.add(bizVoucher.getSourceBillId());
        }
        if (billIds.isEmpty()) {
            // Bill numbers are not known on this path, so each report gets a null number.
            for (Object billId : taskContext.getSrcBillIds()) {
                context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), billId,
                        null, templateId, checkItem, VoucherErrLevel.Error, message, taskContext.getBuildType(),
                        buildVoucherType);
                billIds.add(billId);
            }
        }
        // Success reports already collected for these bills belong to the work being given up, so
        // they are dropped; otherwise the errors would be folded into them when saved.
        if (context.getReporter() instanceof BuildVchReporter) {
            ((BuildVchReporter) context.getReporter()).reMoveSuccReport(billIds);
        }
        // The reports are saved with "gl" right after they are added, not left for the end of the
        // run.
        context.getReporter().SaveReoprt("gl");
    }
}
