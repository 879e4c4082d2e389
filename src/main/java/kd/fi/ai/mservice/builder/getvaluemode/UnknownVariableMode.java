package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A formula variable that names neither a field of the source bill nor a plug-in custom field; its
 * value is always null and it selects no field.
 */
public class UnknownVariableMode implements IVariableMode {

    private final String var;

    /**
     * keyItems (the variable split at '.') is taken for the same signature as the other variable
     * modes; an unknown variable does not need it.
     */
    public UnknownVariableMode(String var, String[] keyItems) {
        this.var = var;
    }

    @Override
    public String getVar() {
        return var;
    }

    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Ignores the row and both maps, so a variable that matches nothing gives null instead of
        // failing; callers of these modes must accept null values.
        return null;
    }

    @Override
    public String toString() {
        return var;
    }
}
