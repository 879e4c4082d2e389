/*
 * Fills the business voucher header for one source bill. When building from mid-stage vouchers, it
 * swaps in the prebuilt voucher for the bill and copies over the temp guid. Otherwise it passes
 * the header through a fixed chain of SetValueHelper handlers and may raise the attachment count
 * by the bill's sub-process bills. It then records a DapTracker keyed by the source bill id in
 * billResult. relationAttachment computes the adjusted attachment count.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * 根据模板生成业务凭证头
 */
public class BuildVoucherHeader extends AbstractSingleBillAction{

    /**
     * Template group compiler, read from billResult after super.DoAction() on each run and passed
     * to every header handler below.
     */
    private TplGroupCompiler tplGroupCompiler;

    public BuildVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult){
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        tplGroupCompiler = billResult.getTplGroupCompiler();

        this.WriteInfoLog(ResManager.loadKDString("填写业务凭证头字段值","BuildVoucherHeader_0", "fi-ai-mservice"));
        SetValueHelper setValueHelper = taskResult.getSetValueHelper();

        // 生成业务凭证头
        BizVoucher voucherHeader = billResult.getNewBizVoucher();
        // In mid-stage mode the prebuilt voucher for this source bill replaces the new one, and
        // only the new voucher's temp guid carries over. The method returns here, so none of the
        // handlers run and no DapTracker is recorded.
        if(taskContext.isBuildBizvoucherFromMidle()){
            BizVoucher newB = taskContext.getMidBizVoucher().get(billContext.getSrcBillId());
            newB.setTmpGuid(voucherHeader.getTmpGuid());
            billResult.setNewBizVoucher(newB);
            return;
        }

        // 取得凭证模板字段与凭证字段之间的关系
        DynamicObject sourceRow = billResult.getFirstRow();
        Map<String, DynamicProperty> fldProperties = billResult.getFirstRowProps();

        // 一些固定值的设置
        setValueHelper.getVchConstHandle().SetHeadFieldValue(billContext, billResult, tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

        // Every handler in this chain receives the same billContext, billResult, compiler,
        // voucherHeader, field properties and first source row, in the order written here.
        setValueHelper.getVchTypeHandle().SetHeadFieldValue(billContext, billResult, tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

        // 设置凭证摘要
        setValueHelper.getVchDescriptionSetHandle().SetHeadFieldValue(billContext, billResult, tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

        // 设置凭证日期相关值
        setValueHelper.getVchDateHandle().SetHeadFieldValue(billContext, billResult, tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

        // 处理附件
        setValueHelper.getAttachmentHandle().SetHeadFieldValue(billContext, billResult, tplGroupCompiler, voucherHeader, fldProperties, sourceRow);
        // secondBillId maps a source bill id to the ids of its sub-process bills. The adjustment
        // runs only when the map holds any entry, and the result is written back only when it is
        // positive.
        Map<Object, List<Long>> map = taskResult.getSecondBillId();
        if(!map.isEmpty()){
            int attachment = relationAttachment(voucherHeader);
            if(attachment > 0){
                voucherHeader.setAttachment(attachment);
            }
        }


        setValueHelper.getCreatorSetHandle().SetHeadFieldValue(billContext, billResult, tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

        // 设置凭证头上的扩展值
        setValueHelper.getSetHeaderExpandValueHandle().SetHeadFieldValue(billContext, billResult, tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

        // 构建DapTracker对象
        DapTracker tracker = new DapTracker();
        // The tracker copies source bill, org and period from the header after all handlers have
        // run, so it reflects the values the handlers set.
        tracker.setBilltype(voucherHeader.getSourceBill());
        tracker.setSourcebillid(voucherHeader.getSourceBillId());
        tracker.setCreatedate(new Date());
        tracker.setVchtemplateid(taskContext.getTemplate().getId());
        tracker.setOrgid(voucherHeader.getOrgId());
        tracker.setBooktypeid(taskContext.getBookInfo().getBookTypeId());
        tracker.setPeriodid(voucherHeader.getPeriodId());
        tracker.setOper(taskContext.getOpr());
        tracker.setCustomkey("");
        tracker.setReoper(taskContext.getReOper());
        this.WriteInfoLog(String.format(ResManager.loadKDString("构建DAP关系对象：%1$s,%2$s,%3$s","BuildVoucherHeader_1", "fi-ai-mservice"),tracker.getBilltype(),tracker.getSourcebillid(),tracker.getVchtemplateid()));
        // Trackers are keyed by source bill id, so a second put for the same id replaces the
        // earlier tracker.
        billResult.getDapTrackers().put(voucherHeader.getSourceBillId(), tracker);
    }

    /**
     * 关联子流程的附件
     * bill在原附件数上加子流程单据数，auto加子流程附件数之和，billauto加子流程附件数之和并对每张子流程单据再加1
     * @param voucherHeader 业务凭证头
     * @return 计算后的附件数
     */
    public int relationAttachment(BizVoucher voucherHeader){
        Map<Object, List<Long>> map = taskResult.getSecondBillId();
        Map<Object, Integer> attachmentCountMap = taskContext.getAttachmentCount();
        // The result starts from the count the attachment handler left. If this bill has no entry
        // in secondBillId, the list stays empty and that count is returned unchanged.
        int attachment = voucherHeader.getAttachment();
        Object billid = billContext.getSrcBillId();
        List<Long> list = new ArrayList<>();
        if(map.containsKey(billid)){
            list = map.get(billid);
        }
        // Example: original count 2 and two sub bills, one with 3 attachments and one missing from
        // the count map. "bill" gives 2+2=4, "auto" gives 2+3+0=5, and "billauto" gives
        // 2+(3+1)+(0+1)=7. Any other type returns 2.
        if("bill".equals(taskContext.getAttachmentType())){
            attachment = attachment + list.size();
        }else if("auto".equals(taskContext.getAttachmentType())){
            for(Long l: list){
                // A sub bill missing from attachmentCountMap counts as zero attachments.
                int count = attachmentCountMap.get(l) != null ? attachmentCountMap.get(l) : 0;
                attachment = attachment + count;
            }
        }else if("billauto".equals(taskContext.getAttachmentType())){
            for(Long l: list){
                int count = attachmentCountMap.get(l) != null ? attachmentCountMap.get(l) : 0;
                attachment = attachment + count + 1;
            }
        }
        return attachment;
    }
}
