package kd.fi.v2.fah.models.dynamic;

import kd.fi.v2.fah.converters.ObjectConvertHelper;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * A light data object: one value slot per property of its type.
 */
public class SimpleDynamicObject {
    private final SimpleDynamicObjectType dynamicObjectType;
    final Object[] values;
    private SimpleDynamicObject parent;

    public SimpleDynamicObject(SimpleDynamicObjectType type) {
        this.dynamicObjectType = type;
        // Sized once from the type; a property added to the type afterwards has no slot here and
        // reading it throws ArrayIndexOutOfBoundsException.
        this.values = new Object[type.getProps().size()];
    }

    public SimpleDynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /**
     * The value slots, one per property in slot order.
     */
    public Object getDataStorage() {
        // Returns the live array, so writes to it change the object directly.
        return values;
    }

    public SimpleDynamicObject getParent() {
        return parent;
    }

    public void setParent(SimpleDynamicObject parent) {
        this.parent = parent;
    }

    /**
     * The head object of the tree this object belongs to; a head object is its own root.
     */
    public SimpleDynamicObject getRoot() {
        SimpleDynamicObject root = this;
        // Follows links set by setParent; a row whose parent was never set counts as its own root.
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    public Object getPkValue() {
        return dynamicObjectType.getPK().getValueFast(this);
    }

    /** The rows of an entry property; an entry never set has none. */
    public SimpleDynamicObject[] getEntries(SimpleDynamicCollectionProperty property) {
        Object rows = property.getValueFast(this);
        // An unset entry reads as an empty array, so callers can loop without a null check.
        return rows == null ? new SimpleDynamicObject[0] : (SimpleDynamicObject[]) rows;
    }

    public Object get(String propName) {
        return property(propName).getValueFast(this);
    }

    /**
     * Stores the value converted to the property's type; a value that is already of that type, or
     * null, is stored as it is.
     */
    public void set(String propName, Object value) {
        SimpleDynamicProperty prop = property(propName);
        Class<?> type = prop.getPropertyType();
        // A property with no type stores the value unconverted.
        if (value != null && type != null && !type.isInstance(value)) {
            value = ObjectConvertHelper.convert(type, value);
        }
        prop.setValueFast(this, value);
    }

    public String getString(String propName) {
        return ObjectConverterFactory.getString(get(propName));
    }

    /** Null or blank text reads as 0. */
    public int getInt(String propName) {
        // Blank text is turned into null first so it reads as the default 0 instead of being
        // parsed.
        return ObjectConverterFactory.getInteger(valueOrNull(get(propName)), 0);
    }

    /** Null or blank text reads as 0. */
    public long getLong(String propName) {
        return ObjectConverterFactory.getLong(valueOrNull(get(propName)), 0L);
    }

    /** Null reads as false. */
    public boolean getBoolean(String propName) {
        return ObjectConverterFactory.getBoolean(get(propName), Boolean.FALSE);
    }

    private static Object valueOrNull(Object value) {
        return value instanceof String && ((String) value).trim().isEmpty() ? null : value;
    }

    private SimpleDynamicProperty property(String propName) {
        // Lookup ignores case; an unknown name fails here instead of returning null.
        SimpleDynamicProperty prop = dynamicObjectType.getProps().get(propName);
        if (prop == null) {
            throw new IllegalArgumentException("Type " + dynamicObjectType.getName() + " has no property " + propName);
        }
        return prop;
    }
}
