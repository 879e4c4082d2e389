// Stand-in for the host platform: a type of dynamic objects with its named properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public <T extends DynamicProperty> T registerProperty(T property) {
        property.ordinal = properties.size();
        property.parent = this;
        properties.add(property);
        return property;
    }

    public void registerSimpleProperty(DynamicProperty property) {
        registerProperty(property);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
