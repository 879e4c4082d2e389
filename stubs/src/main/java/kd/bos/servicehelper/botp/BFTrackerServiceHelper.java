// Stand-in for the host platform: the business-flow tracker, the links between source and target
// bills (table t_botp_tracker).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.db.DBStore;

public class BFTrackerServiceHelper {

    /** The source bills of the target bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        return links("select fsbillentity e, fsbillid id from t_botp_tracker where ftbillentity = ? and ftbillid = ANY(?)", targetEntity, targetIds);
    }

    /** The target bills of the source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        return links("select ftbillentity e, ftbillid id from t_botp_tracker where fsbillentity = ? and fsbillid = ANY(?)", sourceEntity, sourceIds);
    }

    private static Map<String, HashSet<Long>> links(String sql, String entity, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Row r : DBStore.query(sql, new Object[] { entity, ids })) {
            result.computeIfAbsent(r.getString("e"), k -> new HashSet<>()).add(r.getLong("id"));
        }
        return result;
    }
}
