/*
 * Merges the business vouchers already loaded into the task result into general-ledger vouchers,
 * one source bill at a time. Each voucher first goes through canBuildGLVoucher, and the ones that
 * pass are handed to UnionGLVoucherHelper together with a merge key from getUnionKey. The new
 * general-ledger vouchers are collected in the task result, along with a map from each business
 * voucher's temporary guid to its general-ledger voucher's guid. One rowIndex map serves every
 * merge call of the run, and progress is reported after each bill.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;

/**
 * 仅生成总账凭证：把本任务加载的已生成业务凭证按凭证模板的合并方式合并为总账凭证。
 * 异常的业务凭证、没有分录的业务凭证不生成总账凭证，并记录生成报告
 */
public class BuildGLVoucherAction extends AbstractSingleTaskAction {

    public BuildGLVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始由业务凭证生成总账凭证", "BuildGLVoucherAction_0", "fi-ai-mservice"));
        // The helper is built from the book and the template's entry merge option.
        UnionGLVoucherHelper unionHelper = new UnionGLVoucherHelper(taskContext.getBookInfo(),
                taskContext.getTemplate().getEntryMergeOption());
        // A template without a union type is treated as Single, and for Single no merge key is
        // read.
        GLVoucherUnionType unionType = taskContext.getTemplate().getUnionType() == null ? GLVoucherUnionType.Single
                : taskContext.getTemplate().getUnionType();
        // This is the selected entity named after the source entity type. It may be null, and
        // getUnionKey then returns an empty key.
        SelectedSourceEntity mainEntity = taskResult.getSelectedEntities().get(taskContext.getSrcEntityType().getName());
        // The same map is passed to every UnionToGLVoucher call of this loop, so all bills of the
        // task share it.
        Map<String, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> rowIndex = new HashMap<>(16);

        int bizCount = 0;
        for (Map.Entry<Object, List<BizVoucher>> billVouchers : taskResult.getHistBizVouchers().entrySet()) {
            Object billId = billVouchers.getKey();
            for (BizVoucher bizVoucher : billVouchers.getValue()) {
                if (!canBuildGLVoucher(billId, bizVoucher)) {
                    continue;
                }
                // With Single the key is null. With any other type it is the bill's merge key, or
                // "" when that key cannot be read.
                Object unionKey = unionType == GLVoucherUnionType.Single ? null : getUnionKey(mainEntity, billId);
                GLVoucher glVoucher = unionHelper.UnionToGLVoucher(taskResult.getNewGLVouchers(), rowIndex, bizVoucher,
                        unionType, unionKey);
                // The map links the business voucher's temporary guid to the guid of the
                // general-ledger voucher it was merged into.
                taskResult.getBizGroupToGlMap().put(bizVoucher.getTmpGuid(), glVoucher.getTmpGuid());
                bizCount++;
            }
            // Every bill is marked finished, even when all of its vouchers were skipped.
            context.getProgresser().FinishSingleBill(billId);
        }

        // bizCount counts only merged vouchers. For example, 3 business vouchers merged into 1
        // general-ledger voucher are logged as 3 and 1.
        String message = ResManager.loadKDString("共{0}张业务凭证合并为{1}张总账凭证", "BuildGLVoucherAction_1", "fi-ai-mservice");
        WriteInfoLog(MessageFormat.format(message, bizCount, taskResult.getNewGLVouchers().size()));
    }

    /**
     * Abnormal business vouchers and vouchers without rows are reported and left out; vouchers
     * already linked to a general-ledger voucher are left out silently.
     */
    private boolean canBuildGLVoucher(Object billId, BizVoucher bizVoucher) {
        // This check runs before the others, so a voucher already linked to a general-ledger
        // voucher is skipped without a report even if it is abnormal. The id counts as linked only
        // when it is neither null nor 0.
        if (bizVoucher.isBuildGlVoucher() && bizVoucher.getGlVoucherId() != null && bizVoucher.getGlVoucherId() != 0L) {
            return false;
        }
        String message = null;
        // The abnormal flag is tested before the rows, so an abnormal voucher without rows is
        // reported as abnormal.
        if (bizVoucher.isError()) {
            message = ResManager.loadKDString("业务凭证异常，不能合并为总账凭证。", "BuildGLVoucherAction_2", "fi-ai-mservice");
        } else if (bizVoucher.getEntryRows().isEmpty()) {
            message = ResManager.loadKDString("业务凭证没有分录，不能合并为总账凭证。", "BuildGLVoucherAction_3", "fi-ai-mservice");
        }
        if (message == null) {
            return true;
        }
        // The book's build voucher type value as text, or "0" when the book has none.
        String buildVoucherType = taskContext.getBookInfo().getBuildVoucherType() != null
                ? taskContext.getBookInfo().getBuildVoucherType().getValue() + "" : "0";
        // The report carries the voucher's own source bill number and template id rather than the
        // task's template.
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), billId,
                bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(), VoucherCheckItem.Other, VoucherErrLevel.Error,
                message, taskContext.getBuildType(), buildVoucherType);
        return false;
    }

    /**
     * The bill's merge key read on its first source row; empty when the bill's rows were not read.
     */
    private Object getUnionKey(SelectedSourceEntity mainEntity, Object billId) {
        SourceBillCompiler sourceBillCompiler = taskResult.getSourceBillCompiler();
        // Without a main entity, a compiler or a merge key handler, every bill gets "", which puts
        // all such bills under the same key.
        if (mainEntity == null || sourceBillCompiler == null || sourceBillCompiler.getUnionKeyGetHandle() == null) {
            return "";
        }
        List<DynamicObject> rows = mainEntity.getSourceRows().get(billId);
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        // Only the first source row of the bill is read, so rows with different key values still
        // give the key of the first one.
        return sourceBillCompiler.getUnionKeyGetHandle().GetVchFldValue(mainEntity.getFldProperties(), rows.get(0), null);
    }
}
