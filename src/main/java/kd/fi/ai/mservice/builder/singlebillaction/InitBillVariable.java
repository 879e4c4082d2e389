/*
 * Checks each bill against the template's applicability condition, evaluated on the first row and
 * the row properties that InitBillContext stored. When the condition fails, an error is reported,
 * a warning is logged, and the bill is marked to skip both business and general-ledger voucher
 * building.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;

/**
 * 生成凭证前的单据级变量：凭证模板的适用条件。条件中的函数在此之前已经批量求值，
 * 因此在这里按单据首行判断单据是否适用当前模板，不适用的单据不生成凭证
 */
public class InitBillVariable extends AbstractSingleBillAction {

    public InitBillVariable(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        ConditionGetHandle filterHandle = taskResult.getTplCompiler().getCheckVchTemplateFilterHandle();
        // Without a filter handle there is nothing to check, so the bill passes.
        if (filterHandle == null) {
            return;
        }
        Boolean matched = filterHandle.GetVchFldValue(billResult.getFirstRowProps(), billResult.getFirstRow(), null);
        // A template without a condition gives true; only a condition that is not met stops the
        // bill.
        if (matched == null || matched) {
            return;
        }
        String message = ResManager.loadKDString("单据不满足凭证模板的适用条件。", "InitBillVariable_0", "fi-ai-mservice");
        WriteReportDetail(VoucherCheckItem.Bill, VoucherErrLevel.Error, message);
        WriteWarnLog(message);
        // Both flags are set so that neither the business-voucher steps nor the general-ledger
        // steps process this bill.
        billResult.setSkipBuildBizVch(true);
        billResult.setSkipBuildGLVch(true);
    }
}
