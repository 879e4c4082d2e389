package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * A formula variable that is a field of the source bill, e.g. "billno", "amount" of an entry or
 * "customer.number". The first segment of the variable is the bill property; further segments walk
 * into a referenced base data.
 */
public class SourceBillFieldMode implements IVariableMode {

    private final String var;

    private final IDataEntityProperty sourceField;

    /**
     * Filled lazily by getFullPropName; it depends only on final fields, so the first result holds
     * for the object's lifetime.
     */
    private String fullPropName;

    /**
     * @param var         the variable as written in the formula
     * @param keyItems    the variable split at '.'; the first segment has already picked
     *                    sourceField
     * @param sourceField the bill property named by the first segment
     */
    public SourceBillFieldMode(String var, String[] keyItems, IDataEntityProperty sourceField) {
        this.var = var;
        this.sourceField = sourceField;
    }

    @Override
    public String getVar() {
        return var;
    }

    /**
     * The bill property named by the first segment of the variable; its parent is the entity
     * (header, entry or sub entry) the field belongs to.
     */
    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    /**
     * The property path to select in a query of the bill: the variable prefixed with the names of
     * the entries its field lies in, e.g. "entryentity.amount" for the variable "amount" of the
     * entry "entryentity", or "entryentity.subentryentity.qty" for a sub entry field. A header
     * field, or a variable that already starts with its entry name, is the variable itself.
     */
    public String getFullPropName() {
        if (fullPropName == null) {
            fullPropName = buildFullPropName();
        }
        return fullPropName;
    }

    private String buildFullPropName() {
        Object parent = sourceField == null ? null : sourceField.getParent();
        // No field, a non-entity parent or a header field needs no entry prefix.
        if (!(parent instanceof EntityType) || parent instanceof MainEntityType) {
            return var;
        }
        StringBuilder path = new StringBuilder();
        EntityType entity = (EntityType) parent;
        // Walks up to the header, putting each entry name in front: a field of "subentryentity"
        // under "entryentity" gives "entryentity.subentryentity".
        while (entity != null && !(entity instanceof MainEntityType)) {
            if (path.length() > 0) {
                path.insert(0, '.');
            }
            path.insert(0, entity.getName());
            entity = entity.getParent();
        }
        String prefix = path.toString();
        // Keeps a variable already qualified as is, so "entryentity.amount" does not become
        // "entryentity.entryentity.amount"; the trailing "." stops "entryentityx.qty" counting as
        // qualified.
        if (prefix.isEmpty() || var.equals(prefix) || var.startsWith(prefix + ".")) {
            return var;
        }
        return prefix + "." + var;
    }

    /**
     * Reads the value from the row through the property registered for the variable; without one,
     * from the row's own property of that name.
     */
    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        if (sourceRow == null) {
            return null;
        }
        // A null map counts as no registered property.
        DynamicProperty property = fldProperties == null ? null : fldProperties.get(var);
        if (property != null) {
            return property.getValueFast(sourceRow);
        }
        // A row without the property gives null.
        if (sourceRow.containsProperty(var)) {
            return sourceRow.get(var);
        }
        return null;
    }

    @Override
    public String toString() {
        return var;
    }
}
