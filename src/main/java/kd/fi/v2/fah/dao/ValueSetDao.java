/*
 * Reads and writes value set data on the "fi" database route. queryOneData reads a value set head,
 * loads its flex field group configuration through BaseFlexFieldDao, then reads the value lines
 * and puts their attribute columns in the order given by ValueSetUtil.getValueSetTypeSort. The
 * write methods run caller-supplied SQL inside a TX.required handle; on any exception they mark
 * rollback, log and return false instead of throwing. Line parameter lists are passed through
 * splitbatch with a size of 2000 before batch execution, except for value set type lines.
 */
package kd.fi.v2.fah.dao;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.valueset.SingleValueSetData;
import kd.fi.v2.fah.models.valueset.ValueSetDataCollection;
import kd.fi.v2.fah.utils.ValueSetUtil;

/**
 * Database access for value sets and value set types.
 */
public class ValueSetDao {

    /**
     * Used only to log write failures, at info level with the full stack trace.
     */
    private static Log logger = LogFactory.getLog(ValueSetDao.class);

    /**
     * The constants are compared by identity in the load and insert methods to pick which tables
     * and which execution path apply.
     */
    public static enum queryType {
        valueset,
        valuesettype;
    }

    static final private String sql_query_valuesettype_head = "select fid,fdescription,fnumber,fname,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable from t_fah_flex_struc_type where fid = ?";
    static final private String sql_query_valuesettype_line = "select fid,fentryid,fseq,fattnum,fattname,fattdatatype,fdescription,fownernum,ffieldusagetype,frefentity,ftextfield,fdescription,fflexfieldnum from t_fah_flex_struc where fid = ?";

    /**
     * fstrucid links the head to the structure whose configuration becomes the collection's
     * metadata.
     */
    static final private String sql_query_valueset_head = "select fid,fdescription,fnumber,fname,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable,fstrucid from t_fah_valueset_type where fid = ?";
    /**
     * Lines are keyed by fvaluesettypeid, so a value set's id selects its lines here.
     */
    static final private String sql_query_valueset_line = "select fid,fnumber,fname,fdescription,feffectdate,fexpiredate,fenable,fseq,fvaluesettypeid,ftxtattr10,ftxtattr11,ftxtattr2,ftxtattr3,ftxtattr4,ftxtattr5,ftxtattr6,ftxtattr7,ftxtattr8,ftxtattr9,ftxtattr1,ftxtattr20,ftxtattr12,ftxtattr13,ftxtattr14,ftxtattr15,ftxtattr16,ftxtattr17,ftxtattr18,ftxtattr19 from t_fah_flex_valueset where fvaluesettypeid = ?";

