// Stand-in for the host platform: an entry (collection of child rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    protected EntryType itemType;

    public EntryProp() {
        propertyType = DynamicObjectCollection.class;
    }

    public EntryProp(String name, EntryType itemType) {
        this();
        this.name = name;
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public boolean isDbIgnore() {
        return true;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
