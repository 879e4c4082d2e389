/*
 * Splits entry rows by entry type and writes each type's rows straight to its table, under
 * sharding hints on org and period. For each type, writeRows builds one insert from the type's
 * stored properties and gives an id to each row that has none. It then deletes any rows with those
 * ids and inserts the new ones, a slice at a time. Finally it descends into child entry
 * collections. Parent rows are always written before their child rows, because a child's parent
 * column reads the id set on its parent.
 */
package kd.fi.ai.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Saves voucher entries on their own, before (or without) their voucher head: used for vouchers
 * with very many entries, whose entries are saved in parts and dropped from memory. The rows are
 * written to the tables of their entry types, each under the id of the voucher holding it; rows
 * saved before under the same ids are replaced.
 */
public final class VoucherSaveHelper {

    /**
     * Caps both the ids in one delete's in-list and the rows in one executeBatch call.
     */
    private static final int BATCH_SIZE = 1000;

    private VoucherSaveHelper() {
    }

    /**
     * Saves entries of GL vouchers (the "entries" rows of gl_voucher objects).
     *
     * @param orgId org of the vouchers (the table is split by org and period)
     * @param periodId period of the vouchers
     * @param entries the entry rows
     */
    public static void saveGLVoucherEntries(Long orgId, Object periodId, List<DynamicObject> entries) {
        saveEntries(orgId, periodId, entries);
    }

    /**
     * Saves entries of business vouchers (the entry rows of ai_bizvoucher objects).
     */
    public static void saveBizVoucherEntries(Long orgId, Object periodId, List<DynamicObject> entries) {
        saveEntries(orgId, periodId, entries);
    }

    private static void saveEntries(Long orgId, Object periodId, List<DynamicObject> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // The LinkedHashMap keeps types in first-seen order, and each type keeps the input order
        // of its rows, so one list may mix entry types.
        Map<EntryType, List<DynamicObject>> byType = new LinkedHashMap<>();
        for (DynamicObject row : entries) {
            byType.computeIfAbsent((EntryType) row.getDynamicObjectType(), k -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<EntryType, List<DynamicObject>> rows : byType.entrySet()) {
            EntryType type = rows.getKey();
            HintCondition[] hints = new HintCondition[] { new HintCondition("forgid", "=", orgId),
                    new HintCondition("fperiodid", "=", periodId) };
            // The context stays open while this type's rows and all nested child entries are
            // written, so the child tables get the same org and period hints.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet(type.getAlias(), hints).prepareShardingIndex()) {
                writeRows(type, rows.getValue());
            }
        }
    }

    private static void writeRows(EntryType type, List<DynamicObject> rows) {
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        List<DynamicProperty> columns = new ArrayList<>();
        List<EntryProp> children = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                children.add((EntryProp) p);
                continue;
            }
            DynamicProperty dp = (DynamicProperty) p;
            // The primary key is left out because it always goes first; db-ignored or alias-less
            // properties have no column.
            if (!dp.isDbIgnore() && p != type.getPrimaryKey() && dp.getAlias() != null) {
                columns.add(dp);
            }
        }
        String pk = type.getPrimaryKey().getAlias();
        StringBuilder insert = new StringBuilder("insert into ").append(type.getAlias()).append(" (").append(pk);
        for (DynamicProperty column : columns) {
            insert.append(", ").append(column.getAlias());
        }
        insert.append(", ").append(type.getParentColumn());
        boolean discriminated = type.getDiscriminatorColumn() != null;
        if (discriminated) {
            insert.append(", ").append(type.getDiscriminatorColumn());
        }
        // The count is the key, the columns, the parent column and the optional discriminator;
        // e.g. 5 columns with a discriminator give 5 + 2 + 1 = 8, written as "?, " seven times
        // then "?)".
        int count = columns.size() + 2 + (discriminated ? 1 : 0);
        insert.append(") values (").append("?, ".repeat(count - 1)).append("?)");

        List<Object> ids = new ArrayList<>(rows.size());
        List<Object[]> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object id = row.getPkValue();
            // A new row gets its id here, as a save gives it.
            if (id == null || ((Number) id).longValue() == 0L) {
                id = DB.genLongId(type.getAlias());
                // The id is written back to the row, so child rows later read it as their parent
                // id.
                row.set(type.getPrimaryKey().getName(), id);
            }
            ids.add(id);
            Object[] rowValues = new Object[count];
            int i = 0;
            rowValues[i++] = id;
            for (DynamicProperty column : columns) {
                rowValues[i++] = dbValue(row, column);
            }
            rowValues[i++] = parentId(row);
            if (discriminated) {
                // This is the last slot, so i is not advanced.
                rowValues[i] = type.getDiscriminatorValue();
            }
            values.add(rowValues);
        }
        // Each slice deletes then inserts the same ids, so saving again replaces rows instead of
        // adding them twice; e.g. 2500 rows run as 0–999, 1000–1999, 2000–2499.
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            List<Object> batch = ids.subList(from, Math.min(from + BATCH_SIZE, ids.size()));
            SqlBuilder delete = new SqlBuilder();
            delete.append("delete from " + type.getAlias() + " where ").appendIn(pk, new ArrayList<>(batch));
            DB.execute(route, delete);
            DB.executeBatch(route, insert.toString(), new ArrayList<>(values.subList(from, Math.min(from + BATCH_SIZE, ids.size()))));
        }
        // Rows of every parent of this type are pooled into one recursive call per child entry,
        // after all parent rows and ids are written.
        for (EntryProp child : children) {
            List<DynamicObject> childRows = new ArrayList<>();
            for (DynamicObject row : rows) {
                DynamicObjectCollection sub = row.getDynamicObjectCollection(child.getName());
                if (sub != null) {
                    childRows.addAll(sub);
                }
            }
            if (!childRows.isEmpty()) {
                writeRows(child.getItemType(), childRows);
            }
        }
    }

    /**
     * A row's parent is either the owning object or the collection holding it; in the collection
     * case, the collection's owner gives the id. Anything else gives null, which is written to the
     * parent column.
     */
    private static Object parentId(DynamicObject row) {
        Object parent = row.getParent();
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getPkValue();
        }
        if (parent instanceof DynamicObjectCollection) {
            Object owner = ((DynamicObjectCollection) parent).getParent();
            return owner instanceof DynamicObject ? ((DynamicObject) owner).getPkValue() : null;
        }
        return null;
    }

    /**
     * Base data properties store the value of the "<name>_id" property, not the object.
     */
    private static Object dbValue(DynamicObject row, DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return row.get(p.getName() + "_id");
        }
        Object value = row.get(p.getName());
        if (value == null) {
            value = p.getDefaultValue();
        }
        // Text properties never store null or empty text: both become a single space, also after
        // falling back to the default value.
        if (p.getPropertyType() == String.class && (value == null || value.toString().isEmpty())) {
            return " ";
        }
        if (value instanceof LocaleString) {
            return JSON.toJSONString(value);
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date
                || value instanceof BigDecimal || value == null) {
            return value;
        }
        // Any other type is stored as its toString text.
        return value.toString();
    }
}
