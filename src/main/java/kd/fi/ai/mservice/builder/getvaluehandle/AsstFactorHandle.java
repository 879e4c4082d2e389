package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * One factor of an assist dimension mapping read from a bill field; a base data object gives its
 * id, so the value can be turned into the master id the mapping rows hold.
 *
 * @param <T> type of the value
 */
public class AsstFactorHandle<T> extends SourceFieldGetHandle<T> {

    /**
     * @param sourceFieldKey the bill field the factor is read from
     * @param defValue       the value of an empty field
     */
    public AsstFactorHandle(ISingleTaskContext taskContext, String sourceFieldKey, T defValue) {
        // defValue is what an empty field gives.
        super(taskContext, sourceFieldKey, defValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // The cast does not convert, so the primary key's own type reaches the caller whatever T
        // is.
        return (T) value;
    }
}
