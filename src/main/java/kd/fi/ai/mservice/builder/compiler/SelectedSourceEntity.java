package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

/**
 * One entity of the source bill (the header, an entry or a sub entry) that a task queries, with
 * what is needed to read its rows: the fields selected, the alias of each field in the query, the
 * query's select string, the row property of each field once the rows are loaded, and the rows
 * themselves per source bill id.
 */
public class SelectedSourceEntity {

    /**
     * Null until set; getEntryPKPropName then falls back to "id".
     */
    private EntityType entityType;

    /**
     * The source bill fields to select, keyed by variable.
     */
    private final Map<String, SourceBillFieldMode> selectedFields = new LinkedHashMap<>();

    /**
     * The query alias of each selected variable and of the primary keys.
     */
    private final Map<String, String> fldAlias = new LinkedHashMap<>();

    private String selectString;

    /**
     * The row property of each selected variable, filled once the rows are loaded.
     */
    private final Map<String, DynamicProperty> fldProperties = new HashMap<>();

    private DynamicProperty entryPKProperty;

    /**
     * The loaded rows per source bill id.
     */
    private final Map<Object, List<DynamicObject>> sourceRows = new HashMap<>();

    /**
     * The plug-in custom entities whose rows hang off the rows of this entity, keyed by custom
     * entity key.
     */
    private final Map<String, SelectedCustEntity> selectedCustEntities = new HashMap<>();

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public Map<String, SourceBillFieldMode> getSelectedFields() {
        return selectedFields;
    }

    public Map<String, String> getFldAlias() {
        return fldAlias;
    }

    public String getSelectString() {
        return selectString;
    }

    public void setSelectString(String selectString) {
        this.selectString = selectString;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    /**
     * The row property of the entity's own primary key (the entry id for an entry, the bill id for
     * the header).
     */
    public DynamicProperty getEntryPKProperty() {
        return entryPKProperty;
    }

    public void setEntryPKProperty(DynamicProperty entryPKProperty) {
        this.entryPKProperty = entryPKProperty;
    }

    /**
     * The query path of the entity's own primary key: "id" for the header, "entryentity.id" for
     * the entry "entryentity" and "subentryentity.id" for a sub entry (a query qualifies a sub entry
     * with its parent entry's name).
     */
    public String getEntryPKPropName() {
        // With no type set, the header's "id" is assumed.
        if (entityType == null) {
            return "id";
        }
        IDataEntityProperty primaryKey = entityType.getPrimaryKey();
        // A type without a primary key also falls back to "id".
        String pkName = primaryKey == null ? "id" : primaryKey.getName();
        // The header is queried by its bare key name; any other entity type gets its own name in
        // front, e.g. "entryentity" with key "id" gives "entryentity.id".
        if (entityType instanceof MainEntityType) {
            return pkName;
        }
        return entityType.getName() + "." + pkName;
    }

    public Map<Object, List<DynamicObject>> getSourceRows() {
        return sourceRows;
    }

    public Map<String, SelectedCustEntity> getSelectedCustEntities() {
        return selectedCustEntities;
    }
}
