/*
 * A header value handle: for each extension field in the compiled template's expand map, it
 * evaluates that field's value handle against the source row. The result goes into the voucher
 * header's extension values under the same key.
 */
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
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;

/**
 * Sets the extension fields of the voucher header from the template's extension field formulas.
 */
public class HeaderExpandSetHandle extends SetHeaderValueHandle {

    public HeaderExpandSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        for (Map.Entry<String, AbstractGetValueHandle<?>> expand : tplCompiler.getExpandMap().entrySet()) {
            // Header formulas get null for the extension row, so they read only the source row. A
            // key already present in the header's extension map is replaced.
            voucherHeader.getExpandValues().put(expand.getKey(), expand.getValue().GetVchFldValue(fldProperties, sourceRow, null));
        }
    }
}
