/*
 * Builds insert and query SQL builders for the flex-field and value-mapping tables, choosing the
 * builder class and its preset columns from the table name. Each insert builder gets a key
 * supplier lambda that calls pkGenerator with the same table name, so primary keys are drawn from
 * that table on demand. In the insert paths, unsupported table names throw
 * IllegalArgumentException. Any other statement type gets a generic query builder.
 */
package kd.fi.v2.fah.sqlbuilder;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.constant.FAHCommonTableFixProp;
import kd.fi.v2.fah.constant.enums.SqlStatementType;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.BaseQuerySqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.FlexTableInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.MulValueInsertSqlBuilder;

public class BaseSqlBuilderFactory {

    //id生成器
    public static Object[] pkGenerator(String tableName, Integer cnt) {
        // The array is sized to cnt and filled with the boxed long ids, so cnt 3 yields three
        // table-scoped ids; cnt is unboxed here, so it must not be null.
        Object[] pks = new Object[cnt];
        long[] ids = DB.genLongIds(tableName, cnt);
        for (int i = 0; i < ids.length; ++i) {
            pks[i] = ids[i];
        }

        return pks;
    }

    //id生成器
    public static Object[] pkGenerator(Integer cnt) {
        // This is the same as the table variant, except the ids come from the global generator
        // instead of one tied to a table.
        Object[] pks = new Object[cnt];
        long[] ids = DB.genGlobalLongIds(cnt);
        for (int i = 0; i < ids.length; ++i) {
            pks[i] = ids[i];
        }

        return pks;
    }

    /**
     * These are the columns of the temporary mapping-entry table; only ftxtattr is added as a
     * multi-value column, and the other two are fixed-position.
     */
    private static final String[] FLEX_MAPVAL_EN_COLUMNS = new String[]{"fexcelrownum", "fcolindex", "ftxtattr"};


    /**
     * 读取excel的控制表和逻辑表时，需要使用这种方式
     *
     * @param batchId       批次
     * @param tableName     表名
     */
    public static MulValueInsertSqlBuilder createMulValueInsertSqlBuilder(long batchId, String tableName) {

        // The lambda captures tableName, so every key batch the builder requests is generated
        // against that table.
        MulValueInsertSqlBuilder sqlBuilder = new MulValueInsertSqlBuilder(batchId, tableName, (cnt) -> {
            return pkGenerator(tableName, cnt);
        });


        // The temporary table gets a constant batch id, a primary-key column and an auto-updated
        // sequence starting at 0. The permanent entry table gets no preset columns. Any other name
        // is rejected.
        switch (tableName) {
            case "t_fah_flex_mapval_en_tmp":
                sqlBuilder.addConstantValueColumn("fbatchid", batchId);
                sqlBuilder.addPKColumn("fentryid");
                sqlBuilder.addSequenceColumn("fseq");
                sqlBuilder.setNeedAutoUpdateSeqNo(true);
                sqlBuilder.setStartSeqNo(0L);
                for (String col : FLEX_MAPVAL_EN_COLUMNS) {
                    switch (col) {
                        case "ftxtattr":
                            sqlBuilder.addMultiValueColumn(col);
                            break;
                        default:
                            sqlBuilder.addFixPosColumn(col);
                            break;
                    }
                }
                break;
            case "t_fah_flex_mapval_en":
                break;
            default:
                throw new IllegalArgumentException("Not Support Table Name:" + tableName);
        }


        return sqlBuilder;
    }

    /**
     * 弹性域值 表，构造初始化 SqlBuilder
     */
    public static FlexTableInsertSqlBuilder createFlexTableInsertSqlBuilder(String tableName, String flexTypeNumber, String flexType) {
        // No batch id is passed here. Keys come from the table named by tableName.
        FlexTableInsertSqlBuilder sqlBuilder = new FlexTableInsertSqlBuilder(null, tableName, flexTypeNumber, flexType, (cnt) -> {
            return pkGenerator(tableName, cnt);
        });
        // Both sequence flags are switched on here, whereas the multi-value builder above sets a
        // fixed start of 0 instead.
        sqlBuilder.setNeedGetLastMaxSeqNo(true);
        sqlBuilder.setNeedAutoUpdateSeqNo(true);
        return sqlBuilder;
    }

    /**
     * 构造基础的insert和query的sqlbuilder方法，相当于isValid这种统一的字段。
     */
    protected static IBaseSqlBuilder buildSqlBuilder(Object batchId, SqlStatementType sqlStatementType, String tableName, Object... param) {
        //表名不能为空
        if (tableName == null)
            return null;
        // Every switch branch that does not throw assigns o, so it is always set before the shared
        // column step below; a null tableName has already returned null.
        IBaseSqlBuilder o;
        //如果是插入
        if (SqlStatementType.Insert == sqlStatementType) {

            switch (tableName) {
                case "t_fah_flex_valueset":
                case "t_fah_flex_mapval":
                case "t_fah_flex_val_tmp":

                    // Optional parameters: the first is the flex type number and the second the
                    // flex type, each converted with toString; a missing one becomes null.
                    String params_1 = param.length > 0 ? param[0].toString() : null;
                    String params_2 = param.length > 1 ? param[1].toString() : null;
                    o = new FlexTableInsertSqlBuilder(ObjectConverterFactory.getLong(batchId), tableName, params_1, params_2,
                            (cnt) -> pkGenerator(tableName, cnt));
                    // Loads the flex group configuration whose number equals the first parameter
                    // and attaches it to the builder as its field lookup.
                    FlexFieldGrpCfg FlexFieldGrpCfg = BaseFlexFieldDao.loadFlexFieldGrpCfg(new QFilter("number", "=", params_1), params_2);
                    ((FlexTableInsertSqlBuilder) o).setFlexFieldLookup(FlexFieldGrpCfg);

                    break;
                case "t_fah_flex_struc_type":
                case "t_fah_flex_struc":
                case "t_fah_valueset_type":
                case "t_fah_valmap_struc":
                case "t_fah_valmap_type":
                    o = new BaseInsertSqlBuilder(batchId, tableName);
                    break;

                case "t_fah_flex_mapval_en_tmp":
                case "t_fah_flex_mapval_en":
                    String params_en_1 = param.length > 0 ? param[0].toString() : null;
                    String params_en_2 = param.length > 1 ? param[1].toString() : null;
                    // This builder starts its sequence at 0, and the key supplier draws ids from
                    // the same table.
                    o = new MulValueInsertSqlBuilder(ObjectConverterFactory.getLong(batchId), tableName, 0L,
                            (cnt) -> pkGenerator(tableName, cnt));
                    break;
                default:
                    throw new IllegalArgumentException("--FAH--BaseSqlBuilderFactory.buildSqlBuilder--error。");


            }

            // Looks up the common column names for this table in FAHCommonTableFixProp.baseProp.
            // Each name is added as a constant column with a null value, so two names append two
            // such columns.
            String[] props = (String[]) FAHCommonTableFixProp.baseProp[FAHCommonTableFixProp.getTablePointer(tableName)];

            for (int i = 0; i < props.length; i++) {
                String param_line = props[i];
                ((BaseInsertSqlBuilder) o).addConstantValueColumn(param_line, null);
            }


        } else {
            // Any statement type other than Insert, including null, falls through to the generic
            // query builder.
            o = new BaseQuerySqlBuilder(batchId, sqlStatementType, tableName);
        }
        return o;
    }

}
