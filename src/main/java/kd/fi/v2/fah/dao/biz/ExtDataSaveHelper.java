package kd.fi.v2.fah.dao.biz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.validator.MsgInfo;

/**
 * The writes of the external data save and re-validation: the data objects of the models'
 * entities, the validation messages, and the status of the external data records (ai_event).
 * <p>
 * Status of an ai_event record: "1" valid, "2" expired (replaced by a later record with the same
 * class and number), "3" failed validation. Bill status of a model entity row: "C" valid, "F"
 * failed validation, "E" expired.
 */
public final class ExtDataSaveHelper {

    public static final String EVENT_STATUS_VALID = "1";
    public static final String EVENT_STATUS_EXPIRED = "2";
    public static final String BILL_STATUS_EXPIRED = "E";

    /** Validation messages: fstatus "1" current, "2" replaced by a later validation. */
    static final String MSG_TABLE = "t_fah_ext_errmsg";
    private static final String MSG_STATUS_CURRENT = "1";
    private static final String MSG_STATUS_EXPIRED = "2";

    private static final String PROP_STATUS = "status";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_BILLSTATUS = "billstatus";

    private ExtDataSaveHelper() {
    }

    /**
     * Inserts the data objects of one model, with their entry rows; a row whose key is still empty
     * gets a new id.
     */
    public static void saveExtDataBatch(List<SimpleDynamicObject> sdoList) {
        if (CollectionUtils.isEmpty(sdoList)) {
            return;
        }
        // Every object is saved with the type of the first, so the list must hold objects of one
        // model only.
        SDOSaveHelper.saveBatch(sdoList.get(0).getDynamicObjectType(), sdoList);
    }

    /**
     * Marks as expired the stored rows of each model that have the number of one of the given data
     * objects but are not that object, so only the new data of a number stays in use.
     *
     * @param sdoByModel  data objects by model number
     * @param modelTables entity of each model number
     */
    public static void checkRepeatDataAndUpdateToExpired(Map<String, List<SimpleDynamicObject>> sdoByModel, Map<String, String> modelTables) {
        if (sdoByModel == null || sdoByModel.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<SimpleDynamicObject>> model : sdoByModel.entrySet()) {
            String entityNumber = modelTables == null ? null : modelTables.get(model.getKey());
            if (entityNumber == null || CollectionUtils.isEmpty(model.getValue())) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            // Column names come from the entity metadata, so one statement shape fits every model
            // entity. The last test skips rows already expired, so calling this again rewrites
            // nothing. With a null key the <> test is never true in SQL and nothing is expired, so
            // the objects need their ids first.
            String sql = "update " + type.getAlias() + " set " + column(type, PROP_BILLSTATUS) + " = ? where "
                    + column(type, PROP_NUMBER) + " = ? and " + type.getPrimaryKey().getAlias() + " <> ? and "
                    + column(type, PROP_BILLSTATUS) + " <> ?";
            List<Object[]> params = new ArrayList<>(model.getValue().size());
            for (SimpleDynamicObject sdo : model.getValue()) {
                // Order follows the placeholders: new status, number, own id, status to skip.
                params.add(new Object[]{BILL_STATUS_EXPIRED, sdo.getString(PROP_NUMBER), sdo.getPkValue(), BILL_STATUS_EXPIRED});
            }
            // One batch per model, on that entity's route.
            DB.executeBatch(DBRoute.of(type.getDBRouteKey()), sql, params);
        }
    }

