/*
 * Puts each bill's business voucher into the task's general-ledger vouchers through
 * UnionGLVoucherHelper. It then records which general-ledger voucher the business voucher went
 * into, keyed by temporary guid. The instance keeps rowIndex across calls, holding each
 * general-ledger voucher's entry-row index. That lets later bills merge rows into vouchers built
 * by earlier bills without indexing them again.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;

/**
 * 把单据的业务凭证并入本任务的总账凭证：按凭证模板的合并方式分组，同组的业务凭证合并为一张总账凭证，
 * 并记录业务凭证与总账凭证的对应关系。检查不通过（只保留业务凭证）或账簿只生成业务凭证时不生成总账凭证。
 */
public class MergeToGLVoucher extends AbstractSingleBillAction {

    /**
     * Built once, with the book and the template's entry-merge option. When there is no template,
     * the helper falls back to a default option.
     */
    private final UnionGLVoucherHelper unionHelper;

    /**
     * 本任务各总账凭证按分录分组键索引的分录行，按总账凭证临时标识区分
     */
    private final Map<String, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> rowIndex = new HashMap<>(16);

    public MergeToGLVoucher(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
        unionHelper = new UnionGLVoucherHelper(taskContext.getBookInfo(),
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getEntryMergeOption());
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BizVoucher bizVoucher = billResult.getNewBizVoucher();
        // A bill with no business voucher, or one flagged to skip general-ledger building, is not
        // added to any general-ledger voucher.
        if (bizVoucher == null || billResult.isSkipBuildGLVch()) {
            return;
        }
        if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyBizVoucher) {
            return;
        }
        WriteInfoLog(ResManager.loadKDString("将业务凭证合并为总账凭证", "MergeToGLVoucher_0", "fi-ai-mservice"));

        // With no template or no union type, each business voucher gets a general-ledger voucher
        // of its own.
        GLVoucherUnionType unionType = taskContext.getTemplate() == null
                || taskContext.getTemplate().getUnionType() == null ? GLVoucherUnionType.Single
                : taskContext.getTemplate().getUnionType();
        // The Single union type does not use a key, so none is computed.
        Object unionKey = unionType == GLVoucherUnionType.Single ? null : getUnionKey();
        GLVoucher glVoucher = unionHelper.UnionToGLVoucher(taskResult.getNewGLVouchers(), rowIndex, bizVoucher,
                unionType, unionKey);
        // Several business-voucher guids can point to the same general-ledger guid when vouchers
        // are merged.
        taskResult.getBizGroupToGlMap().put(bizVoucher.getTmpGuid(), glVoucher.getTmpGuid());
    }

    /**
     * The bill's merge key, from the source bill's union fields read on its first row; empty
     * without union fields.
     */
    private Object getUnionKey() {
        SourceBillCompiler sourceBillCompiler = taskResult.getSourceBillCompiler();
        if (sourceBillCompiler == null || sourceBillCompiler.getUnionKeyGetHandle() == null) {
            // With an empty key, bills are grouped on the other header fields of the group key
            // alone.
            return "";
        }
        return sourceBillCompiler.getUnionKeyGetHandle().GetVchFldValue(billResult.getFirstRowProps(),
                billResult.getFirstRow(), null);
    }
}
