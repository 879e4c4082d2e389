/*
 * Builds parameterized SQL text for storing value sets and mappings, and reads a cached mapping
 * row count to decide whether a mapping type is small enough for the cache path.
 * buildValueSetAndMappingSql picks a branch from the buildSqlSource constant, casts the model, and
 * takes column names from element 0 of each Object[] in the model's property maps, followed by
 * ordered columns from ValueSetUtil. Placeholder lists come from
 * QFilterBuilder.buildSQLParamHolder or are written as "?" marks, so callers must bind values in
 * the same column order. Mapping-line branches return a JSON map of several statements instead of
 * one statement. The count helpers use FAHDataCacheMgr's row-count cache service, and
 * checkMapCountCacheConfig also keeps its answers in ThreadCache.
 */
package kd.fi.v2.fah.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.MappingDataCollection;
import kd.fi.v2.fah.models.mapping.SingleLineMappingData;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;
import kd.fi.v2.fah.models.valueset.SingleValueSetData;
import kd.fi.v2.fah.models.valueset.ValueSetDataCollection;
import kd.fi.v2.fah.utils.ValueSetUtil;

/**
 * valueset and mapping value tool class
 */
public class ValueSetAndMappingutil {
    private static final Log logger = LogFactory.getLog(ValueSetAndMappingutil.class);
    /**
     * System parameter key that checkMapCountCacheConfig reads to get the row-count threshold.
     */
    private static final String MAX_MAP_ROW_COUNT_CACHE = "maxMapRowCount";
    /**
     * Fallback passed to SysParamConfig.get; it is kept as a string because the result is parsed
     * with Integer.parseInt.
     */
    private static final String MAX_MAP_ROW_COUNT = "100000";

