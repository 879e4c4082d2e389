package kd.fi.ai.event.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.EventPreStatusEnum;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.event.dto.AiEventBlockDto;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * Checks of old-model external data (ai_event records whose data is kept in data_tag) before they
 * generate vouchers.
 */
public final class AiEventValidatorUtil {

    private static final String ENTITY_EVENT = "ai_event";
    private static final String ENTITY_EVENTCLASS = "ai_eventclass";
    private static final String ENTITY_EVENTBLOCK = "ai_eventblock";
    private static final String ENTITY_EVENT_INDEX = "ai_event_index";
    private static final String ENTITY_DAPTRACKER = "ai_daptracker";

    /** Status of a valid record (ai_event.status) and of valid new-model data (billstatus). */
    private static final String EVENT_STATUS_VALID = "1";
    private static final String BILL_STATUS_VALID = "C";

    private AiEventValidatorUtil() {
    }

    /**
     * A record passes when it has no event block and every pre-event rule of its class is met: for
     * each rule a record of the preceding class exists whose rule field has the value this record
     * has in its own rule field, and, when the rule asks for the voucher, that preceding record has
     * generated one. A record that fails a rule is blocked (an event block is saved for it), so
     * that it is released once the preceding record is there.
     *
     * @param eventIds ids of ai_event records
     * @return passed, or not passed with one message line per failing record
     */
    public static ValidatorResultData checkPreEvent(Set<Long> eventIds) {
        // No records passes with no message.
        if (eventIds == null || eventIds.isEmpty()) {
            return new ValidatorResultData(true, null);
        }
        // A record with any event block fails at once. Its rules are not checked and no new block
        // is built for it.
        Map<Long, String> blockStatusMap = new HashMap<>(eventIds.size());
        for (DynamicObject block : QueryServiceHelper.query(ENTITY_EVENTBLOCK, "eventid,textfield",
                new QFilter[]{new QFilter("eventid", "in", eventIds)})) {
            blockStatusMap.put(block.getLong("eventid"), block.getString("textfield"));
        }

        List<String> messages = new ArrayList<>();
        List<AiEventBlockDto> newBlocks = new ArrayList<>();
        Map<Long, List<PreEventRule>> rulesByClass = new HashMap<>(4);
        // Ids with no ai_event record produce neither a message nor a block.
        DynamicObjectCollection events = QueryServiceHelper.query(ENTITY_EVENT, "id,number,data_tag,eventclass.masterid masterid",
                new QFilter[]{new QFilter("id", "in", eventIds)});
        for (DynamicObject event : events) {
            long eventId = event.getLong("id");
            String number = event.getString("number");
            if (blockStatusMap.containsKey(eventId)) {
                messages.add(getErrorMsg(blockStatusMap.get(eventId), number, true));
                continue;
            }
            // Rules are loaded once per preceding-class master id within this call.
            List<PreEventRule> rules = rulesByClass.computeIfAbsent(event.getLong("masterid"), AiEventValidatorUtil::loadRules);
            if (rules.isEmpty()) {
                continue;
            }
            // With no data_tag every rule sees a null value and fails.
            Map<String, Object> data = StringUtils.isBlank(event.getString("data_tag")) ? null
                    : SerializationUtils.fromJsonString(event.getString("data_tag"), Map.class);
            String failedStatus = null;
            // All rules are checked. Each failing rule gets its own block, but the record gets one
            // message, using the status of the last failing rule.
            for (PreEventRule rule : rules) {
                Object value = data == null ? null : getFieldVal(data, rule.evtField);
                if (value != null && isRuleMet(rule, String.valueOf(value))) {
                    continue;
                }
                AiEventBlockDto block = new AiEventBlockDto();
                block.setEventClassId(rule.preMasterId);
                block.setEventId(eventId);
                block.setFieldName(rule.preEvtField);
                block.setFieldValue(value == null ? null : String.valueOf(value));
                block.setPreStatus(rule.preStatus);
                newBlocks.add(block);
                failedStatus = rule.preStatus;
            }
            if (failedStatus != null) {
                messages.add(getErrorMsg(failedStatus, number, false));
            }
        }
        // Blocks are saved before the result is returned, whatever the caller does with it.
        AiEventUtil.saveEventBlock(newBlocks);
        return messages.isEmpty() ? new ValidatorResultData(true, null) : new ValidatorResultData(false, String.join("\n", messages));
    }

