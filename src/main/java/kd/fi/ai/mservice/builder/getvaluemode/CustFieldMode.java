package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.plugin.events.PlugCustField;

/**
 * A formula variable that is a custom field declared by a voucher build plug-in. Its value is read
 * from the plug-in's custom entity row (extRow) when there is one, otherwise from the source row
 * the plug-in added the field to.
 */
public class CustFieldMode implements IVariableMode {

    private final String var;

    private final PlugCustField custField;

    /**
     * @param var       the variable as written in the formula
     * @param keyItems  the variable split at '.'; the first segment named the custom field
     * @param custField the custom field declared by the plug-in
     */
    public CustFieldMode(String var, String[] keyItems, PlugCustField custField) {
        this.var = var;
        this.custField = custField;
    }

    @Override
    public String getVar() {
        return var;
    }

    public PlugCustField getCustField() {
        return custField;
    }

    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // fldProperties is keyed by the variable text exactly as written in the formula.
        DynamicProperty property = fldProperties == null ? null : fldProperties.get(var);
        if (property != null) {
            // The property belongs to the row type it was registered from: the custom entity rows
            // or the source rows.
            if (extRow != null && property.getParent() == extRow.getDynamicObjectType()) {
                return property.getValueFast(extRow);
            }
            return sourceRow == null ? null : property.getValueFast(sourceRow);
        }
        // Without a registered property the lookup goes by name. A name present in both rows takes
        // the extRow value.
        if (extRow != null && extRow.containsProperty(var)) {
            return extRow.get(var);
        }
        return sourceRow != null && sourceRow.containsProperty(var) ? sourceRow.get(var) : null;
    }

    @Override
    public String toString() {
        return var;
    }
}