    /**
     * Loads one value set with its values; only the value set query type is handled.
     *
     * @param params
     * @param qt
     * @return the loaded collection, or null
     */
    public static Object queryOneData(Object[] params, queryType qt) {
        Object result = null;
        if (queryType.valueset == qt) {
            ValueSetDataCollection query_result = null;
            // params binds fid. If several head rows came back, the last one would win, because
            // query_result is reassigned on each row.
            try (DataSet queryDataSet = DB.queryDataSet(ValueSetDao.class.getName(), DBRoute.of("fi"), sql_query_valueset_head, params)) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Long vs_tid = row.getLong("fstrucid");
                    // The configuration is looked up with id equal to the head's fstrucid, under
                    // the entity name fah_valueset_type.
                    FlexFieldGrpCfg meta = BaseFlexFieldDao.loadFlexFieldGrpCfg(new QFilter("id", "=", vs_tid), "fah_valueset_type");
                    query_result = new ValueSetDataCollection(row.getLong("fid"),
                            row.getString("fnumber"), row.getString("fname"), meta, null, null, row.getBoolean("fenable"));
                    query_result.setCreator(row.getLong("fcreatorid"));
                    query_result.setCreatetime(row.getDate("fcreatetime"));
                }
            }
            // With no head row, the lines are never queried and null is returned.
            if (query_result != null) {
                FlexFieldGrpCfg meta = query_result.getMeta();
                String[] setTypeSort = ValueSetUtil.getValueSetTypeSort(meta);
                // The same params array is reused, so the id that matched the head's fid is now
                // matched against the lines' fvaluesettypeid.
                try (DataSet queryDataSet = DB.queryDataSet(ValueSetDao.class.getName(), DBRoute.of("fi"), sql_query_valueset_line, params)) {
                    Iterator<Row> iterator = queryDataSet.iterator();
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        SingleValueSetData query_row = new SingleValueSetData(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"));
                        query_row.setMeta(meta);
                        // setTypeSort holds column names in attribute order. For example,
                        // {"ftxtattr3","ftxtattr1"} gives values[0] from ftxtattr3 and values[1]
                        // from ftxtattr1. When it is null, the values are left unset.
                        if (setTypeSort != null) {
                            int length = setTypeSort.length;
                            Object[] values = new Object[length];
                            for (int i = 0; i < length; i++) {
                                values[i] = row.get(setTypeSort[i]);
                            }
                            query_row.setValues(values);
                        }
                        query_row.setEffectDate(row.getDate("feffectdate"));
                        query_row.setExpireDate(row.getDate("fexpiredate"));
                        query_row.setDescription(row.getString("fdescription"));
                        query_row.setEnable(row.getBoolean("fenable"));
                        query_row.setSeq(row.getInteger("fseq"));
                        // Lines are appended in data set order. The query has no ORDER BY, so fseq
                        // is stored but not used for sorting.
                        query_result.getDataCol().add(query_row);
                    }
                }
            }
            result = query_result;
        } else if (queryType.valuesettype == qt) {

        }
        // Null is returned for the value set type query type and whenever no head row is found.
        return result;
    }


    /**
     * Runs the given statements in one transaction; the maps are keyed by sql.
     * Rolls back and returns false on failure.
     *
     * @param pre_insert_params_line
     * @param del_params_head
     * @param del_params_line
     * @param insert_params_head
     * @param insert_params_line
     * @param clearTmpSql
     * @return true on success
     */
    public static boolean insertMappingData(Map<String, List<Object[]>> pre_insert_params_line, Map<String, Object[]> del_params_head, Map<String, List<Object[]>> del_params_line, Map<String, Object[]> insert_params_head, Map<String, List<Object[]>> insert_params_line, String clearTmpSql) {
        // Statements run in a fixed order: pre-insert lines, head deletes, line deletes, head
        // inserts, line inserts, then the temp clear. Within one map, the order follows that map's
        // iteration order.
        boolean result = false;
        // The inner catch marks rollback before the handle closes, so a failure in any step undoes
        // all the earlier ones.
        try (TXHandle h = TX.required()) {
            try {
                Iterator<Map.Entry<String, List<Object[]>>> iterator;
                // Only this map is checked for null. The other four must be non-null, because
                // isEmpty is called on them directly.
                if (pre_insert_params_line != null && !pre_insert_params_line.isEmpty()) {
                    iterator = pre_insert_params_line.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, List<Object[]>> row = iterator.next();
                        String sql = row.getKey();
                        List<Object[]> param = row.getValue();
                        if (null != sql && null != param && param.size() > 0) {
                            // Each sublist that splitbatch returns runs as its own executeBatch
                            // call, all in the same transaction.
                            List<List<Object[]>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(param, 2000);
                            for (List<Object[]> pms : splitbatch) {
                                executeBatchSql(DBRoute.of("fi"), sql, pms);
                            }
                        }
                    }
                }
                if (!del_params_head.isEmpty()) {
                    Iterator<Map.Entry<String, Object[]>> iteratorObject = del_params_head.entrySet().iterator();
                    while (iteratorObject.hasNext()) {
                        Map.Entry<String, Object[]> row = iteratorObject.next();
                        String sql = row.getKey();
                        Object[] param = row.getValue();
                        // An entry whose sql or params are null is skipped without notice.
                        if (null != sql && null != param) {
                            executeSql(DBRoute.of("fi"), sql, param);
                        }
                    }
                }
                if (!del_params_line.isEmpty()) {
                    iterator = del_params_line.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, List<Object[]>> row = iterator.next();
                        String sql = row.getKey();
                        List<Object[]> param = row.getValue();
                        if (null != sql && null != param && param.size() > 0) {
                            // Line deletes are chunked like the pre-insert lines before batch
                            // execution.
                            List<List<Object[]>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(param, 2000);
                            for (List<Object[]> pms : splitbatch) {
                                executeBatchSql(DBRoute.of("fi"), sql, pms);
                            }
                        }
                    }
                }
                if (!insert_params_head.isEmpty()) {
                    Iterator<Map.Entry<String, Object[]>> iteratorObject = insert_params_head.entrySet().iterator();
                    while (iteratorObject.hasNext()) {
                        Map.Entry<String, Object[]> row = iteratorObject.next();
                        String sql = row.getKey();
                        Object[] param = row.getValue();
                        if (null != sql && null != param) {
                            executeSql(DBRoute.of("fi"), sql, param);
                        }
                    }
                }
                if (!insert_params_line.isEmpty()) {
                    iterator = insert_params_line.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, List<Object[]>> row = iterator.next();
                        String sql = row.getKey();
                        List<Object[]> param = row.getValue();
                        if (null != sql && null != param && param.size() > 0) {
                            // Line inserts use the same chunking as the earlier line maps.
                            List<List<Object[]>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(param, 2000);
                            for (List<Object[]> pms : splitbatch) {
                                executeBatchSql(DBRoute.of("fi"), sql, pms);
                            }
                        }
                    }
                }
                if (clearTmpSql != null) {
                    // The clear statement runs last, with no parameters and in the same
                    // transaction, so temp rows stay in place if any earlier step fails.
                    DB.execute(DBRoute.of("fi"), clearTmpSql);
                }
                // Set only after every step has finished; any exception leaves it false.
                result = true;
            } catch (Exception e) {
                // Rollback is marked instead of rethrowing, so callers learn of failure only from
                // the false result and the log.
                h.markRollback();
                logger.info("--FAH--insertMappingData:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return result;
    }


    /**
     * Writes a head row and its line rows in one transaction.
     * Rolls back and returns false on failure.
     *
     * @param result_head_tx
     * @param head_param
     * @param result_line_tx
     * @param line_params
     * @param qt
     * @return true on success
     */
    public static boolean insertValueSetData(String result_head_tx, Object[] head_param, String result_line_tx, List<Object[]> line_params, queryType qt) {
        // An unmatched or null qt returns false without touching the database.
        boolean result = false;
        if (queryType.valueset == qt) {
            try (TXHandle h = TX.required()) {
                try {
                    DB.execute(DBRoute.of("fi"), result_head_tx, head_param);
                    if (result_line_tx != null) {
                        // line_params must be non-null whenever result_line_tx is given. The head
                        // row is written before its lines in the same transaction.
                        List<List<Object[]>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(line_params, 2000);
                        for (List<Object[]> pms : splitbatch) {
                            executeBatchSql(DBRoute.of("fi"), result_line_tx, pms);
                        }
                    }
                    result = true;
                } catch (Exception e) {
                    h.markRollback();
                    logger.info("--FAH--insertValueSetData:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        } else if (queryType.valuesettype == qt) {
            try (TXHandle h = TX.required()) {
                try {
                    DB.execute(DBRoute.of("fi"), result_head_tx, head_param);
                    if (result_line_tx != null) {
                        // Value set type lines go to a single executeBatch call without chunking.
                        DB.executeBatch(DBRoute.of("fi"), result_line_tx, line_params);
                    }
                    result = true;
                } catch (Exception e) {
                    h.markRollback();
                    logger.info("--FAH--insertValueSetData:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
        // True only if the head and all line batches succeeded for a handled query type.
        return result;
    }


    /**
     * Executes a batch statement.
     *
     * @param dbRoute
     * @param sql
     * @param paramsList
     */
    private static void executeBatchSql(final DBRoute dbRoute, final String sql, final List<Object[]> paramsList) {
        // Thin wrapper, so each batch in insertMappingData goes through one call site.
        DB.executeBatch(dbRoute, sql, paramsList);
    }

    /**
     * Executes a single statement.
     *
     * @param dbRoute
     * @param sql
     * @param param
     */
    private static void executeSql(final DBRoute dbRoute, final String sql, final Object[] param) {
        // Runs a single parameterized statement for one head row.
        DB.execute(dbRoute, sql, param);
    }

    /**
     * Generates ids for the given table.
     *
     * @param tableName
     * @param size
     * @return the generated ids
     */
    public static long[] genLongIds(final String tableName, final int size) {
        // Delegates to DB.genLongIds, asking for size ids for the given table name.
        return DB.genLongIds(tableName, size);
    }

}
