// Stand-in for the host platform: writes ORM data entities (classes whose getters carry the
// Simple/Complex/CollectionPropertyAttribute annotations) as JSON and reads them back; each object
// carries its type name ("_Type_") as the binder gives it.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class DcJsonSerializer {
    private static final String TYPE = "_Type_";
    private final DcBinder binder;

    public DcJsonSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object entity, Object option) {
        return JSON.toJSONString(write(entity));
    }

    public Object deserializeFromString(String text, Object option) {
        return text == null || text.trim().isEmpty() ? null : read(JSON.parseObject(text), null);
    }

    private Object write(Object entity) {
        if (entity == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        json.put(TYPE, binder.bindToName(entity.getClass()));
        for (Method getter : entity.getClass().getMethods()) {
            String name = propertyName(getter);
            if (name == null) {
                continue;
            }
            Object value = invoke(getter, entity);
            if (getter.isAnnotationPresent(CollectionPropertyAttribute.class)) {
                JSONArray items = new JSONArray();
                if (value != null) {
                    for (Object item : (Collection<?>) value) {
                        items.add(isEntity(item) ? write(item) : item);
                    }
                }
                json.put(name, items);
            } else if (getter.isAnnotationPresent(ComplexPropertyAttribute.class)) {
                json.put(name, write(value));
            } else if (value instanceof Enum) {
                json.put(name, ((Enum<?>) value).name());
            } else if (value instanceof java.util.Date) {
                json.put(name, ((java.util.Date) value).getTime());
            } else {
                json.put(name, value);
            }
        }
        return json;
    }

    private Object read(JSONObject json, Class<?> declared) {
        Class<?> type = json.containsKey(TYPE) ? binder.bindToType(json.getString(TYPE)) : declared;
        Object entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type, e);
        }
        for (Method getter : type.getMethods()) {
            String name = propertyName(getter);
            if (name == null || !json.containsKey(name)) {
                continue;
            }
            Object raw = json.get(name);
            Method setter = setter(type, getter);
            if (getter.isAnnotationPresent(CollectionPropertyAttribute.class)) {
                Class<?> itemType = itemType(getter);
                List<Object> items = new ArrayList<>();
                for (Object item : (JSONArray) raw) {
                    items.add(item instanceof JSONObject ? read((JSONObject) item, itemType) : ObjectConverter.convert(item, itemType, item));
                }
                Collection<Object> target = (Collection<Object>) invoke(getter, entity);
                if (setter != null) {
                    invoke(setter, entity, items);
                } else if (target != null) {
                    target.clear();
                    target.addAll(items);
                }
            } else if (setter != null) {
                Class<?> p = setter.getParameterTypes()[0];
                Object value;
                if (raw instanceof JSONObject && !Map.class.isAssignableFrom(p)) {
                    value = read((JSONObject) raw, p);
                } else if (p.isEnum() && raw != null) {
                    value = Enum.valueOf((Class<Enum>) p, raw.toString());
                } else if (p.isPrimitive() && raw == null) {
                    continue;
                } else {
                    value = ObjectConverter.convert(raw, box(p), raw);
                }
                invoke(setter, entity, value);
            }
        }
        return entity;
    }

    private static boolean isEntity(Object o) {
        return o != null && !(o instanceof String) && !(o instanceof Number) && !(o instanceof Boolean) && !(o instanceof Map);
    }

    private static String propertyName(Method getter) {
        if (getter.getParameterCount() != 0 || getter.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = null;
        SimplePropertyAttribute simple = getter.getAnnotation(SimplePropertyAttribute.class);
        CollectionPropertyAttribute collection = getter.getAnnotation(CollectionPropertyAttribute.class);
        ComplexPropertyAttribute complex = getter.getAnnotation(ComplexPropertyAttribute.class);
        if (simple != null) {
            name = simple.name();
        } else if (collection != null) {
            name = collection.name();
        } else if (complex != null) {
            name = complex.name();
        } else {
            return null;
        }
        if (name.isEmpty()) {
            String m = getter.getName();
            name = m.startsWith("get") ? m.substring(3) : m.startsWith("is") ? m.substring(2) : m;
        }
        return name;
    }

    private static Method setter(Class<?> type, Method getter) {
        String m = getter.getName();
        String base = m.startsWith("get") ? m.substring(3) : m.startsWith("is") ? m.substring(2) : m;
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals("set" + base) && candidate.getParameterCount() == 1) {
                return candidate;
            }
        }
        return null;
    }

    private static Class<?> itemType(Method getter) {
        Class<?> declared = getter.getAnnotation(CollectionPropertyAttribute.class).collectionItemPropertyType();
        if (declared != Object.class) {
            return declared;
        }
        Type t = getter.getGenericReturnType();
        if (t instanceof ParameterizedType && ((ParameterizedType) t).getActualTypeArguments()[0] instanceof Class) {
            return (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
        }
        return Object.class;
    }

    private static Class<?> box(Class<?> p) {
        if (!p.isPrimitive()) {
            return p;
        }
        return p == int.class ? Integer.class : p == long.class ? Long.class : p == boolean.class ? Boolean.class
                : p == double.class ? Double.class : p == float.class ? Float.class : p == short.class ? Short.class
                : p == byte.class ? Byte.class : Character.class;
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
