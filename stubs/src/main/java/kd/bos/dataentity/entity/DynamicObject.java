// Stand-in for the host platform: a data object typed by entity metadata. Dotted names walk
// references; a base data reference may hold just the id and is loaded when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final DynamicObjectType type;
    private Object[] values;
    private Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            values[dp.getOrdinal()] = dp instanceof EntryProp
                    ? new DynamicObjectCollection(((EntryProp) dp).getItemType(), this) : dp.getDefaultValue();
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    /** Whether the object was read from the store (saving it then updates, never inserts). */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk.getName());
    }

    private Object[] slots() {
        if (values.length < type.getProperties().size()) {
            values = java.util.Arrays.copyOf(values, type.getProperties().size());
        }
        return values;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = slots()[p.getOrdinal()];
            if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                v = p instanceof ItemClassProp ? ((ItemClassProp) p).loadReference(this, v) : ORM.create().loadReference((BasedataProp) p, v);
                values[p.getOrdinal()] = v;
            }
            return v;
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                return ((BasedataProp) ref).isEmptyIdNull() && slots()[ref.getOrdinal()] == null ? null : refId((BasedataProp) ref);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    /** The id held by a reference, without loading the referenced object. */
    public Object refId(BasedataProp ref) {
        Object v = slots()[ref.getOrdinal()];
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v == null ? (ref.getIdType() == String.class ? "" : (Object) 0L) : v;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                p = ref;
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        Object[] slots = slots();
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            if (value != null) {
                rows.addAll((java.util.Collection<DynamicObject>) value);
            }
            slots[p.getOrdinal()] = rows;
        } else if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null) {
                slots[p.getOrdinal()] = value;
            } else {
                Object id = ObjectConverter.convert(value, ((BasedataProp) p).getIdType(), null);
                boolean empty = id == null || id.equals(0L) || "".equals(id.toString().trim());
                slots[p.getOrdinal()] = empty ? null : id;
            }
        } else if (p.getPropertyType() == Object.class || value == null) {
            slots[p.getOrdinal()] = value;
        } else {
            slots[p.getOrdinal()] = ObjectConverter.convert(value, p.getPropertyType(), value);
        }
    }

    public String getString(Object name) {
        Object v = name instanceof IDataEntityProperty ? get((IDataEntityProperty) name) : get((String) name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return (String) ObjectConverter.convert(v, String.class, null);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return (Long) ObjectConverter.convert(v, Long.class, 0L);
    }

    public int getInt(String name) {
        return (Integer) ObjectConverter.convert(get(name), Integer.class, 0);
    }

    public boolean getBoolean(String name) {
        return (Boolean) ObjectConverter.convert(get(name), Boolean.class, false);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) ObjectConverter.convert(get(name), BigDecimal.class, BigDecimal.ZERO);
    }

    public Date getDate(String name) {
        return (Date) ObjectConverter.convert(get(name), Date.class, null);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** The entry type this object is a row of, or null for a head object. */
    public EntryType getEntryType() {
        return type instanceof EntryType ? (EntryType) type : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = slots()[p.getOrdinal()];
            sb.append(p.getName()).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append(", ");
        }
        return sb.append('}').toString();
    }
}