    /**
     * The pre-event rules of a class (its preevent entries).
     */
    private static List<PreEventRule> loadRules(Long eventClassMasterId) {
        List<PreEventRule> rules = new ArrayList<>(4);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_EVENTCLASS,
                "preevent.preeventclass.masterid premasterid,preevent.preeventclass.number prenumber,"
                        + "preevent.preeventclass.appversion preappversion,preevent.prestatus prestatus,"
                        + "preevent.preevtfield preevtfield,preevent.evtfield evtfield",
                new QFilter[]{new QFilter("id", "=", eventClassMasterId)});
        for (DynamicObject row : rows) {
            // Rule rows without a preceding class or without this class's field are skipped. A
            // blank preceding field is not checked.
            if (row.getLong("premasterid") == 0L || StringUtils.isBlank(row.getString("evtfield"))) {
                continue;
            }
            PreEventRule rule = new PreEventRule();
            rule.preMasterId = row.getLong("premasterid");
            rule.preNumber = row.getString("prenumber");
            rule.preNewModel = String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(row.getString("preappversion"));
            rule.preStatus = row.getString("prestatus");
            rule.preEvtField = row.getString("preevtfield");
            rule.evtField = row.getString("evtfield");
            rules.add(rule);
        }
        return rules;
    }

    /**
     * Whether a valid preceding record has the value in the rule's field and, for a voucher rule,
     * has a voucher.
     */
    private static boolean isRuleMet(PreEventRule rule, String value) {
        Set<Object> preIds = new LinkedHashSet<>();
        String preBillType;
        // New model: the preceding class's own entity, only rows with billstatus C.
        if (rule.preNewModel) {
            preBillType = DataModelDaoImpl.getMetaEntityNumber(rule.preNumber);
            for (DynamicObject row : QueryServiceHelper.query(preBillType, "id",
                    new QFilter[]{new QFilter(rule.preEvtField, "=", value), new QFilter("billstatus", "=", BILL_STATUS_VALID)})) {
                preIds.add(row.getLong("id"));
            }
        } else {
            // Old model: matches come from ai_event_index and are then narrowed to records with
            // status 1.
            preBillType = ENTITY_EVENT;
            Set<Object> indexed = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(ENTITY_EVENT_INDEX, "eventid",
                    new QFilter[]{new QFilter("eventclassid", "=", rule.preMasterId),
                            new QFilter("fieldname", "=", rule.preEvtField), new QFilter("fieldvalue", "=", value)})) {
                indexed.add(row.getLong("eventid"));
            }
            // Avoids an "in" query with an empty set.
            if (!indexed.isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query(ENTITY_EVENT, "id",
                        new QFilter[]{new QFilter("id", "in", indexed), new QFilter("status", "=", EVENT_STATUS_VALID)})) {
                    preIds.add(row.getLong("id"));
                }
            }
        }
        if (preIds.isEmpty()) {
            return false;
        }
        // Any status other than VOUCHER only needs a matching record to exist.
        if (!EventPreStatusEnum.VOUCHER.getValue().equals(rule.preStatus)) {
            return true;
        }
        // One matching preceding record with a non-zero voucher id in ai_daptracker is enough.
        return QueryServiceHelper.exists(ENTITY_DAPTRACKER, new QFilter[]{new QFilter("billtype", "=", preBillType),
                new QFilter("sourcebillid", "in", preIds), new QFilter("voucherid", "!=", 0L)});
    }

    /**
     * A header value wins; otherwise the value in the first row of the first entry list.
     */
    private static Object getFieldVal(Map<String, Object> data, String field) {
        // A header value that is null falls through to the entry lookup.
        Object value = data.get(field);
        if (value != null) {
            return value;
        }
        for (Object item : data.values()) {
            // Only the first list met in the map's iteration order is looked at, and only its
            // first row. A miss there returns null without trying other lists.
            if (item instanceof List) {
                List<?> rows = (List<?>) item;
                if (!rows.isEmpty() && rows.get(0) instanceof Map) {
                    return ((Map<?, ?>) rows.get(0)).get(field);
                }
                return null;
            }
        }
        return null;
    }

    private static String getErrorMsg(String status, String number, boolean blocked) {
        // A block of VOUCHER or EVENT status gets the same message as a failing rule of that
        // status.
        if (blocked && !EventPreStatusEnum.VOUCHER.getValue().equals(status) && !EventPreStatusEnum.EVENT.getValue().equals(status)) {
            return String.format(ResManager.loadKDString("外部数据编码：%1$s存在阻塞事件，请检查！",
                    "AiEventValidatorUtil_0", "fi-ai-common"), number);
        }
        if (EventPreStatusEnum.VOUCHER.getValue().equals(status)) {
            return String.format(ResManager.loadKDString("外部数据编码：%1$s存在前置外部数据未生成凭证，请检查。",
                    "AiEventValidatorUtil_1", "fi-ai-common"), number);
        }
        return String.format(ResManager.loadKDString("外部数据编码：%1$s存在前置外部数据未产生，请检查。",
                "AiEventValidatorUtil_2", "fi-ai-common"), number);
    }

    /**
     * One pre-event rule: this class's field must match the preceding class's field.
     */
    private static class PreEventRule {
        private long preMasterId;
        private String preNumber;
        private boolean preNewModel;
        private String preStatus;
        private String preEvtField;
        private String evtField;
    }
}
