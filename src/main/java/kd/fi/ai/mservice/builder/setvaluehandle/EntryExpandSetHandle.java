/*
 * An entry value handle: for each extension field that the compiled template entry lists, it
 * evaluates that field's value handle against the source row and its extension row. The result
 * goes into the entry row's extension values under the field's key, so each entry carries its own
 * evaluated extension values.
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
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;

/**
 * Sets the extension fields of an entry from the template entry's extension field formulas.
 */
public class EntryExpandSetHandle extends SetEntryValueHandle {

    public EntryExpandSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow,
            Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Each key is put as it stands, so a value already in the row's extension map under the
        // same key is overwritten. An empty expand map leaves the row unchanged.
        for (Map.Entry<String, AbstractGetValueHandle<?>> expand : tplEntryCompiler.getExpandMap().entrySet()) {
            // The extension row is passed on so a formula can read the plug-in custom fields that
            // belong to the source row.
            voucherEntryRow.getExpandValues().put(expand.getKey(), expand.getValue().GetVchFldValue(fldProperties, sourceRow, extRow));
        }
    }
}
