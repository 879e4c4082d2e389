// Stand-in for the host platform: a reference whose base data entity varies per row; another
// field of the row (an item-class type field) holds the number of the entity referenced.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** The referenced object of the row, from the entity its type field names; null when none is named or found. */
    public DynamicObject loadReference(DynamicObject row, Object id) {
        String entity = row.getString(typePropName);
        if (entity == null || entity.trim().isEmpty()) {
            return null;
        }
        DynamicObject[] found = ORM.create().load(EntityMetadataCache.getDataEntityType(entity.trim()), new Object[] { id });
        return found.length == 0 ? null : found[0];
    }
}
