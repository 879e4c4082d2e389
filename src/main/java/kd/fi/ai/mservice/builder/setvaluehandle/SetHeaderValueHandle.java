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
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Base of the handles that fill header fields of a business voucher from the compiled template
 * and the first source row of the bill.
 */
public abstract class SetHeaderValueHandle {

    protected ISingleTaskContext taskContext;

    /**
     * Cached at construction, the same way as in the entry handles.
     */
    protected IBuildVchContext context;

    protected SingleTaskResult taskResult;

    protected TplCompiler tplCompiler;

    /**
     * taskContext must not be null, because its build context is read right away.
     */
    public SetHeaderValueHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        this.taskContext = taskContext;
        this.context = taskContext.getBuildVchContext();
        this.taskResult = taskResult;
        this.tplCompiler = tplCompiler;
    }

    /**
     * Fills the handle's fields of the voucher header.
     *
     * @param fldProperties row property of each variable of the first row
     * @param sourceRow     the first source row of the bill
     */
    public abstract void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult,
            TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties,
            DynamicObject sourceRow);

    /**
     * Adds a line about the current bill to the build report. Only reports: the caller decides
     * whether the bill is skipped.
     */
    protected void writeReportDetail(ISingleBillContext billContext, SingleBillResult billResult, VoucherCheckItem checkItem,
            VoucherErrLevel errLevel, String message) {
        // Header and entry handles share one writer, so their report lines carry the same fields.
        SetValueReport.write(taskContext, billContext, billResult, checkItem, errLevel, message);
    }
}
