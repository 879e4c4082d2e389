package kd.fi.v2.fah.models.dynamic;

/**
 * A property of a light dynamic type: its column, its value type and its slot in the object's
 * value array.
 */
public class SimpleDynamicProperty extends SimpleDynamicMetadata {
    protected final String alias;
    protected final Class<?> propertyType;
    /**
     * Slot in the object's value array, set when the property is added to a type's collection; it
     * stays 0 until then.
     */
    protected int index;
    protected boolean dbIgnore;

    public SimpleDynamicProperty(String name, String alias, Class<?> propertyType) {
        super(name);
        this.alias = alias;
        this.propertyType = propertyType;
        // No column means never written; an empty alias counts as none.
        this.dbIgnore = alias == null || alias.isEmpty();
    }

    public String getAlias() {
        return alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public Object getValueFast(SimpleDynamicObject obj) {
        return obj.values[index];
    }

    public void setValueFast(SimpleDynamicObject obj, Object value) {
        obj.values[index] = value;
    }
}
