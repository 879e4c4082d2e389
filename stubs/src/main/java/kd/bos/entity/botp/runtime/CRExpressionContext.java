// Stand-in for the host platform: where formula variables get their values while rows are processed:
// set values first, then the current row's fields (by the row's field map, else by dotted name).
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.formula.OutValue;

public class CRExpressionContext {
    private DynamicObject activeRow;
    private Map<String, DynamicProperty> fldProperties;
    private final Map<String, Object> variables = new HashMap<>();

    /**
     * @param activeRow     the row variables are read from (may be null and set later)
     * @param fldProperties the property of the row that holds each field, by field name (may be null)
     * @param variables     values that take precedence over the row's fields (may be null)
     */
    public CRExpressionContext(DynamicObject activeRow, Map<String, DynamicProperty> fldProperties,
            Map<String, Object> variables) {
        this.activeRow = activeRow;
        this.fldProperties = fldProperties;
        if (variables != null) {
            this.variables.putAll(variables);
        }
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    /**
     * Looks up a variable.
     *
     * @param name  the variable, a field name or dotted path such as org.number
     * @param value receives the value when found
     * @return whether the variable is known here
     */
    public boolean tryGetValue(String name, OutValue<Object> value) {
        if (name == null) {
            return false;
        }
        if (variables.containsKey(name)) {
            value.set(variables.get(name));
            return true;
        }
        if (activeRow == null) {
            return false;
        }
        if (fldProperties != null && fldProperties.containsKey(name)) {
            DynamicProperty property = fldProperties.get(name);
            if (property == null) {
                return false;
            }
            value.set(property.getValueFast(activeRow));
            return true;
        }
        try {
            value.set(activeRow.get(name));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
