package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Sets the attachment count of the voucher by the task's attachment type: "bill" counts the bill
 * itself (1), "auto" the bill's attached files, "billauto" both; no type leaves 0. Related bills
 * are added afterwards by the header builder.
 */
public class AttachmentSetHandle extends SetHeaderValueHandle {

    public AttachmentSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        String attachmentType = taskContext.getAttachmentType();
        // The file count is looked up for every type, even one that ignores files. A null or
        // unknown type leaves the count at 0.
        int files = fileCount(billContext.getSrcBillId());
        int attachment = 0;
        if ("bill".equals(attachmentType)) {
            attachment = 1;
        } else if ("auto".equals(attachmentType)) {
            attachment = files;
        } else if ("billauto".equals(attachmentType)) {
            // The bill itself plus its files, so 3 attached files give an attachment count of 4.
            attachment = 1 + files;
        }
        voucherHeader.setAttachment(attachment);
    }

    /**
     * Number of files attached to the bill. Returns 0 when the task has no counts, the id is null,
     * or the id has no entry under either key form.
     */
    private int fileCount(Object srcBillId) {
        Map<Object, Integer> attachs = taskContext.getAttachs();
        if (attachs == null || srcBillId == null) {
            return 0;
        }
        Integer count = attachs.get(srcBillId);
        if (count == null) {
            // The counts may be keyed by the id as text or as number.
            count = attachs.get(srcBillId.toString());
        }
        // A missing count gives 0, so the unboxing never meets a null.
        return count == null ? 0 : count;
    }
}