    /**
     * Stores the validation messages as the current messages of their data.
     */
    public static void saveErrorMsg(List<MsgInfo> msgs) {
        if (CollectionUtils.isEmpty(msgs)) {
            return;
        }
        // One id per message, fetched in a single call; ids[i] goes to the i-th message.
        long[] ids = DB.genLongIds(MSG_TABLE, msgs.size());
        // All messages of one call share the same create time.
        Date now = new Date();
        List<Object[]> params = new ArrayList<>(msgs.size());
        int i = 0;
        for (MsgInfo msg : msgs) {
            // Values follow the column order of the insert below.
            params.add(new Object[]{ids[i++], msg.getDataId(), msg.getModelNum(), msg.getExtDataNum(), msg.getOrgId(),
                    msg.getFieldId(), msg.getOriValue(), msg.getMsg(), MSG_STATUS_CURRENT, now});
        }
        DB.executeBatch(eventRoute(), "insert into " + MSG_TABLE + " (fid, fdataid, fmodelnum, fdatanum, forgid, ffieldid, "
                + "forivalue, fmsg, fstatus, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
    }

    /**
     * Saves the records that failed validation (their status already says so), so they are kept
     * even though the operation drops them.
     */
    public static void saveFalseData(List<ExtendedDataEntity> failed) {
        if (CollectionUtils.isEmpty(failed)) {
            return;
        }
        // Keeps the order of failed for the save service.
        DynamicObject[] dataEntities = new DynamicObject[failed.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = failed.get(i).getDataEntity();
        }
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Marks the current validation messages of these data as replaced, before they are validated
     * again.
     */
    public static void updateErrorDataToExpired(Set<Object> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Only current messages change; messages already replaced keep their status.
        sql.append("update " + MSG_TABLE + " set fstatus = ? where fstatus = ?", MSG_STATUS_EXPIRED, MSG_STATUS_CURRENT);
        sql.appendIn(" and fdataid", ids);
        DB.execute(eventRoute(), sql);
    }

    /**
     * Marks as expired the other records of the same class (same master) and number as the given
     * records, so a record saved again replaces the earlier one.
     *
     * @param events ai_event records with their event class
     */
    public static void updateRepeatEventData(DynamicObject[] events) {
        if (events == null || events.length == 0) {
            return;
        }
        // The given records are kept out by id, so a record does not expire itself.
        Set<Object> ownIds = new HashSet<>(events.length);
        Map<Long, Set<String>> numbersByClass = new HashMap<>(4);
        for (DynamicObject event : events) {
            ownIds.add(event.getPkValue());
            // Grouped by master id, so every version of a class is matched, with one query per
            // class.
            numbersByClass.computeIfAbsent(event.getLong("eventclass.masterid"), k -> new HashSet<>())
                    .add(event.getString(PROP_NUMBER));
        }
        Set<Object> repeatIds = new HashSet<>();
        for (Map.Entry<Long, Set<String>> eventClass : numbersByClass.entrySet()) {
            for (DynamicObject row : QueryServiceHelper.query(FormConstant.AI_EVENT, "id", new QFilter[]{
                    new QFilter("eventclass.masterid", "=", eventClass.getKey()),
                    new QFilter(PROP_NUMBER, "in", eventClass.getValue()),
                    new QFilter(PROP_STATUS, "!=", EVENT_STATUS_EXPIRED)})) {
                // Read as Long, so ownIds must hold Long keys for this exclusion to match.
                Object id = row.getLong("id");
                if (!ownIds.contains(id)) {
                    repeatIds.add(id);
                }
            }
        }
        // An empty set returns without running any statement.
        updateEventStatus(repeatIds, EVENT_STATUS_EXPIRED);
    }

    /**
     * Marks the records as valid again, after they passed a new validation.
     */
    public static void updateToActive(Set<Object> ids) {
        // Sets status 1 whatever the current status is, so expired records become valid as well.
        updateEventStatus(ids, EVENT_STATUS_VALID);
    }

    private static void updateEventStatus(Set<Object> ids, String status) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(FormConstant.AI_EVENT);
        SqlBuilder sql = new SqlBuilder();
        sql.append("update " + type.getAlias() + " set " + column(type, PROP_STATUS) + " = ?", status);
        sql.appendIn(" where " + type.getPrimaryKey().getAlias(), ids);
        DB.execute(DBRoute.of(type.getDBRouteKey()), sql);
    }

    private static DBRoute eventRoute() {
        return DBRoute.of(EntityMetadataCache.getDataEntityType(FormConstant.AI_EVENT).getDBRouteKey());
    }

    private static String column(MainEntityType type, String propName) {
        // Maps a property name to its column name in the entity's table.
        return type.getProperty(propName).getAlias();
    }
}
