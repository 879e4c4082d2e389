package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.util.ContextUtil;

/**
 * 初始化单张单据的处理上下文：判断单据本次是否需要生成凭证，取单据的首行数据，并创建空的业务凭证
 */
public class InitBillContext extends AbstractSingleBillAction {

    public InitBillContext(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        // The bill id is the key for both the need-build set and the source rows map, so both must
        // key by the same id type.
        Object billId = billContext.getSrcBillId();

        // Bills whose vouchers were built before and need no rebuild are left alone; loading the
        // built business vouchers already decided that.
        if (!taskResult.getSrcBillIdsNeedBuild().contains(billId)) {
            // Both flags are set, so neither a business voucher nor a general ledger voucher is
            // built for this bill.
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            return;
        }

        SelectedSourceEntity mainEntity = taskResult.getSelectedEntities().get(taskContext.getSrcEntityType().getName());
        List<DynamicObject> rows = mainEntity == null ? null : mainEntity.getSourceRows().get(billId);
        if (rows == null || rows.isEmpty()) {
            // No row means the bill no longer exists or was left out when the rows were read. The
            // report is written directly, since the bill-number lookup of WriteReportDetail needs
            // the bill's first row.
            String message = ResManager.loadKDString("未读取到源单数据，单据可能已被删除。", "InitBillContext_0", "fi-ai-mservice");
            // A book without a build voucher type is reported with type "0".
            String buildVoucherType = taskContext.getBookInfo().getBuildVoucherType() != null
                    ? taskContext.getBookInfo().getBuildVoucherType().getValue() + "" : "0";
            context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), billId, null,
                    taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), VoucherCheckItem.Bill,
                    VoucherErrLevel.Error, message, taskContext.getBuildType(), buildVoucherType);
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            return;
        }

        // The header of the voucher is read from the bill's first row.
        billResult.setFirstRow(rows.get(0));
        // The first row and its field properties are kept as a pair; InitBillVariable evaluates
        // the template condition against exactly this pair.
        billResult.setFirstRowProps(mainEntity.getFldProperties());

        BizVoucher voucher = new BizVoucher();
        // Each call draws a new random GUID, so every bill's new business voucher gets its own
        // temporary key.
        voucher.setTmpGuid(UUID.randomUUID().toString());
        voucher.setSourceBill(taskContext.getSourceBill().getEntityNumber());
        voucher.setTemplateId(taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId());
        voucher.setOrgId(taskContext.getBookInfo().getAcctOrgId());
        voucher.setBookId(taskContext.getBookInfo().getBookId());
        voucher.setBookTypeId(taskContext.getBookInfo().getBookTypeId());
        voucher.setPeriodId(taskContext.getBookInfo().getSelectPeriodId());
        voucher.setLocalCurrencyId(taskContext.getBookInfo().getCyId());
        voucher.setCreatorId(ContextUtil.getUserId());
        // Creator is the current context user, and create time is when this action runs, not a
        // date taken from the bill.
        voucher.setCreateTime(new Date());
        billResult.setNewBizVoucher(voucher);
    }
}
