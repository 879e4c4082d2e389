/*
 * Reads the selected fields of event records as rows, for voucher generation.
 * getEventObjectCollection turns its input into record ids plus an optional entry row key, then
 * asks ai_eventclass whether the class is of the new kind. If so, the class's own entity is
 * queried directly; otherwise the ai_event rows are loaded and buildRows makes the rows from their
 * data_tag JSON. getEventData builds rows the same way from records not saved yet, and
 * batchEvtEntry splits ids into sets for repeated calls. Inside buildRows, value resolves each
 * column, and reference reads each referenced base data record through a cache that lasts for one
 * buildRows call.
 */
package kd.fi.ai.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ArrayDataSet;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * Reads external data (events) as rows of selected fields, the way bills are read by a query.
 * <p>
 * The data of a class of the new data models is stored in the class's own entity ("fah_e_" +
 * number) and is queried there. A class of the old kind keeps each record's data as JSON in
 * ai_event.data_tag (field name to value, an entry field to a list of row maps); its rows are built
 * from that JSON over the class's entity type: one row per record, or one row per entry row when
 * entry fields are selected. A selected field is a path with an optional alias ("number billno",
 * "org.id", "entry.amount", "customer.name"); a path through a base data field reads the
 * referenced record.
 */
public class EventDataSource {

    private static final String ENTITY_EVENT = "ai_event";

    private static final String ENTITY_EVENTCLASS = "ai_eventclass";

