package kd.fi.v2.fah.dao.biz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * Deletes the external data that belongs to external data records (ai_event) being deleted.
 */
public final class ExtDataDeleteHelper {

    /**
     * Kept as text because appversion is read as a string and compared after trimming.
     */
    private static final String NEW_APP = String.valueOf(AppVersionEnum.NEW_APP.getCode());

    private ExtDataDeleteHelper() {
    }

    /**
     * Deletes, for the records of new data models, their rows in the model's entity (an external
     * data row has the id of its record) with their entry rows, and the validation messages of all
     * the records. Runs inside the caller's transaction.
     *
     * @param eventIds ids of ai_event records
     */
    public static void deleteExtData(Set<Object> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) {
            return;
        }
        Map<String, Set<Object>> idsByEntity = new HashMap<>(4);
        for (DynamicObject event : QueryServiceHelper.query(FormConstant.AI_EVENT,
                "id,eventclass.number modelnumber,eventclass.appversion appversion",
                new QFilter[]{new QFilter("id", "in", eventIds)})) {
            String appVersion = event.getString("appversion");
            // Old event classes are skipped: their records are the ai_event rows themselves and
            // have no row in a model entity.
            if (appVersion == null || !NEW_APP.equals(appVersion.trim())) {
                continue;
            }
            // Records of the same model share an entity, so each entity is deleted in a single
            // call with all its ids.
            String entityNumber = DataModelDaoImpl.getMetaEntityNumber(event.getString("modelnumber"));
            idsByEntity.computeIfAbsent(entityNumber, k -> new HashSet<>()).add(event.getLong("id"));
        }
        for (Map.Entry<String, Set<Object>> entity : idsByEntity.entrySet()) {
            DeleteServiceHelper.delete(entity.getKey(), entity.getValue().toArray());
        }
        // Messages are deleted for every given id, whether the record belongs to an old class or a
        // new model.
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from " + ExtDataSaveHelper.MSG_TABLE);
        sql.appendIn(" where fdataid", eventIds);
        // Runs on the ai_event route, the same route the messages are written on.
        DB.execute(DBRoute.of(EntityMetadataCache.getDataEntityType(FormConstant.AI_EVENT).getDBRouteKey()), sql);
    }
}
