// Stand-in for the host platform: a property of a dynamic type; the alias is its column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String alias;
    protected Class<?> propertyType = Object.class;
    protected boolean dbIgnore;
    protected Object defaultValue;
    int ordinal = -1;
    DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String alias, Class<?> propertyType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isDbIgnore() {
        return dbIgnore || alias == null || alias.isEmpty();
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object isEnableNull() {
        return propertyType == Object.class || propertyType == java.util.Date.class;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a new object starts with: the one the metadata gives, else the type's empty value. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        if (propertyType == Long.class) {
            return 0L;
        }
        if (propertyType == Integer.class) {
            return 0;
        }
        if (propertyType == java.math.BigDecimal.class) {
            return java.math.BigDecimal.ZERO;
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        if (propertyType == String.class) {
            return "";
        }
        return null;
    }

    @Override
    public Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(this);
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    public void setValueFast(DynamicObject dataEntity, Object value) {
        dataEntity.set(this, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
