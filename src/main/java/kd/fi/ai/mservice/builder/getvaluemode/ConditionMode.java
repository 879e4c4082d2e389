package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A condition (a boolean formula such as "amount > 0 AND billtype.number = 'A'") evaluated on a
 * source row. Anything but a true result, including an evaluation error, counts as false, so the
 * value is never null.
 */
public class ConditionMode extends FormulaMode<Boolean> {

    public ConditionMode(ISingleTaskContext taskContext, String condition) {
        super(taskContext, condition);
    }

    @Override
    public Boolean GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetValue(fldProperties, sourceRow, extRow);
        // Only a Boolean or the text "true" gives true. For example, " TRUE " is true, while 1 or
        // null is false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Some formulas give the truth as text.
        return value instanceof String && "true".equalsIgnoreCase(((String) value).trim());
    }
}
