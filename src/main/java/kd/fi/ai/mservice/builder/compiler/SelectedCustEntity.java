package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * A custom entity declared by a voucher build plug-in, as a task reads it: the custom fields the
 * template uses, the row property of each field once the rows are loaded, and the rows per entry
 * id of the source entity row they belong to.
 */
public class SelectedCustEntity {

    private final PlugCustEntity custEntity;

    /**
     * The custom fields to read, keyed by variable.
     */
    private final Map<String, IVariableMode> selectedFields = new LinkedHashMap<>();

    /**
     * Empty until the rows are loaded.
     */
    private final Map<String, DynamicProperty> fldProperties = new HashMap<>();

    /**
     * The custom rows per entry id (as text) of the source entity row.
     */
    private final Map<String, List<DynamicObject>> sourceRows = new HashMap<>();

    public SelectedCustEntity(PlugCustEntity custEntity) {
        this.custEntity = custEntity;
    }

    public PlugCustEntity getCustEntity() {
        return custEntity;
    }

    /**
     * Kept in selection order.
     */
    public Map<String, IVariableMode> getSelectedFields() {
        return selectedFields;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public Map<String, List<DynamicObject>> getSourceRows() {
        return sourceRows;
    }
}
