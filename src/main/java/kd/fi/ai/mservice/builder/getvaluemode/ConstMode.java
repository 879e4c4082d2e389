package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Value mode that always gives the value it was created with; it reads no field.
 *
 * @param <T> type of the value
 */
public class ConstMode<T> implements IGetValueMode<T> {

    private final T value;

    /**
     * Always empty, so a handle using this mode registers no fields to load.
     */
    private final List<IVariableMode> vars = new ArrayList<>(0);

    public ConstMode(T value) {
        this.value = value;
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Every row gets the same instance, so a mutable value such as a Date is shared between
        // rows.
        return value;
    }
}