    /**
     * this function is use to generate sql about modl
     */
    public static String buildValueSetAndMappingSql(Object metaType, buildSqlType sqlType,
        buildSqlSource sqlSource) {
        if (metaType == null) {
            return null;
        }
        // This empty string is returned unchanged for the four sources whose branches are empty,
        // and when metaType is not the class a branch expects.
        String sql = "";
        if (buildSqlSource.SingleLineValueSetTypeModel == sqlSource) {
        } else if (buildSqlSource.SingleValueSetData == sqlSource) {
            // sqlType is not read in this branch, so every call gives an INSERT into
            // t_fah_flex_valueset.
            if (metaType instanceof SingleValueSetData) {
                SingleValueSetData dataModel = (SingleValueSetData)metaType;
                if (dataModel.getMeta() == null) {
                    return null;
                }
                FlexFieldGrpCfg vstmeta =
                    dataModel.getMeta();
                String[] valueSetTypeSort = ValueSetUtil.getValueSetTypeSort(vstmeta);
                StringBuilder params = new StringBuilder();
                // Only base props whose column name is non-null are listed, in map iteration
                // order; the value set type columns follow in the order given by
                // getValueSetTypeSort.
                dataModel.getBaseprops().entrySet().forEach(f -> {
                    Object param1 = f.getValue()[0];
                    if (param1 != null) {
                        params.append(param1);
                        params.append(",");
                    }
                });
                for (int i = 0; i < valueSetTypeSort.length; i++) {
                    String param = valueSetTypeSort[i];
                    params.append(param);
                    params.append(",");
                }
                // The placeholder count is baseprops size plus the number of type columns, e.g. 3
                // props and 2 type columns give 5.
                String buildSQLParamHolder = QFilterBuilder
                    .buildSQLParamHolder(dataModel.getBaseprops().size() + valueSetTypeSort.length);
                // The substring drops the trailing comma; with no columns at all, substring(0, -1)
                // throws StringIndexOutOfBoundsException.
                sql = "INSERT INTO t_fah_flex_valueset (" + params.substring(0, params.length() - 1)
                    + ") VALUES " + buildSQLParamHolder;
            }
        } else if (buildSqlSource.ValueSetDataCollection == sqlSource) {
            if (metaType instanceof ValueSetDataCollection) {
                ValueSetDataCollection dataModel = (ValueSetDataCollection)metaType;
                // Only insert draws a new id from DB.genLongId and stores it on the model before
                // the props are read; other sqlTypes still produce INSERT text.
                boolean isInsert = buildSqlType.insert == sqlType;
                if (isInsert) {
                    dataModel.setId(DB.genLongId("t_fah_valueset_type"));
                }
                StringBuilder params = new StringBuilder();
                StringBuilder values = new StringBuilder();
                // A prop is included only when both its column name [0] and its value [1] are
                // non-null, and each one adds one "?", so the caller binds exactly those non-null
                // values in the same order.
                dataModel.getProps().entrySet().forEach(f -> {
                    Object param1 = f.getValue()[0];
                    Object value = f.getValue()[1];
                    if (value != null && param1 != null) {
                        params.append(param1);
                        params.append(",");
                        values.append("?");
                        values.append(",");
                    }
                });
                // E.g. two included props a and b give "INSERT INTO t_fah_valueset_type (a,b)
                // VALUES (?,?)".
                sql = "INSERT INTO t_fah_valueset_type (" + params.substring(0,
                    params.length() - 1) + ") VALUES (" + values.substring(0,
                        values.length() - 1) + ")";
            }
        } else if (buildSqlSource.ValueSetTypeCollectionMeta == sqlSource) {
        } else if (buildSqlSource.MappingDataCollection == sqlSource) {
            if (metaType instanceof MappingDataCollection) {
                // Delete does not read the model; the one placeholder is bound with the type's
                // fid.
                if (buildSqlType.delete == sqlType) {
                    sql = "delete from t_fah_valmap_type where fid = ?";
                } else {
                    MappingDataCollection dataModel = (MappingDataCollection)metaType;
                    boolean isInsert = buildSqlType.insert == sqlType;
                    // isInsert is only logged here; insert and update both produce the same INSERT
                    // text.
                    logger.info("FLEXMAIN--isInsert:" + isInsert + ";isEdit:" + dataModel.isEdit());
                    StringBuilder params = new StringBuilder();
                    StringBuilder values = new StringBuilder();
                    // Unlike the value set collection branch, a prop is included whenever its
                    // column name is non-null, even if its value is null.
                    dataModel.queryProps().entrySet().forEach(f -> {
                        Object param1 = f.getValue()[0];
                        Object value = f.getValue()[1];
                        if (param1 != null) {
                            params.append(param1);
                            params.append(",");
                            values.append("?");
                            values.append(",");
                        }
                    });
                    sql = "INSERT INTO t_fah_valmap_type (" + params.substring(0,
                        params.length() - 1) + ") VALUES (" + values.substring(0,
                            values.length() - 1) + ")";

                }
            }
        } else if (buildSqlSource.SingleLineMappingData == sqlSource) {
            if (metaType instanceof SingleLineMappingData) {
                // Delete returns JSON with keys del_single and del_multi, covering the main and
                // the t_fah_flex_mapval_en tables, each bound by fid.
                if (buildSqlType.delete == sqlType) {
                    Map<String, String> sqlCol = new HashMap<>(2);
                    String sql_del_single = "delete from t_fah_flex_mapval where fid = ?";
                    String sql_del_multi = "delete from t_fah_flex_mapval_en where fid = ?";
                    sqlCol.put("del_single", sql_del_single);
                    sqlCol.put("del_multi", sql_del_multi);
                    sql = SerializationUtils.toJsonString(sqlCol);
                } else {
                    SingleLineMappingData dataModel = (SingleLineMappingData)metaType;
                    IValueSetMeta meta = dataModel.getMeta();
                    // For insert and update, a missing meta returns null, not an empty string.
                    if (meta == null) {
                        return null;
                    }
                    Map<String, String> sqlCol = new HashMap<>(3);
                    StringBuilder params_in = new StringBuilder();
                    StringBuilder params_out = new StringBuilder();
                    StringBuilder params_sub = new StringBuilder();
                    // Each counter tracks how many columns its list holds, so each placeholder
                    // list matches its own column list.
                    int index_in = 0;
                    int index_out = 0;
                    int index_sub = 0;
                    // Every non-null base column goes into both the input and the output list, so
                    // the two statements share these leading columns.
                    for (Iterator<Map.Entry<String, Object[]>> iterator =
                        dataModel.getBaseprops().entrySet().iterator(); iterator.hasNext();) {
                        Object param = iterator.next().getValue()[0];
                        if (param != null) {
                            params_in.append(param);
                            params_in.append(",");
                            params_out.append(param);
                            params_out.append(",");
                            index_in++;
                            index_out++;
                        }
                    }
                    // Sub props feed only the statement for t_fah_flex_mapval_en.
                    for (Iterator<Map.Entry<String, Object[]>> iterator_sub =
                        dataModel.getSubbaseprops().entrySet().iterator(); iterator_sub
                            .hasNext();) {
                        Object param = iterator_sub.next().getValue()[0];
                        if (param != null) {
                            params_sub.append(param);
                            params_sub.append(",");
                            index_sub++;
                        }
                    }
                    // This cast throws ClassCastException if the meta is some other IValueSetMeta
                    // type.
                    FlexFieldGrpCfg metaModel = (FlexFieldGrpCfg)meta;
                    Map<String, String[]> mappingTypeSort =
                        ValueSetUtil.getMappingTypeSort(metaModel);
                    // getMappingTypeSort must return both "output" and "input" arrays; a missing
                    // key gives null, and reading its length throws NullPointerException.
                    String[] output_prop = mappingTypeSort.get("output");
                    String[] input_prop = mappingTypeSort.get("input");
                    // Output columns go after the base columns in the out list only, and input
                    // columns go after them in the in list only.
                    for (int i = 0; i < output_prop.length; i++) {
                        String param = output_prop[i];
                        params_out.append(param);
                        params_out.append(",");
                        index_out++;
                    }
                    for (int i = 0; i < input_prop.length; i++) {
                        String param = input_prop[i];
                        params_in.append(param);
                        params_in.append(",");
                        index_in++;
                    }
                    String buildSQLParamHolder_in = QFilterBuilder.buildSQLParamHolder(index_in);
                    String buildSQLParamHolder_out = QFilterBuilder.buildSQLParamHolder(index_out);
                    String buildSQLParamHolder_sub = QFilterBuilder.buildSQLParamHolder(index_sub);
                    // E.g. base columns c1,c2 and input columns i1,i2 give "INSERT INTO
                    // t_fah_flex_mapval (c1,c2,i1,i2) VALUES " followed by a holder for 4 values.
                    String sql_in = "INSERT INTO t_fah_flex_mapval ("
                        + params_in.substring(0, params_in.length() - 1) + ") VALUES "
                        + buildSQLParamHolder_in;
                    String sql_out = "INSERT INTO t_fah_flex_mapval  ("
                        + params_out.substring(0, params_out.length() - 1) + ") VALUES "
                        + buildSQLParamHolder_out;
                    // If no sub prop has a column name, params_sub is empty and this substring
                    // throws StringIndexOutOfBoundsException.
                    String sql_sub = "INSERT INTO t_fah_flex_mapval_en ("
                        + params_sub.substring(0, params_sub.length() - 1) + ") VALUES "
                        + buildSQLParamHolder_sub;
                    // The caller gets one JSON object with keys in, out and sub, and must run the
                    // statement that fits each row kind.
                    sqlCol.put("in", sql_in);
                    sqlCol.put("out", sql_out);
                    sqlCol.put("sub", sql_sub);
                    sql = SerializationUtils.toJsonString(sqlCol);
                }
            }
        } else if (buildSqlSource.SingleLineMappingDataTmp == sqlSource) {
            // sqlType is not read here, and every statement targets t_fah_flex_mapval_tmp.
            if (metaType instanceof SingleLineMappingData) {
                SingleLineMappingData dataModel = (SingleLineMappingData)metaType;
                IValueSetMeta meta = dataModel.getMeta();
                Map<String, String> sqlCol = new HashMap<>(3);
                StringBuilder params_in = new StringBuilder();
                StringBuilder params_out = new StringBuilder();
                StringBuilder params_del = new StringBuilder();
                // The counters start at 1 because ftmpid is put first in every column list.
                int index_in = 1;
                int index_out = 1;
                int index_del = 1;
                params_in.append("ftmpid");
                params_in.append(",");
                params_out.append("ftmpid");
                params_out.append(",");
                params_del.append("ftmpid");
                params_del.append(",");
                for (Iterator<Map.Entry<String, Object[]>> iterator =
                    dataModel.getBaseprops().entrySet().iterator(); iterator.hasNext();) {
                    Object param = iterator.next().getValue()[0];
                    if (param != null) {
                        params_in.append(param);
                        params_in.append(",");
                        params_out.append(param);
                        params_out.append(",");
                        params_del.append(param);
                        params_del.append(",");
                        index_in++;
                        index_out++;
                        index_del++;
                    }
                }
                // Without meta only the "del" statement can be built (ftmpid plus base columns),
                // and it is returned at once as JSON.
                if (meta == null) {
                    String buildSQLParamHolder_del = QFilterBuilder.buildSQLParamHolder(index_del);
                    String sql_del = "INSERT INTO t_fah_flex_mapval_tmp ("
                        + params_del.substring(0, params_del.length() - 1) + ") VALUES "
                        + buildSQLParamHolder_del;
                    sqlCol.put("del", sql_del);
                    sql = SerializationUtils.toJsonString(sqlCol);
                    return sql;
                }
                FlexFieldGrpCfg metaModel = (FlexFieldGrpCfg)meta;
                Map<String, String[]> mappingTypeSort =
                    ValueSetUtil.getMappingTypeSort(metaModel);
                String[] output_prop = mappingTypeSort.get("output");
                String[] input_prop = mappingTypeSort.get("input");
                for (int i = 0; i < output_prop.length; i++) {
                    String param = output_prop[i];
                    params_out.append(param);
                    params_out.append(",");
                    index_out++;
                }
                for (int i = 0; i < input_prop.length; i++) {
                    String param = input_prop[i];
                    params_in.append(param);
                    params_in.append(",");
                    index_in++;
                }
                String buildSQLParamHolder_in = QFilterBuilder.buildSQLParamHolder(index_in);
                String buildSQLParamHolder_out = QFilterBuilder.buildSQLParamHolder(index_out);
                // The del statement never gets mapping columns, so its shape is the same with or
                // without meta.
                String buildSQLParamHolder_del = QFilterBuilder.buildSQLParamHolder(index_del);
                String sql_del = "INSERT INTO t_fah_flex_mapval_tmp ("
                    + params_del.substring(0, params_del.length() - 1) + ")  VALUES "
                    + buildSQLParamHolder_del;
                String sql_in = "INSERT INTO t_fah_flex_mapval_tmp ("
                    + params_in.substring(0, params_in.length() - 1) + ") VALUES "
                    + buildSQLParamHolder_in;
                String sql_out = "INSERT INTO t_fah_flex_mapval_tmp  ("
                    + params_out.substring(0, params_out.length() - 1) + ") VALUES "
                    + buildSQLParamHolder_out;
                // The keys here are in, out and del, not the in, out and sub used by the
                // non-temporary branch.
                sqlCol.put("in", sql_in);
                sqlCol.put("out", sql_out);
                sqlCol.put("del", sql_del);
                sql = SerializationUtils.toJsonString(sqlCol);
            }
        } else if (buildSqlSource.FlexFieldCfg == sqlSource) {
        } else if (buildSqlSource.FlexFieldGrpCfg == sqlSource) {
        }
        return sql;
    }
    
