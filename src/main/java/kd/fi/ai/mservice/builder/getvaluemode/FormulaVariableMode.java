package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A variable that is itself a formula, such as a function call written inside a dynamic text
 * ("{GetXxx(billno)}"); its value is the value of that formula on the row.
 *
 * @param <T> type of the formula's value
 */
public class FormulaVariableMode<T> implements IVariableMode {

    private final String var;

    private final FormulaMode<T> mode;

    public FormulaVariableMode(ISingleTaskContext taskContext, String formula) {
        // The whole formula text is the variable, so it is also the key in the selected fields and
        // in the row property map.
        this.var = formula;
        this.mode = new FormulaMode<>(taskContext, formula);
    }

    @Override
    public String getVar() {
        return var;
    }

    /**
     * The compiled formula; its variables are the fields the formula reads.
     */
    public FormulaMode<T> getMode() {
        return mode;
    }

    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Evaluated anew on every call; no value is kept between rows.
        return mode.GetValue(fldProperties, sourceRow, extRow);
    }

    @Override
    public String toString() {
        return var;
    }
}
