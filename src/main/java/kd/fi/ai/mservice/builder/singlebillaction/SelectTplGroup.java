/*
 * Picks, for the current bill, the first group in the compiled template's group order that has at
 * least one usable entry, and stores it on the bill result. A usable entry is enabled and compiled
 * without error. When no group qualifies, an error is reported, a warning is logged, and the bill
 * is skipped for both voucher kinds.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * 为单据选择凭证模板的业务分组：取第一个含有可用分录（已启用且编译通过）的分组；
 * 没有可用分组时，单据不生成凭证
 */
public class SelectTplGroup extends AbstractSingleBillAction {

    public SelectTplGroup(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        // Order decides: the first qualifying group wins, even if a later group has more usable
        // entries.
        for (TplGroupCompiler groupCompiler : taskResult.getTplCompiler().getTplGroupCompilers()) {
            if (hasUsableEntry(groupCompiler)) {
                billResult.setTplGroupCompiler(groupCompiler);
                return;
            }
        }
        String message = ResManager.loadKDString("凭证模板没有可用的分录，请检查凭证模板的分录配置。", "SelectTplGroup_0", "fi-ai-mservice");
        WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error, message);
        WriteWarnLog(message);
        billResult.setSkipBuildBizVch(true);
        billResult.setSkipBuildGLVch(true);
    }

    private boolean hasUsableEntry(TplGroupCompiler groupCompiler) {
        for (TplEntryCompiler entryCompiler : groupCompiler.getTplEntryCompilers()) {
            // A disabled entry, or one that failed to compile, does not make its group usable.
            if (!entryCompiler.isCompileError() && entryCompiler.getVchTempEntry().getIsuse()) {
                return true;
            }
        }
        return false;
    }
}