    /**
     * Each batch holds at most this many ids: 2500 ids give batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Rows of the selected fields of the given records of an event class.
     *
     * @param eventClass the event class (its id)
     * @param events the records: a collection of ids, one id, or a {@link PkEntryPkPair} for one
     *        record (and one of its entry rows)
     * @param selector the selected fields, comma separated
     */
    public DynamicObjectCollection getEventObjectCollection(Object eventClass, Object events, String selector) {
        // A Number or a numeric string is accepted; null or blank gives 0, and any other string
        // makes Long.parseLong throw NumberFormatException.
        long eventClassId = toId(eventClass);
        Object entryPk = null;
        List<Object> ids = new ArrayList<>();
        // A pair narrows the read to one record and, when its entry key is not null, to that one
        // entry row; null events leaves ids empty.
        if (events instanceof PkEntryPkPair) {
            ids.add(((PkEntryPkPair) events).getPk());
            entryPk = ((PkEntryPkPair) events).getEntryPk();
        } else if (events instanceof Collection) {
            ids.addAll((Collection<?>) events);
        } else if (events != null) {
            ids.add(events);
        }
        // The new-model check comes first, so the ai_event table is read only for classes of the
        // old kind.
        String newModelEntity = getNewModelEntity(eventClassId);
        if (newModelEntity != null) {
            return queryNewModel(newModelEntity, ids, entryPk, selector);
        }
        MainEntityType type = AiEventMetaUtil.getEntityType(eventClassId);
        List<EventRecord> records = new ArrayList<>();
        // With no ids the query is skipped, and buildRows returns the selected columns with no
        // rows.
        if (!ids.isEmpty()) {
            // The class filter drops any id that belongs to a record of another class.
            QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids),
                    new QFilter("eventclass", "=", eventClassId) };
            for (DynamicObject event : QueryServiceHelper.query(ENTITY_EVENT, "id,number,org,data_tag", filters)) {
                records.add(new EventRecord(event.get("id"), event.getString("number"), event.get("org"),
                        event.getString("data_tag")));
            }
        }
        return ORM.create().toPlainDynamicObjectCollection(buildRows(type, records, entryPk, selector));
    }

    /**
     * The records of an event class in batches, each batch a collection of record ids to read
     * with {@link #getEventObjectCollection(Object, Object, String)}.
     */
    public List<Object> batchEvtEntry(Object eventClass, Set<?> ids) {
        List<Object> batches = new ArrayList<>();
        List<Object> batch = new ArrayList<>(BATCH_SIZE);
        // Ids keep their iteration order, and each batch is copied into a new set before batch is
        // cleared, so the next batch does not change it; an empty set gives an empty list.
        for (Object id : ids) {
            batch.add(id);
            if (batch.size() == BATCH_SIZE) {
                batches.add(new LinkedHashSet<>(batch));
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            batches.add(new LinkedHashSet<>(batch));
        }
        return batches;
    }

    /**
     * Rows of the selected fields of records not saved yet (being imported), built from their
     * data.
     */
    public DataSet getEventData(Object eventClass, String selector, List<AiEventData> data) {
        MainEntityType type = AiEventMetaUtil.getEntityType(toId(eventClass));
        List<EventRecord> records = new ArrayList<>();
        if (data != null) {
            for (AiEventData d : data) {
                // Unsaved records have no id yet, so 0 stands in for each one; entryPk is null, so
                // every entry row is kept.
                records.add(new EventRecord(0L, d.getNumber(), d.getOrgId(), d.getData_tag()));
            }
        }
        return buildRows(type, records, null, selector);
    }

    private static long toId(Object eventClass) {
        if (eventClass instanceof Number) {
            return ((Number) eventClass).longValue();
        }
        return eventClass == null || eventClass.toString().trim().isEmpty() ? 0L : Long.parseLong(eventClass.toString().trim());
    }

    private static String getNewModelEntity(long eventClassId) {
        DynamicObject eventClass = QueryServiceHelper.queryOne(ENTITY_EVENTCLASS, "id,number,appversion",
                new QFilter[] { new QFilter("id", "=", eventClassId) });
        if (eventClass == null) {
            return null;
        }
        // appversion is compared as a string with the NEW_APP code; an unknown class or any other
        // version returns null, so the old path is used.
        if (String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(eventClass.getString("appversion"))) {
            return DataModelDaoImpl.getMetaEntityNumber(eventClass.getString("number"));
        }
        return null;
    }

    private static DynamicObjectCollection queryNewModel(String entity, List<Object> ids, Object entryPk,
            String selector) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", ids));
        // The entry filter is added only when an entry key is given and the selector names an
        // entry field; otherwise every entry row of the records comes back.
        if (entryPk != null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            String entry = firstEntry(type, parseSelector(selector));
            if (entry != null) {
                filters.add(new QFilter(entry + ".id", "=", entryPk));
            }
        }
        return QueryServiceHelper.query(entity, selector, filters.toArray(new QFilter[0]));
    }

    private static String firstEntry(MainEntityType type, List<String[]> items) {
        if (type == null) {
            return null;
        }
        for (String[] item : items) {
            String[] path = item[0].split("\\.");
            // Only the first selected path that starts with an entry field picks the entry, for
            // example "entry.amount"; a path with one segment never picks one.
            if (path.length > 1 && type.getProperty(path[0]) instanceof EntryProp) {
                return path[0];
            }
        }
        return null;
    }

    /**
     * Each selected item as {path, label}.
     */
    private static List<String[]> parseSelector(String selector) {
        List<String[]> items = new ArrayList<>();
        if (StringUtils.isBlank(selector)) {
            return items;
        }
        for (String raw : selector.split(",")) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            // The item is split at a case-insensitive " as " or at whitespace: "number billno"
            // gives {number, billno}, "org.id AS orgid" gives {org.id, orgid}, "amount" gives
            // {amount, amount}, and any words after the second are dropped.
            String[] words = item.split("(?i)\\s+as\\s+|\\s+");
            items.add(new String[] { words[0], words.length > 1 ? words[1] : words[0] });
        }
        return items;
    }

    private static DataSet buildRows(MainEntityType type, List<EventRecord> records, Object entryPk, String selector) {
        List<String[]> items = parseSelector(selector);
        Set<String> labels = new LinkedHashSet<>();
        List<String[]> columns = new ArrayList<>();
        for (String[] item : items) {
            // Labels are compared in lower case, and a later item with a label already taken is
            // dropped: in "number, billno number" only the first column is kept.
            if (labels.add(item[1].toLowerCase())) {
                columns.add(item);
            }
        }
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            // Every column is typed Object, because its values come from untyped JSON or from
            // query results.
            fields[i] = new Field(columns.get(i)[1], new DataType(Object.class));
        }
        RowMeta meta = new RowMeta(fields);
        String entry = firstEntry(type, columns);
        Map<String, Map<Object, Map<String, Object>>> refCache = new HashMap<>();
        List<Row> rows = new ArrayList<>();
        for (EventRecord record : records) {
            Map<String, Object> data = record.data();
            // A single null entry row gives one pass per record, so each record makes one row when
            // no entry field is selected.
            List<Map<String, Object>> entryRows = Collections.singletonList(null);
            if (entry != null) {
                // When an entry field is selected but a record has no entry rows, that record
                // makes no row at all.
                entryRows = entryRows(data.get(entry));
            }
            for (int r = 0; r < entryRows.size(); r++) {
                Map<String, Object> entryRow = entryRows.get(r);
                Object entryId = null;
                if (entryRow != null) {
                    // An entry row without an "id" key takes its 1-based position, so the third
                    // such row gets 3. The keys are compared as strings, so a Long 3 matches "3".
                    entryId = entryRow.get("id") != null ? entryRow.get("id") : Long.valueOf(r + 1L);
                    if (entryPk != null && !String.valueOf(entryPk).equals(String.valueOf(entryId))) {
                        continue;
                    }
                }
                Object[] values = new Object[fields.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(type, record, data, entry, entryRow, entryId, columns.get(i)[0], refCache);
                }
                rows.add(new PersistedArrayRow(meta, values, false));
            }
        }
        return new ArrayDataSet(meta, rows);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entryRows(Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                if (row instanceof Map) {
                    rows.add((Map<String, Object>) row);
                }
            }
        }
        return rows;
    }

    private static Object value(MainEntityType type, EventRecord record, Map<String, Object> data, String entry,
            Map<String, Object> entryRow, Object entryId, String path, Map<String, Map<Object, Map<String, Object>>> refCache) {
        String[] parts = path.split("\\.");
        int start = 0;
        IDataEntityProperty prop;
        Object value;
        // The entry name is matched ignoring case, but parts[1] is then looked up as an exact key
        // in the row map; "entry.id" gives the derived entry row id.
        if (entry != null && parts.length > 1 && parts[0].equalsIgnoreCase(entry)) {
            if ("id".equalsIgnoreCase(parts[1])) {
                return entryId;
            }
            // firstEntry chose this name because its property is an EntryProp. Setting start to 1
            // makes the walk below begin at the path's third segment.
            EntryProp entryProp = (EntryProp) type.getProperty(entry);
            prop = entryProp.getItemType().getProperty(parts[1]);
            value = entryRow == null ? null : entryRow.get(parts[1]);
            start = 1;
        } else if ("id".equalsIgnoreCase(parts[0])) {
            return record.id;
        } else if ("number".equalsIgnoreCase(parts[0]) || "billno".equalsIgnoreCase(parts[0])) {
            return record.number;
        } else if ("org".equalsIgnoreCase(parts[0])) {
            prop = type.getProperty("org");
            value = record.org;
        } else {
            prop = type.getProperty(parts[0]);
            value = data.get(parts[0]);
        }
        // Trace for "customer.name": prop is the customer field, value is data.get("customer"); at
        // i=1 the referenced record is read and value becomes its name. After one hop prop is
        // null, so any further segment other than "id" gives null. An "id" segment returns the
        // current value without a query, so "org.id" returns record.org.
        for (int i = start + 1; i < parts.length; i++) {
            if (value == null) {
                return null;
            }
            if ("id".equalsIgnoreCase(parts[i])) {
                return value;
            }
            if (!(prop instanceof BasedataProp)) {
                return null;
            }
            String refEntity = ((BasedataProp) prop).getBaseEntityId();
            Map<String, Object> ref = reference(refEntity, value, refCache);
            if (ref == null) {
                return null;
            }
            // The segment is lower-cased, and reference stores only id, number and name, so any
            // other field name gives null.
            value = ref.get(parts[i].toLowerCase());
            prop = null;
        }
        return value;
    }

    /**
     * The number, name and id of a referenced record, read once per record.
     */
    private static Map<String, Object> reference(String entity, Object id, Map<String, Map<Object, Map<String, Object>>> cache) {
        if (entity == null) {
            return null;
        }
        // The cache is keyed by entity, then by id. A record that is not found is stored as null,
        // and containsKey tells that apart from an id never seen, so each id is queried at most
        // once per buildRows call.
        Map<Object, Map<String, Object>> byId = cache.computeIfAbsent(entity, k -> new HashMap<>());
        if (byId.containsKey(id)) {
            return byId.get(id);
        }
        Map<String, Object> ref = null;
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter[] { new QFilter("id", "=", id) });
        if (obj != null) {
            ref = new HashMap<>(4);
            ref.put("id", obj.get("id"));
            ref.put("number", obj.get("number"));
            ref.put("name", obj.get("name"));
        }
        byId.put(id, ref);
        return ref;
    }

    /**
     * One record of an event class of the old kind.
     */
    private static final class EventRecord {

        private final Object id;

        private final String number;

        private final Object org;

        private final String dataTag;

        private EventRecord(Object id, String number, Object org, String dataTag) {
            this.id = id;
            this.number = number;
            this.org = org;
            this.dataTag = dataTag;
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> data() {
            // A blank data_tag gives an empty map, so every field read from the data is null.
            if (StringUtils.isBlank(dataTag)) {
                return new HashMap<>();
            }
            // A parse that returns null also falls back to an empty map, so callers never get
            // null.
            Map<String, Object> map = SerializationUtils.fromJsonString(dataTag, Map.class);
            return map == null ? new HashMap<>() : map;
        }
    }
}
