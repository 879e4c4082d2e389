/*
 * Copies the description and the reference into the voucher header. Both are computed by the
 * template compiler's get handles on the first source row and its properties. Each is set only
 * when it is not blank, so a blank result leaves the header's current value in place.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Sets the voucher description and reference from the template's dynamic texts. A template
 * without a description leaves it to be taken from the entries' explanations.
 */
public class VchDescriptionSetHandle extends SetHeaderValueHandle {

    public VchDescriptionSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        String description = tplCompiler.getVchDescriptionGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        // Text that is only whitespace counts as blank and does not overwrite the header.
        if (StringUtils.isNotBlank(description)) {
            voucherHeader.setVdescription(description);
        }
        // The reference is handled apart from the description, so either can be set without the
        // other.
        String reference = tplCompiler.getReferenceGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        if (StringUtils.isNotBlank(reference)) {
            voucherHeader.setReference(reference);
        }
    }
}
