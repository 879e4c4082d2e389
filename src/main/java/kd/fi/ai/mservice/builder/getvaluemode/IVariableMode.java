package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One variable of a template formula: its name as written in the formula and the way its value is
 * read from a source row.
 */
public interface IVariableMode {

    /**
     * The variable as written in the formula, e.g. "billno" or "customer.number"; also the key of
     * the variable in the selected fields and in the row property dictionary.
     */
    String getVar();

    /**
     * Reads the value of the variable.
     *
     * @param fldProperties row property of each variable, keyed by variable
     * @param sourceRow     the source bill row
     * @param extRow        the row of a plug-in custom entity belonging to the source row, or null
     * @return the value, null when it cannot be read
     */
    Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
}
