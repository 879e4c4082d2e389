// Stand-in for the host platform: the ORM view of data entity classes. A class's type comes from its
// annotations (DataEntityTypeAttribute: table and route; SimplePropertyAttribute: column, primary
// key; CollectionPropertyAttribute: an entry of item objects kept in the item class's table, linked
// by the parent's key column); objects of the class are copied to and from dynamic objects so the
// store can save and load them.
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.PojoEntityType;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {
    private static final Map<Class<?>, PojoEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<EntryType, Class<?>> ENTRY_CLASSES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return TYPES.computeIfAbsent(type, OrmUtils::build);
    }

    private static PojoEntityType build(Class<?> cls) {
        PojoEntityType type = new PojoEntityType(cls);
        fill(type, cls);
        EntityMetadataCache.createTables(type);
        return type;
    }

    private static void fill(EntityType type, Class<?> cls) {
        DataEntityTypeAttribute attr = cls.getAnnotation(DataEntityTypeAttribute.class);
        type.setName(attr != null && !attr.name().isEmpty() ? attr.name() : cls.getSimpleName());
        type.setAlias(attr == null ? null : attr.tableName());
        type.setDBRouteKey(attr == null ? null : attr.dbRouteKey());
        for (Method getter : cls.getMethods()) {
            SimplePropertyAttribute simple = getter.getAnnotation(SimplePropertyAttribute.class);
            CollectionPropertyAttribute collection = getter.getAnnotation(CollectionPropertyAttribute.class);
            if (simple != null) {
                DynamicProperty p = type.registerProperty(new DynamicProperty(propertyName(getter), simple.alias().isEmpty() ? null : simple.alias(),
                        box(getter.getReturnType())));
                if (simple.isPrimaryKey()) {
                    type.setPrimaryKey(p);
                }
            } else if (collection != null) {
                EntryType entry = new EntryType();
                entry.setParent(type);
                entry.setParentColumn(type.getPrimaryKey() == null ? "FId" : type.getPrimaryKey().getAlias());
                fill(entry, collection.collectionItemPropertyType());
                ENTRY_CLASSES.put(entry, collection.collectionItemPropertyType());
                type.registerProperty(new EntryProp(propertyName(getter), entry));
            }
        }
    }

    /** A dynamic object holding the values of a data entity object (entries included). */
    public static DynamicObject toDynamicObject(Object entity, EntityType type) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = invoke(getter(entity.getClass(), p.getName()), entity);
            if (p instanceof EntryProp) {
                if (v != null) {
                    for (Object item : (Collection<?>) v) {
                        o.getDynamicObjectCollection(p.getName()).add(toDynamicObject(item, ((EntryProp) p).getItemType()));
                    }
                }
            } else {
                o.set(p.getName(), v instanceof Enum ? v.toString() : v);
            }
        }
        return o;
    }

    /** A data entity object of the type's class with the values of the dynamic object. */
    public static Object toEntity(DynamicObject o, EntityType type) {
        Class<?> cls = type instanceof PojoEntityType ? ((PojoEntityType) type).getPojoClass() : ENTRY_CLASSES.get(type);
        Object entity;
        try {
            entity = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            Method getter = getter(cls, p.getName());
            if (p instanceof EntryProp) {
                List<Object> items = new ArrayList<>();
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    items.add(toEntity(row, ((EntryProp) p).getItemType()));
                }
                Method setter = setter(cls, p.getName());
                if (setter != null) {
                    invoke(setter, entity, items);
                } else {
                    ((Collection<Object>) invoke(getter, entity)).addAll(items);
                }
            } else {
                Method setter = setter(cls, p.getName());
                if (setter != null) {
                    Class<?> param = setter.getParameterTypes()[0];
                    Object v = o.get(p.getName());
                    if (param.isEnum() && v != null) {
                        v = Enum.valueOf((Class<Enum>) param, v.toString());
                    } else if (!(param.isPrimitive() && v == null)) {
                        v = ObjectConverter.convert(v, box(param), v);
                    } else {
                        continue;
                    }
                    invoke(setter, entity, v);
                }
            }
        }
        return entity;
    }

    /** Copies the key the store gave a saved object back to the data entity object (entries included). */
    public static void copyKeys(DynamicObject o, Object entity, EntityType type) {
        Method setter = setter(entity.getClass(), type.getPrimaryKey().getName());
        if (setter != null) {
            invoke(setter, entity, ObjectConverter.convert(o.getPkValue(), box(setter.getParameterTypes()[0]), o.getPkValue()));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                Object items = invoke(getter(entity.getClass(), p.getName()), entity);
                int i = 0;
                for (Object item : (Collection<?>) items) {
                    copyKeys(o.getDynamicObjectCollection(p.getName()).get(i++), item, ((EntryProp) p).getItemType());
                }
            }
        }
    }

    private static String propertyName(Method getter) {
        String n = getter.getName();
        return n.startsWith("get") ? n.substring(3) : n.startsWith("is") ? n.substring(2) : n;
    }

    private static Method getter(Class<?> cls, String name) {
        for (String prefix : new String[] { "get", "is" }) {
            try {
                return cls.getMethod(prefix + name);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        throw new IllegalArgumentException("No getter for " + name + " on " + cls.getName());
    }

    private static Method setter(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals("set" + name) && m.getParameterCount() == 1) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> p) {
        if (!p.isPrimitive()) {
            return p.isEnum() ? String.class : p;
        }
        return p == int.class ? Integer.class : p == long.class ? Long.class : p == boolean.class ? Boolean.class
                : p == double.class ? java.math.BigDecimal.class : p;
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
