package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * One rule of a conditional formula: when the filter holds, the value is the one of the field
 * expression.
 */
@DataEntityTypeAttribute(name = "VchFormulaFilterSetRow")
public class VchFormulaFilterSetRow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Never null: the setter replaces null with an empty expression, so callers read it without a
     * null check.
     */
    private VchTplExpression fieldExp = new VchTplExpression();

    /**
     * Never null; an empty expression means the rule applies without condition.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    @ComplexPropertyAttribute(name = "FieldExp")
    public VchTplExpression getFieldExp() {
        return fieldExp;
    }

    public void setFieldExp(VchTplExpression fieldExp) {
        this.fieldExp = fieldExp == null ? new VchTplExpression() : fieldExp;
    }

    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    /**
     * Because an empty expression means no condition, passing null here makes the rule apply
     * unconditionally.
     */
    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet == null ? new VchTplExpression() : filterSet;
    }
}
