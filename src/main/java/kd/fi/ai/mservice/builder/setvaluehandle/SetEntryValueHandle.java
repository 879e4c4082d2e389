package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Base of the handles that fill fields of a business voucher entry from the compiled template
 * entry and one source row.
 */
public abstract class SetEntryValueHandle {

    protected ISingleTaskContext taskContext;

    /**
     * Read once at construction and kept for the handle's life.
     */
    protected IBuildVchContext context;

    protected SingleTaskResult taskResult;

    protected TplCompiler tplCompiler;

    /**
     * taskContext must not be null, because its build context is read right away.
     */
    public SetEntryValueHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        this.taskContext = taskContext;
        this.context = taskContext.getBuildVchContext();
        this.taskResult = taskResult;
        this.tplCompiler = tplCompiler;
    }

    /**
     * Fills the handle's fields of the entry.
     *
     * @param fldProperties row property of each variable, keyed by variable
     * @param sourceRow     the source row the entry is built from
     * @param extRow        the plug-in custom entity row belonging to the source row, or null
     */
    public abstract void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult,
            TplGroupCompiler tplGroupCompiler, TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader,
            BizVoucherEntry voucherEntryRow, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
            DynamicObject extRow);

    /**
     * Adds a line about the current bill to the build report. Only reports: the caller decides
     * whether the bill is skipped.
     */
    protected void writeReportDetail(ISingleBillContext billContext, SingleBillResult billResult, VoucherCheckItem checkItem,
            VoucherErrLevel errLevel, String message) {
        // Does nothing when the task has no build context or no reporter.
        SetValueReport.write(taskContext, billContext, billResult, checkItem, errLevel, message);
    }
}
