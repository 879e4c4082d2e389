package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

/**
 * Sets the business dimensions of an entry (for business vouchers). A dimension is taken only when
 * the fields it reads lie in the entry's source entity or in an entity above it; a field of
 * another entry would give a value of an unrelated row.
 */
public class BizAssistSetHandle extends SetEntryValueHandle {

    public BizAssistSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow,
            Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        BizAssistGetHandle handle = tplEntryCompiler.getBizAssistGetHandle();
        EntityType amountEntity = tplEntryCompiler.getSelectedSourceEntity();
        // With no selected source entity, the name is empty and isSameOrAbove lets every field
        // through.
        String amountEntityName = amountEntity == null ? "" : amountEntity.getName();
        handle.setAmountEntity(amountEntityName);
        // The marks must exist before the value is read, because the handle checks them while
        // reading.
        markNeededFields(handle, amountEntity, amountEntityName);
        BizAssitEntry bizAssist = handle.GetVchFldValue(fldProperties, sourceRow, extRow);
        voucherEntryRow.setBizAssist(bizAssist);
    }

    /**
     * Records, per amount entity and field, whether the field may be read for the entity's rows;
     * the business dimension handle skips dimensions with a field that may not.
     */
    private void markNeededFields(BizAssistGetHandle handle, EntityType amountEntity, String amountEntityName) {
        Map<String, Boolean> needed = taskContext.getIsNeedGetValueByBizasst();
        // If the task context has no map, nothing is recorded.
        if (needed == null) {
            return;
        }
        for (AcctItemCompiler itemCompiler : handle.getAcctItemCompilers().values()) {
            for (IVariableMode var : itemCompiler.getSelectedFields().values()) {
                // Only source bill fields have an owning entity to compare against. Other variable
                // modes are never marked.
                if (!(var instanceof SourceBillFieldMode)) {
                    continue;
                }
                SourceBillFieldMode fieldMode = (SourceBillFieldMode) var;
                Object parent = fieldMode.getSourceField().getParent();
                if (!(parent instanceof EntityType)) {
                    continue;
                }
                EntityType fieldEntity = (EntityType) parent;
                // The key has the form amount entity, then the field entity's extend name, then
                // the full property name. With no amount entity the key starts with "-".
                String key = amountEntityName + "-" + fieldEntity.getExtendName() + "-" + fieldMode.getFullPropName();
                // Only the first result for a key is kept for the whole task. Later entries with
                // the same key reuse it instead of computing it again.
                needed.putIfAbsent(key, isSameOrAbove(fieldEntity, amountEntity));
            }
        }
    }

    /**
     * Walks from the amount entity up through its parents. The field's entity counts as found when
     * it is the same object or has the same non-null name.
     */
    private static boolean isSameOrAbove(EntityType fieldEntity, EntityType amountEntity) {
        for (EntityType entity = amountEntity; entity != null; entity = entity.getParent()) {
            if (entity == fieldEntity || entity.getName() != null && entity.getName().equals(fieldEntity.getName())) {
                return true;
            }
        }
        // No amount entity means any field may be read. If the walk reaches the root without a
        // match, the field may not be read.
        return amountEntity == null;
    }
}
