// Stand-in for the host platform: loads whole entity objects (the cache variants read the store).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return ORM.create().newDynamicObject(entity);
    }

    /** Loads dynamic objects, or data entity objects when the type is an ORM class type. */
    @SuppressWarnings("unchecked")
    public static <T> T[] load(Object[] pks, IDataEntityType type) {
        if (type instanceof kd.bos.entity.PojoEntityType) {
            kd.bos.entity.PojoEntityType pojoType = (kd.bos.entity.PojoEntityType) type;
            DynamicObject[] rows = ORM.create().load(pojoType, pks);
            Object[] entities = new Object[rows.length];
            for (int i = 0; i < rows.length; i++) {
                entities[i] = kd.bos.dataentity.utils.OrmUtils.toEntity(rows[i], pojoType);
            }
            return (T[]) entities;
        }
        return (T[]) ORM.create().load(EntityMetadataCache.getDataEntityType(type.getName()), pks);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        // The select properties are ignored here, so the objects come back with every property of
        // the entity, while the platform's helper loads only the listed ones.
        return ORM.create().load(entity, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.create().load(entity, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] found = ORM.create().load(type, new Object[] { pk });
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] found = ORM.create().load(entity, filters, null);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byId(ORM.create().load(EntityMetadataCache.getDataEntityType(entity), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byId(ORM.create().load(entity, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return byId(ORM.create().load(entity, filters, null));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
