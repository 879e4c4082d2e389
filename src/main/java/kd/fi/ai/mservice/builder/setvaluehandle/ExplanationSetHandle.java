/*
 * An entry value handle: the compiled template entry's explanation handle renders its dynamic text
 * against the source row and the extension row, and that text becomes the entry row's description.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Sets the explanation of an entry from the template entry's dynamic text.
 */
public class ExplanationSetHandle extends SetEntryValueHandle {

    public ExplanationSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow,
            Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        String explanation = tplEntryCompiler.getExpanationGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // A null text is written as the empty string. Every entry built through this handle
        // therefore has a non-null description, even when the explanation handle yields nothing.
        voucherEntryRow.setDescription(explanation == null ? "" : explanation);
    }
}
