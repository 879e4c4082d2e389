package kd.fi.ai.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.event.dto.AiEventBlockDto;
import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.models.dynamic.SimpleBasedataProp;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicCollectionProperty;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicProperty;

/**
 * Helpers of the external data (event) records: the event blocks (ai_eventblock), which hold back
 * a record until a preceding record of another class arrives or has its voucher, and the
 * conditions stored on event class fields.
 */
public final class AiEventUtil {

    private static final String ENTITY_EVENTBLOCK = "ai_eventblock";
    private static final String ENTITY_EVENT_INDEX = "ai_event_index";

    private AiEventUtil() {
    }

    /**
     * Saves one block record per item.
     */
    public static void saveEventBlock(List<AiEventBlockDto> blockDtoList) {
        if (blockDtoList == null || blockDtoList.isEmpty()) {
            return;
        }
        List<DynamicObject> blocks = new ArrayList<>(blockDtoList.size());
        for (AiEventBlockDto dto : blockDtoList) {
            DynamicObject block = BusinessDataServiceHelper.newDynamicObject(ENTITY_EVENTBLOCK);
            block.set("eventclass", dto.getEventClassId());
            block.set("eventid", dto.getEventId());
            block.set("fieldname", dto.getFieldName());
            block.set("fieldvalue", dto.getFieldValue());
            // The pre status is stored in the block's textfield column.
            block.set("textfield", dto.getPreStatus());
            blocks.add(block);
        }
        // One save call for all blocks.
        SaveServiceHelper.save(blocks.toArray(new DynamicObject[0]));
    }

    /**
     * Deletes the block records with these ids.
     *
     * @return true when any record was deleted
     */
    public static boolean deleteEventBlock(Set<Long> blockIds) {
        if (blockIds == null || blockIds.isEmpty()) {
            return false;
        }
        // Ids without a record are ignored; false only when none was deleted.
        return DeleteServiceHelper.delete(ENTITY_EVENTBLOCK, blockIds.toArray()) > 0;
    }

    /**
     * The blocks that the given records of a preceding class release: blocks waiting for that
     * class whose field value is the value one of the records has in that field. A record's values
     * are read from the event index (ai_event_index) and, for new-model data being saved in this
     * request, from its external data object.
     *
     * @param preEventClassMasterId master id of the class of the records
     * @param eventIds              the records of that class
     * @return block id to id of the blocked record; empty when nothing is released
     */
    public static Map<Long, Long> getEventBlockEventInfoV2(Long preEventClassMasterId, LinkedList<Long> eventIds) {
        Map<Long, Long> blockEventMap = new HashMap<>(8);
        if (preEventClassMasterId == null || eventIds == null || eventIds.isEmpty()) {
            return blockEventMap;
        }
        // All blocks waiting on the class are loaded, not only those of these records; the field
        // value match below narrows them.
        DynamicObjectCollection blocks = QueryServiceHelper.query(ENTITY_EVENTBLOCK, "id,eventid,fieldname,fieldvalue",
                new QFilter[]{new QFilter("eventclass", "=", preEventClassMasterId)});
        if (blocks.isEmpty()) {
            return blockEventMap;
        }
        // Only the fields some block waits on are read for the records.
        Set<String> fieldNames = new HashSet<>();
        for (DynamicObject block : blocks) {
            fieldNames.add(block.getString("fieldname"));
        }
        Map<String, Set<String>> valuesByField = getFieldValues(preEventClassMasterId, eventIds, fieldNames);
        for (DynamicObject block : blocks) {
            Set<String> values = valuesByField.get(block.getString("fieldname"));
            // Values are compared as text, so a block's field value must be saved in the same form
            // the index or String.valueOf gives.
            if (values != null && values.contains(block.getString("fieldvalue"))) {
                // A block matched by several records is put once.
                blockEventMap.put(block.getLong("id"), block.getLong("eventid"));
            }
        }
        return blockEventMap;
    }

    /**
     * The blocks that the given external data records (ai_event) release, by the class of each
     * record.
     */
    public static Map<Long, Long> getEventBlockEventInfo(List<Object> eventIds) {
        Map<Long, LinkedList<Long>> idsByClass = new HashMap<>(8);
        // Records are grouped by the master id of their class, because blocks name a class by
        // master id.
        for (DynamicObject event : QueryServiceHelper.query("ai_event", "id,eventclass.masterid masterid",
                new QFilter[]{new QFilter("id", "in", eventIds)})) {
            idsByClass.computeIfAbsent(event.getLong("masterid"), k -> new LinkedList<>()).add(event.getLong("id"));
        }
        Map<Long, Long> blockEventMap = new HashMap<>(8);
        idsByClass.forEach((classMasterId, ids) -> blockEventMap.putAll(getEventBlockEventInfoV2(classMasterId, ids)));
        return blockEventMap;
    }