    /**
     * Reloads the row count for one mapping type and logs it; any exception is logged and
     * swallowed, so a failed reload does not interrupt the caller.
     */
    public static void updateMapCountCache(Long mapTypeId) {
        try {
            // 记录最新的mapRowCount到缓存
            Integer mapCount = FAHDataCacheMgr.instance.getMappingRowCountCacheService().reloadCache(mapTypeId);
            logger.info("ValueSetAndMappingutil_updateMapCountCache, mapTypeId: {}, mapCount: {}", mapTypeId, mapCount);
        } catch (Exception e) {
            logger.error("ValueSetAndMappingutil_updateMapCountCache error,", e);
        }
    }

    /**
     * Reads the count already held by the cache service without reloading it.
     */
    public static Integer queryMapRowCountCache(Long mapTypeId) {
        return FAHDataCacheMgr.instance.getMappingRowCountCacheService().loadFromCache(mapTypeId);
    }

    /**
     * 当映射的数量大于配置的数量时，不走缓存拼接
     */
    public static boolean checkMapCountCacheConfig(Long mapTypeId) {
        // Answers are kept per mapping type id in a map from ThreadCache under a fixed key, so
        // repeat calls reuse the first answer for as long as that map lives.
        Map<Long, Boolean> mapCountCacheConfigCache = ThreadCache.get("ValueSetAndMappingutil.checkMapCountCacheConfig", HashMap::new);
        return mapCountCacheConfigCache.computeIfAbsent(mapTypeId, k -> {
            Integer mapRowCount = queryMapRowCountCache(mapTypeId);
            String maxMapRowCountStr = SysParamConfig.get(MAX_MAP_ROW_COUNT_CACHE, MAX_MAP_ROW_COUNT);
            // True means the count is within the threshold, e.g. with the fallback 100000 a count
            // of 100000 gives true and 100001 gives false.
            return mapRowCount <= Integer.parseInt(maxMapRowCountStr);
        });

    }

    /**
     * Selects the branch in buildValueSetAndMappingSql; SingleLineValueSetTypeModel,
     * ValueSetTypeCollectionMeta, FlexFieldCfg and FlexFieldGrpCfg reach empty branches and yield
     * "".
     */
    public static enum buildSqlSource {
        SingleLineValueSetTypeModel,
        SingleValueSetData,
        ValueSetDataCollection,
        ValueSetTypeCollectionMeta,
        MappingDataCollection,
        SingleLineMappingData,
        SingleLineMappingDataTmp,
        FlexFieldCfg,
        FlexFieldGrpCfg;
    }

    /**
     * Only delete and insert are told apart in the branches; update takes the same path as insert
     * except that no new id is generated.
     */
    public static enum buildSqlType {
        insert, delete, update;
    }
}
