package kd.fi.v2.fah.models.dynamic;

/**
 * A light data object: one value slot per property of its type.
 */
public class SimpleDynamicObject {
    private final SimpleDynamicObjectType dynamicObjectType;
    final Object[] values;
    private SimpleDynamicObject parent;

    public SimpleDynamicObject(SimpleDynamicObjectType type) {
        this.dynamicObjectType = type;
        this.values = new Object[type.getProps().size()];
    }

    public SimpleDynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public SimpleDynamicObject getParent() {
        return parent;
    }

    public void setParent(SimpleDynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return dynamicObjectType.getPK().getValueFast(this);
    }

    /** The rows of an entry property; an entry never set has none. */
    public SimpleDynamicObject[] getEntries(SimpleDynamicCollectionProperty property) {
        Object rows = property.getValueFast(this);
        return rows == null ? new SimpleDynamicObject[0] : (SimpleDynamicObject[]) rows;
    }
}
