package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Value of one assist item (accounting dimension) of an entry: the bill field named by the item
 * map, or the item map's constant (an id or a text) when no field is named or the field is empty.
 * A base data object read from the row gives its id.
 *
 * @param <T> type of the value: Long for an id constant, String for a text constant
 */
public class AcctItemGetHandle<T> extends SourceFieldGetHandle<T> {

    /**
     * @param propName   the bill field of the item; blank for the constant
     * @param constValue the item map's constant
     */
    public AcctItemGetHandle(ISingleTaskContext taskContext, String propName, T constValue) {
        super(taskContext, propName, constValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // The cast does not convert: a key of another type than T reaches the caller unchanged and
        // fails only where it is used as T.
        return (T) value;
    }
}
