package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A way of taking one value from a source row (a constant, a bill field, a formula, a condition).
 *
 * @param <T> type of the value
 */
public interface IGetValueMode<T> {

    /**
     * The variables the mode reads, so that their fields are selected with the source rows.
     */
    List<IVariableMode> getVars();

    /**
     * Takes the value for one source row.
     *
     * @param fldProperties row property of each variable, keyed by variable
     * @param sourceRow     the source bill row
     * @param extRow        the row of a plug-in custom entity belonging to the source row, or null
     */
    T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
}
