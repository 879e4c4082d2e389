package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Batching helpers of voucher generation, and the write ("to be generated") table of a bill:
 * the table is the bill's table with the suffix _dapw, one row per source bill id.
 */
public final class DapBuildVoucherCommonUtil {

    public enum executeType {
        INSERTWRITE, DELETEWRITE
    }

    private DapBuildVoucherCommonUtil() {
    }

    public static List<Set<Long>> splitSet(Set<Long> ids, int size) {
        List<Set<Long>> batches = new ArrayList<>();
        Set<Long> batch = new HashSet<>();
        for (Long id : ids) {
            batch.add(id);
            if (batch.size() == size) {
                batches.add(batch);
                batch = new HashSet<>();
            }
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            batches.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return batches;
    }

    public static String getWriteTableName(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getAlias() + "_dapw";
    }

    public static String getDBRouteKey(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getDBRouteKey();
    }

    /**
     * Adds the bills to the write table with the operation, or removes them from it. Returns false
     * when the bill has no write table.
     */
    public static Boolean executeWriteBillDBOperation(String billType, String reoper, List<Long> ids, executeType type) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        String table = getWriteTableName(billType);
        if (!DB.exitsTable(route, table)) {
            return false;
        }
        for (List<Long> batch : splitbatch(ids, 1000)) {
            SqlBuilder delete = new SqlBuilder();
            delete.append("delete from " + table + " where ").appendIn("fsourcebillid", batch);
            DB.execute(route, delete);
            if (type == executeType.INSERTWRITE) {
                List<Object[]> rows = new ArrayList<>(batch.size());
                Date now = new Date();
                for (Long id : new HashSet<>(batch)) {
                    rows.add(new Object[] { id, reoper, now });
                }
                DB.executeBatch(route, "insert into " + table + " (fsourcebillid, foper, fcreatetime) values (?, ?, ?)", rows);
            }
        }
        return true;
    }
}
