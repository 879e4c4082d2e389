/*
 * A header value handle: it asks the compiled template's creator handle for a user id, evaluated
 * against the source row with no extension row, and writes that id, or the requesting user's id,
 * into the voucher header's creator.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.context.RequestContext;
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
 * Sets the creator of the voucher: the user the template's creator setting gives, else the
 * current user.
 */
public class CreatorSetHandle extends SetHeaderValueHandle {

    public CreatorSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        Long creator = tplCompiler.getVchCreatorGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        // Zero counts the same as null, so a creator setting that yields 0L still leaves a real
        // user. The fallback is the user of the current request context.
        if (creator == null || creator == 0L) {
            creator = RequestContext.get().getCurrUserId();
        }
        voucherHeader.setCreatorId(creator);
    }
}
