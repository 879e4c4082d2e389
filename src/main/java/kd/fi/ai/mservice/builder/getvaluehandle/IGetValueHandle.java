package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * A compiled template setting that gives one voucher field value from a source row.
 *
 * @param <T> type of the value
 */
public interface IGetValueHandle<T> {

    /**
     * The variables the setting reads, so that their fields are selected with the source rows.
     */
    List<IVariableMode> getVars();

    /**
     * The value for one source row.
     *
     * @param fldProperties row property of each variable, keyed by variable
     * @param sourceRow     the source bill row
     * @param extRow        the row of a plug-in custom entity belonging to the source row, or null
     */
    T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
}
