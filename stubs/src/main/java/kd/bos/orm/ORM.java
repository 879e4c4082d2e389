// Stand-in for the host platform: the object store. Entities are read from and written to
// their H2 tables as their metadata describes; queries go through the query compiler.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ArrayDataSet;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryCompiler;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (Field f : meta.getFields()) {
            type.registerProperty(new DynamicProperty(f.getName(), null, Object.class));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                o.set(meta.getField(i).getName(), row.get(i));
            }
            result.add(o);
        }
        return result;
    }

    /** Rows of the selected properties ("path [as alias], ..."); columns are named by alias or path. */
    public DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        QueryCompiler qc = new QueryCompiler(EntityMetadataCache.getDataEntityType(entity));
        List<String> columns = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<DynamicProperty> props = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] words = item.split("(?i)\\s+as\\s+|\\s+");
            columns.add(qc.column(words[0]));
            props.add(qc.getLastProperty());
            labels.add(words.length > 1 ? words[1] : words[0]);
        }
        String where = qc.where(filters);
        String order = qc.orderBy(orderBy);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" AS \"").append(labels.get(i)).append('"');
        }
        sql.append(" FROM ").append(qc.from());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        if (top >= 0) {
            sql.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        DataSet raw = DBStore.query(sql.toString(), qc.getParams());
        Field[] fields = new Field[labels.size()];
        for (int i = 0; i < fields.length; i++) {
            DynamicProperty p = props.get(i);
            fields[i] = new Field(labels.get(i), new DataType(p == null || p instanceof BasedataProp ? Object.class : p.getPropertyType()));
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        for (Row r : raw) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = fromDb(props.get(i), r.get(i));
            }
            rows.add(new PersistedArrayRow(meta, values, false));
        }
        return new ArrayDataSet(meta, rows);
    }

    /** Plain objects of the selected properties; each also carries the entity's id as its primary key. */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        boolean hasId = false;
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("(?i)\\s+as\\s+|\\s+");
            hasId |= "id".equalsIgnoreCase(words[words.length - 1]);
        }
        DynamicObjectCollection rows = toPlainDynamicObjectCollection(
                queryDataSet(entity, hasId ? selectFields : selectFields + ",id", filters, orderBy, top));
        DynamicObjectType type = rows.getDynamicObjectType();
        type.setPrimaryKey(type.getProperty("id"));
        return rows;
    }

    public List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Row r : queryDataSet(entity, "id", filters, orderBy, top)) {
            ids.add(r.get(0));
        }
        return new ArrayList<>(ids);
    }

    public DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        return load(EntityMetadataCache.getDataEntityType(entity), queryPrimaryKeys(entity, filters, orderBy, -1).toArray());
    }

    /** Loads whole objects (head, entries and sub entries) in the order of the ids; missing ids are skipped. */
    public DynamicObject[] load(MainEntityType type, Object[] ids) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : readRows(type, type.getPrimaryKey().getAlias(), ids)) {
            byId.put(o.getPkValue(), o);
        }
        loadEntries(type, byId);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(ObjectConverter.convert(id, type.getPrimaryKey().getPropertyType(), id));
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private void loadEntries(EntityType type, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                Map<Object, DynamicObject> rows = new LinkedHashMap<>();
                for (DynamicObject row : readRows(entry, entry.getParentColumn(), parents.keySet().toArray())) {
                    DynamicObject parent = parents.get(row.getParent());
                    parent.getDynamicObjectCollection(p.getName()).add(row);
                    rows.put(row.getPkValue(), row);
                }
                loadEntries(entry, rows);
            }
        }
    }

    private List<DynamicObject> readRows(EntityType type, String keyColumn, Object[] keys) {
        List<DynamicObject> result = new ArrayList<>();
        if (keys.length == 0) {
            return result;
        }
        String order = type instanceof EntryType && type.getProperty("seq") != null
                ? " ORDER BY " + type.getProperty("seq").getAlias() + ", " + type.getPrimaryKey().getAlias() : "";
        DataSet ds = DBStore.query("SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " = ANY(?)" + discriminator(type) + order,
                new Object[] { keys });
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (!dp.isDbIgnore()) {
                    Object v = fromDb(dp, r.get(dp.getAlias()));
                    o.set(dp.getName(), dp instanceof BasedataProp ? v : v == null ? dp.getDefaultValue() : v);
                }
            }
            o.setFromDatabase(true);
            if (type instanceof EntryType) {
                Class<?> parentKey = type.getParent().getPrimaryKey().getPropertyType();
                o.setParent(ObjectConverter.convert(r.get(((EntryType) type).getParentColumn()), parentKey, null));
            }
            result.add(o);
        }
        return result;
    }

    /** The condition that keeps an entry's rows apart from other rows of a shared table. */
    private static String discriminator(EntityType type) {
        return type instanceof EntryType ? ((EntryType) type).discriminatorCondition(null) : "";
    }

    private static Object fromDb(DynamicProperty p, Object v) {
        if (p == null) {
            return v;
        }
        if (p instanceof BasedataProp) {
            return ObjectConverter.convert(v, ((BasedataProp) p).getIdType(), null);
        }
        if (p.getPropertyType() == String.class && v != null) {
            String s = ObjectConverter.convert(v, String.class, "").toString();
            return s.trim().isEmpty() ? "" : s;
        }
        if (p.getPropertyType() == Date.class) {
            return ObjectConverter.convert(v, Date.class, null);
        }
        if (p.getPropertyType() == LocaleString.class) {
            return v == null || v.toString().trim().isEmpty() ? new LocaleString() : ObjectConverter.convert(v, LocaleString.class, null);
        }
        return v == null ? null : ObjectConverter.convert(v, p.getPropertyType(), v);
    }

    public DynamicObject loadReference(BasedataProp p, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(p.getBaseEntityId());
        DynamicObject[] found = load(type, new Object[] { id });
        return found.length == 0 ? null : found[0];
    }

    /** Inserts new objects (giving them ids) and updates stored ones; entries are written anew. */
    public Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject o = objects[i];
            EntityType type = (EntityType) o.getDynamicObjectType();
            boolean exists = o.isFromDatabase() || !isEmptyId(o.getPkValue()) && DBStore.query("SELECT 1 FROM " + type.getAlias() + " WHERE "
                    + type.getPrimaryKey().getAlias() + " = ?", new Object[] { o.getPkValue() }).hasNext();
            if (exists) {
                deleteEntries(type, new Object[] { o.getPkValue() });
            }
            writeRow(type, o, exists, null);
            o.setFromDatabase(true);
            ids[i] = o.getPkValue();
        }
        return ids;
    }

    /** Gives a new object (and its new entry rows) their ids, as the host does before a save is validated. */
    public void assignIds(DynamicObject o) {
        EntityType type = (EntityType) o.getDynamicObjectType();
        if (isEmptyId(o.getPkValue())) {
            o.set(type.getPrimaryKey().getName(), type.getPrimaryKey().getPropertyType() == String.class ? DB.genStringIds(type.getAlias(), 1)[0]
                    : (Object) DB.genLongId(type.getAlias()));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private void writeRow(EntityType type, DynamicObject o, boolean update, Object parentId) {
        assignIds(o);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isDbIgnore() || p == type.getPrimaryKey()) {
                continue;
            }
            columns.add(dp.getAlias());
            values.add(toDb(o, dp));
        }
        if (type instanceof EntryType) {
            // A data entity class may map the parent key column as a property of its own.
            int own = indexOfIgnoreCase(columns, ((EntryType) type).getParentColumn());
            if (own >= 0) {
                values.set(own, parentId);
            } else {
                columns.add(((EntryType) type).getParentColumn());
                values.add(parentId);
            }
            if (((EntryType) type).getDiscriminatorColumn() != null) {
                columns.add(((EntryType) type).getDiscriminatorColumn());
                values.add(((EntryType) type).getDiscriminatorValue());
            }
        }
        String pk = type.getPrimaryKey().getAlias();
        if (update) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(type.getAlias()).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            values.add(o.getPkValue());
            DBStore.execute(sql.append(" WHERE ").append(pk).append(" = ?").toString(), values.toArray());
        } else {
            columns.add(0, pk);
            values.add(0, o.getPkValue());
            DBStore.execute("INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                    + "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    writeRow(((EntryProp) p).getItemType(), row, false, o.getPkValue());
                }
            }
        }
    }

    private static int indexOfIgnoreCase(List<String> columns, String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    private static Object toDb(DynamicObject o, DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return o.refId((BasedataProp) p);
        }
        Object v = o.get(p.getName());
        if (v == null) {
            v = p.getDefaultValue();
        }
        if (p.getPropertyType() == String.class && (v == null || v.toString().isEmpty())) {
            return " ";
        }
        if (v instanceof LocaleString) {
            return com.alibaba.fastjson.JSON.toJSONString(v);
        }
        if (v instanceof BigDecimal || v instanceof Date || v instanceof Boolean) {
            return DBStore.toDb(v);
        }
        return v instanceof String || v instanceof Number || v == null ? v : v.toString();
    }

    private static boolean isEmptyId(Object id) {
        return id == null || id.toString().trim().isEmpty() || "0".equals(id.toString());
    }

    private void deleteEntries(EntityType type, Object[] parentIds) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                List<Object> rowIds = new ArrayList<>();
                DBStore.query("SELECT " + entry.getPrimaryKey().getAlias() + " FROM " + entry.getAlias() + " WHERE "
                        + entry.getParentColumn() + " = ANY(?)" + discriminator(entry), new Object[] { parentIds }).forEach(r -> rowIds.add(r.get(0)));
                deleteEntries(entry, rowIds.toArray());
                DBStore.execute("DELETE FROM " + entry.getAlias() + " WHERE " + entry.getParentColumn() + " = ANY(?)" + discriminator(entry),
                        new Object[] { parentIds });
            }
        }
    }

    /** Deletes the objects with these ids, entries included; returns how many heads were deleted. */
    public int delete(MainEntityType type, Object[] ids) {
        if (ids.length == 0) {
            return 0;
        }
        deleteEntries(type, ids);
        return DBStore.execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ANY(?)", new Object[] { ids });
    }
}
