package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * The operations a bill entity builds vouchers at. An entity whose DAP configuration names
 * operations has its bills released per operation into its write table (the bill table with the
 * suffix _dapw); the bills are built, and their DAP links kept, per operation. Bills of other
 * entities are built under the default operation.
 */
public final class DapWriteAndBlackOpSetUtil {

    /**
     * The operation of bills of entities without configured operations.
     */
    public static final String DEFAULT_OPER = "audit";

    private DapWriteAndBlackOpSetUtil() {
    }

    /**
     * The operations configured for the entity in its DAP configuration (empty when none).
     */
    public static List<String> getBuildVoucherOptFromBill(String entity) {
        List<String> opers = new ArrayList<>();
        if (entity == null) {
            return opers;
        }
        // Event records keep their DAP configuration under the event class entity, so ai_event is
        // looked up as ai_eventclass.
        String billEntity = "ai_event".equals(entity) ? "ai_eventclass" : entity;
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "id,oper",
                new QFilter[] { new QFilter("billentity", "=", billEntity) });
        if (config == null) {
            return opers;
        }
        String oper = config.getString("oper");
        if (oper == null) {
            return opers;
        }
        // Example: " audit, submit,,audit" gives [audit, submit]; order of first appearance is
        // kept, and blanks and repeats are dropped.
        for (String op : oper.split(",")) {
            String o = op.trim();
            if (!o.isEmpty() && !opers.contains(o)) {
                opers.add(o);
            }
        }
        return opers;
    }

    /**
     * Splits the bills by the operation they were released at. Without configured operations every
     * bill goes under the default operation; with them, each bill goes under the operations its
     * write table rows name, and a bill without such a row under the default operation (or the
     * first configured one when the default is not configured).
     */
    public static Map<String, Set<Long>> splitReloperAndBilltype(String entity, HashSet<Long> ids) {
        Map<String, Set<Long>> result = new LinkedHashMap<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        List<String> opers = getBuildVoucherOptFromBill(entity);
        if (opers.isEmpty()) {
            result.put(DEFAULT_OPER, new HashSet<>(ids));
            return result;
        }
        Set<Long> released = new HashSet<>();
        // Without metadata for the entity or without its write table, no bill counts as released,
        // and all go to the fallback operation below.
        if (EntityMetadataCache.getDataEntityType(entity) != null) {
            DBRoute route = DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(entity));
            String table = DapBuildVoucherCommonUtil.getWriteTableName(entity);
            if (DB.exitsTable(route, table)) {
                // Batches of at most 1000 ids keep each IN list bounded.
                for (Set<Long> batch : DapBuildVoucherCommonUtil.splitSet(new HashSet<>(ids), 1000)) {
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("select fsourcebillid, foper from " + table + " where ").appendIn("fsourcebillid",
                            new ArrayList<>(batch));
                    try (DataSet ds = DB.queryDataSet(DapWriteAndBlackOpSetUtil.class.getName(), route, sql)) {
                        for (Row row : ds) {
                            String oper = row.getString("foper");
                            // A null or blank operation becomes "", which never matches, since
                            // configured operations are non-blank.
                            oper = oper == null ? "" : oper.trim();
                            // Rows naming an operation that is not configured are ignored.
                            if (!opers.contains(oper)) {
                                continue;
                            }
                            Long id = row.getLong("fsourcebillid");
                            // A bill released at several operations appears in the set of each.
                            result.computeIfAbsent(oper, k -> new HashSet<>()).add(id);
                            released.add(id);
                        }
                    }
                }
            }
        }
        Set<Long> rest = new HashSet<>(ids);
        rest.removeAll(released);
        if (!rest.isEmpty()) {
            // opers is non-empty here, so get(0) always exists.
            String oper = opers.contains(DEFAULT_OPER) ? DEFAULT_OPER : opers.get(0);
            result.computeIfAbsent(oper, k -> new HashSet<>()).addAll(rest);
        }
        return result;
    }

    /**
     * For an entity with configured operations, removes from ids the bills that already have a
     * voucher built at the given operation in books of the given type.
     */
    public static void preCheckBillidsToReoper(Set<Long> ids, String reoper, String entity, long bookTypeId) {
        // Entities without configured operations are not filtered, and all their ids stay.
        if (ids == null || ids.isEmpty() || getBuildVoucherOptFromBill(entity).isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[] { new QFilter("sourcebillid", "in", new ArrayList<>(ids)),
                new QFilter("billtype", "=", entity), new QFilter("booktype", "=", bookTypeId),
                new QFilter("reoper", "=", reoper == null ? DEFAULT_OPER : reoper) };
        Set<Long> built = new HashSet<>();
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "sourcebillid", filters)) {
            built.add(tracker.getLong("sourcebillid"));
        }
        // Changes the caller's set in place, so ids must be mutable.
        ids.removeAll(built);
    }

    /**
     * Stamps the operation the vouchers were built at on each voucher of the write-back map.
     */
    public static void insertReOperToMap(Map<Long, Voucher> voucherMap, String reoper) {
        if (voucherMap == null) {
            return;
        }
        for (Voucher voucher : voucherMap.values()) {
            if (voucher != null) {
                // Null entries are skipped; a null reoper is stored as given.
                voucher.setReoper(reoper);
            }
        }
    }
}