    /**
     * The blocks that records of new-model entities (fah_e_ + model number) release: blocks waiting
     * for the entity's model whose field value is the value one of the records has in that header
     * field.
     */
    public static Map<Long, Long> getEventBlockEventInfoV2(Map<String, List<Long>> idsByEntity) {
        Map<Long, Long> blockEventMap = new HashMap<>(8);
        for (Map.Entry<String, List<Long>> entry : idsByEntity.entrySet()) {
            DynamicObject model = QueryServiceHelper.queryOne("fah_ext_datamodel", "masterid",
                    new QFilter[]{new QFilter("number", "=", entry.getKey().substring("fah_e_".length()))});
            // Entities without a model are skipped.
            if (model == null) {
                continue;
            }
            DynamicObjectCollection blocks = QueryServiceHelper.query(ENTITY_EVENTBLOCK, "id,eventid,fieldname,fieldvalue",
                    new QFilter[]{new QFilter("eventclass", "=", model.getLong("masterid"))});
            Set<String> fieldNames = new HashSet<>();
            blocks.forEach(block -> fieldNames.add(block.getString("fieldname")));
            Set<String> values = new HashSet<>();
            // With no blocks there are no field names, and the records are not queried.
            if (!fieldNames.isEmpty()) {
                // One query reads every field any block waits on.
                for (DynamicObject row : QueryServiceHelper.query(entry.getKey(), StringUtils.join(fieldNames.toArray(), ","),
                        new QFilter[]{new QFilter("id", "in", entry.getValue())})) {
                    // Values are keyed as field=value, so a value matches only a block waiting on
                    // the same field. Example: a record with org 100 gives "org=100", matching a
                    // block with fieldname org and fieldvalue 100 but not one on dept.
                    fieldNames.forEach(fieldName -> values.add(fieldName + '=' + row.getString(fieldName)));
                }
            }
            for (DynamicObject block : blocks) {
                if (values.contains(block.getString("fieldname") + '=' + block.getString("fieldvalue"))) {
                    blockEventMap.put(block.getLong("id"), block.getLong("eventid"));
                }
            }
        }
        return blockEventMap;
    }

    /**
     * The values the records have in the given fields, by field name.
     */
    private static Map<String, Set<String>> getFieldValues(Long eventClassMasterId, Collection<Long> eventIds, Set<String> fieldNames) {
        Map<String, Set<String>> valuesByField = new HashMap<>(fieldNames.size());
        DynamicObjectCollection indexRows = QueryServiceHelper.query(ENTITY_EVENT_INDEX, "fieldname,fieldvalue",
                new QFilter[]{new QFilter("eventclassid", "=", eventClassMasterId), new QFilter("eventid", "in", eventIds),
                        new QFilter("fieldname", "in", fieldNames)});
        for (DynamicObject row : indexRows) {
            valuesByField.computeIfAbsent(row.getString("fieldname"), k -> new HashSet<>()).add(row.getString("fieldvalue"));
        }
        // Records saved successfully in this request are also read from the save context, and
        // their values are merged with those from the index.
        Set<Long> ids = new HashSet<>(eventIds);
        for (List<SimpleDynamicObject> sdoList : ExtDataSaveCtxHelper.getExtDataSaveCtx().getAllSuccessExtDataSdoMap().values()) {
            for (SimpleDynamicObject sdo : sdoList) {
                if (!ids.contains(sdo.getLong("id"))) {
                    continue;
                }
                for (String fieldName : fieldNames) {
                    Object value = getSdoFieldValue(sdo, fieldName);
                    // A null field value never releases a block through this path.
                    if (value != null) {
                        valuesByField.computeIfAbsent(fieldName, k -> new HashSet<>()).add(String.valueOf(value));
                    }
                }
            }
        }
        return valuesByField;
    }

    /**
     * A header field's value, else the value in the first row of the first entry that has the
     * field. For a base data field this is the id, the value its column holds.
     */
    private static Object getSdoFieldValue(SimpleDynamicObject sdo, String fieldName) {
        SimpleDynamicProperty prop = sdo.getDynamicObjectType().getProps().get(fieldName);
        // Entry properties are not header fields; they fall through to the entry search.
        if (prop != null && !(prop instanceof SimpleDynamicCollectionProperty)) {
            if (prop instanceof SimpleBasedataProp) {
                // A base data field is read through its id property, giving the stored id rather
                // than the object.
                prop = ((SimpleBasedataProp) prop).getRefIdProp();
            }
            return prop.getValueFast(sdo);
        }
        for (SimpleDynamicCollectionProperty entryProp : sdo.getDynamicObjectType().getProps().getCollectionProperties()) {
            SimpleDynamicObject[] rows = sdo.getEntries(entryProp);
            // Entries without rows are skipped even when they have the field; only the first row
            // of the first such entry counts.
            if (rows.length > 0 && entryProp.getCollectionItemPropertyType().getProps().get(fieldName) != null) {
                return getSdoFieldValue(rows[0], fieldName);
            }
        }
        // null when neither a header field nor a non-empty entry has the field.
        return null;
    }

    /**
     * Turns a condition stored on an event class field (the JSON of a structured filter and a
     * written formula, as a condition editor saves it) into one formula over the fields of the
     * class's entity type. An empty condition gives an empty formula.
     *
     * @param desc       the stored condition
     * @param entityType the entity type of the event class
     */
    public static String getFilterExpression(String desc, MainEntityType entityType) {
        if (StringUtils.isBlank(desc)) {
            return "";
        }
        // Besides blank text, a null parse result or a null formula also gives an empty string, so
        // callers never get null.
        VchTplExpression condition = SerializationUtils.fromJsonString(desc, VchTplExpression.class);
        if (condition == null) {
            return "";
        }
        String expression = condition.buildFullFormula(entityType);
        return expression == null ? "" : expression;
    }
}
