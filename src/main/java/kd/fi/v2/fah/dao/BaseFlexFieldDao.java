package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.flex.MappingFlexFieldSearchDao;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.sqlbuilder.IAddSqlColumn;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.FlexMappingTabInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.FlexTableInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.MulValueInsertSqlBuilder;

/**
 * <b> 弹性域DAO </b>
 * <p>
 * Loads flex field structures (t_fah_flex_struc and its header entities) and writes the rows
 * buffered in the insert SQL builders to their tables.
 * </p>
 * <p>
 * An insert takes the builder's rows with sequence numbers and primary keys set, writes them in
 * batches inside one transaction, and then empties the builder's rows, so the same builder can
 * buffer and insert the next rows (the next write through its parameter buffer starts a new row).
 * </p>
 */
public final class BaseFlexFieldDao {

    /**
     * 单次批量插入的最大行数
     */
    private static final int Insert_Batch_Size = 2000;

    /**
     * Ordered by fseq, so the fields reach batchAdd in sequence order. The structure is selected
     * by its id.
     */
    private static final String Flex_Field_Select_Sql = "select fentryid,fseq,fattnum,fattname,fflexfieldnum,fattdatatype,"
            + "ffieldusagetype,frefentity,freftypeid,freffieldnum,fdescription from t_fah_flex_struc where fid = ? order by fseq";

    /**
     * Every name here is read back in loadFlexFieldGrpCfg, so keep the two in step.
     */
    private static final String Flex_Struct_Select_Fields = "id,number,name,description,enable";

    private BaseFlexFieldDao() {
    }

    /**
     * Loads a flex structure with all its fields (input and output fields alike, told apart by
     * their usage type).
     *
     * @param filter   filter on the structure entity, e.g. id = structure id
     * @param flexType entity the structure serves: the value set type (fah_valueset_type) or the
     *                 value mapping type (fah_valmap_typenew)
     * @return the structure, or null when the filter matches none
     */
    public static FlexFieldGrpCfg loadFlexFieldGrpCfg(QFilter filter, String flexType) {
        // Throws IllegalArgumentException for any type other than the value set type or mapping
        // type, before anything is queried.
        String structEntity = getFlexStructEntity(flexType);
        DynamicObject structObj = QueryServiceHelper.queryOne(structEntity, Flex_Struct_Select_Fields,
                filter == null ? null : filter.toArray());
        if (structObj == null) {
            return null;
        }
        long structId = structObj.getLong("id");
        FlexFieldGrpCfg grpCfg = new FlexFieldGrpCfg(structId, structObj.getString("number"), structObj.getString("name"));
        grpCfg.setDescription(structObj.getString("description"));
        grpCfg.setEnabled(structObj.getBoolean("enable"));
        grpCfg.setOwnerEntityNum(flexType);
        grpCfg.setOwnerTableName(getFlexValueTable(flexType));

        List<FlexFieldCfg> fieldCfgs = new LinkedList<>();
        try (DataSet dataSet = DB.queryDataSet(BaseFlexFieldDao.class.getName() + ".loadFlexFieldGrpCfg",
                FAHCommonConstant.AI, Flex_Field_Select_Sql, new Object[]{structId})) {
            for (Row row : dataSet) {
                FlexFieldCfg fieldCfg = new FlexFieldCfg(row.getLong("fentryid"), row.getString("fattnum"), row.getString("fattname"));
                // row.getInteger can yield null, and unboxing that would throw, so a null fseq
                // becomes 0. The usage type below is handled the same way.
                Integer seq = row.getInteger("fseq");
                fieldCfg.setSeq(seq == null ? 0 : seq);
                fieldCfg.setDbFieldNum(row.getString("fflexfieldnum"));
                fieldCfg.setDataType(DataValueTypeEnum.getEnum(row.getString("fattdatatype")));
                fieldCfg.setRefEntity(row.getString("frefentity"));
                fieldCfg.setRefTypeId(row.getLong("freftypeid"));
                fieldCfg.setRefFieldNum(row.getString("freffieldnum"));
                fieldCfg.setDescription(row.getString("fdescription"));
                Integer usageType = row.getInteger("ffieldusagetype");
                fieldCfg.setFieldUsageType(usageType == null ? 0 : usageType);
                fieldCfg.set__parent(grpCfg);
                fieldCfgs.add(fieldCfg);
            }
        }
        // A structure with no field rows is still returned, only without fields.
        if (!fieldCfgs.isEmpty()) {
            // batchAdd also builds the lookup by physical column.
            grpCfg.batchAdd(fieldCfgs);
        }
        return grpCfg;
    }

    /**
     * Loads a value mapping structure with its input fields and its output fields.
     *
     * @param filter filter on the mapping structure entity (fah_valmap_struc), e.g. id = structure id
     * @return the structure, or null when the filter matches none
     */
    public static MappingStructureMeta loadFlexFieldGrpCfgByMappingType(QFilter filter) {
        DynamicObject structObj = QueryServiceHelper.queryOne(FormConstant.FAH_VALMAP_STRUC, "id",
                filter == null ? null : filter.toArray());
        if (structObj == null) {
            return null;
        }
        return MappingFlexFieldSearchDao.queryValueMapStructure(structObj.getLong("id"), Boolean.FALSE);
    }

    /**
     * 插入SQL构建器中缓存的数据
     *
     * @return number of rows written
     */
    public static int doInsert(BaseInsertSqlBuilder<?> sqlBuilder) {
        return executeInsert(sqlBuilder);
    }

    /**
     * 插入多值数据：每个多值列的元素插入一行
     *
     * @return number of rows written
     */
    public static int doMulValueInsert(MulValueInsertSqlBuilder sqlBuilder) {
        return executeInsert(sqlBuilder);
    }

    /**
     * 插入值集数据
     *
     * @param sqlBuilder builder of a flex value table
     * @param filter     null for a temporary table. For a formal table, the filter selects the rows
     *                   that share the sequence numbering (e.g. fvaluesettypeid = type id); when the
     *                   builder asks for it, numbering continues after their largest sequence number.
     * @return number of rows written
     */
    public static int doFlexValueSetInsert(FlexTableInsertSqlBuilder sqlBuilder, QFilter filter) {
        if (sqlBuilder == null) {
            return 0;
        }
        // Without a filter, or when the builder does not ask for it, numbering starts wherever the
        // builder already has it.
        if (filter != null && sqlBuilder.isNeedGetLastMaxSeqNo()) {
            Iterator<String> seqColumns = sqlBuilder.getColumnNameByUsageType(IAddSqlColumn.ColumnUsageType.Sequence, false).iterator();
            // Only the first sequence column is used. A builder without one keeps its numbering.
            if (seqColumns.hasNext()) {
                // E.g. a largest existing number of 41 gives a start of 42. No matching rows gives
                // a max of 0, so the start is 1.
                sqlBuilder.setStartSeqNo(queryMaxNumber(sqlBuilder.getSqlTableName(), seqColumns.next(), filter) + 1);
            }
        }
        return executeInsert(sqlBuilder);
    }

    /**
     * 插入映射数据：一行输入值与输出值拆分为输入行和输出行
     *
     * @return number of rows written
     */
    public static int doFlexMappingInsert(FlexMappingTabInsertSqlBuilder sqlBuilder) {
        return executeInsert(sqlBuilder);
    }

    /**
     * Current largest serial number per group, e.g. per owning org of the mappings of one type.
     *
     * @param tableName      value table: t_fah_flex_mapval, t_fah_flex_valueset or t_fah_flex_val_tmp
     * @param serialNoColumn serial number column
     * @param groupColumn    group column, e.g. fownorgid
     * @param typeId         value set or mapping type id
     * @param groupIds       groups to read
     * @return group id ==>> largest serial number; groups without rows are absent
     */
    public static Map<Long, Integer> getTableMaxSerialNoMap(String tableName, String serialNoColumn, String groupColumn,
                                                            long typeId, Object[] groupIds) {
        Map<Long, Integer> result = new HashMap<>();
        // With no groups no query is run, and the empty map is returned.
        if (groupIds == null || groupIds.length == 0) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // Table and column names go into the SQL text as given; only typeId and groupIds are
        // bound. tableName must be one of the tables getTypeIdColumn knows, or it throws.
        sql.append("select " + groupColumn + " fgroupkey, max(" + serialNoColumn + ") fmaxserialno from " + tableName);
        sql.append(" where " + getTypeIdColumn(tableName) + " = ?", typeId);
        sql.appendIn(" and " + groupColumn, groupIds);
        sql.append(" group by " + groupColumn);
        try (DataSet dataSet = DB.queryDataSet(BaseFlexFieldDao.class.getName() + ".getTableMaxSerialNoMap",
                FAHCommonConstant.AI, sql)) {
            for (Row row : dataSet) {
                Integer maxSerialNo = row.getInteger("fmaxserialno");
                // A null max is skipped, so such a group is absent just like one with no rows.
                if (maxSerialNo != null) {
                    result.put(row.getLong("fgroupkey"), maxSerialNo);
                }
            }
        }
        return result;
    }

    private static int executeInsert(BaseInsertSqlBuilder<?> sqlBuilder) {
        if (sqlBuilder == null) {
            return 0;
        }
        List<Object[]> rows = sqlBuilder.getSqlParams();
        if (rows != null && !rows.isEmpty()) {
            // One statement text serves every batch. Each row of getSqlParams is one parameter set
            // for it.
            String sql = sqlBuilder.buildSqlStatement().toString();
            // Joins the caller's transaction if there is one, so all batches commit or roll back
            // together with the caller's work.
            try (TXHandle h = TX.required()) {
                try {
                    // E.g. 4500 rows go out as batches of 2000, 2000 and 500.
                    for (int start = 0; start < rows.size(); start += Insert_Batch_Size) {
                        // subList is a view of rows; the copy gives executeBatch a list of its
                        // own.
                        List<Object[]> batch = new ArrayList<>(rows.subList(start, Math.min(start + Insert_Batch_Size, rows.size())));
                        DB.executeBatch(FAHCommonConstant.AI, sql, batch);
                    }
                } catch (RuntimeException ex) {
                    // Marks the whole transaction for rollback, the caller's work included. The
                    // rethrow skips clearSqlParams, so the builder keeps its rows.
                    h.markRollback();
                    throw ex;
                }
            }
        }
        // Runs even when there were no rows, so the builder always ends with an empty row list.
        clearSqlParams(sqlBuilder);
        // rows still refers to the list just written, because clearSqlParams installs a new list
        // instead of emptying this one.
        return rows == null ? 0 : rows.size();
    }

    /**
     * Drops the written rows and detaches the parameter buffer from the last one.
     */
    private static void clearSqlParams(BaseInsertSqlBuilder<?> sqlBuilder) {
        sqlBuilder.setSqlParams(new LinkedList<>());
        sqlBuilder.getSqlParamBuffer().updateParamBuffer(0, null);
    }

    /**
     * Largest value of the column among the rows the filter selects; 0 when there are none.
     */
    private static long queryMaxNumber(String tableName, String column, QFilter filter) {
        SqlBuilder sql = new SqlBuilder();
        // The filter is required here; both callers reach this only with a non-null filter.
        sql.append("select max(" + column + ") fmaxnumber from " + tableName + " where ");
        // E.g. fvaluesettypeid = 5 joined by "and" with fenable = '1' gives "(fvaluesettypeid = ?
        // and (fenable = ?))".
        appendFilter(sql, filter);
        try (DataSet dataSet = DB.queryDataSet(BaseFlexFieldDao.class.getName() + ".queryMaxNumber",
                FAHCommonConstant.AI, sql)) {
            if (dataSet.hasNext()) {
                Long maxNumber = dataSet.next().getLong("fmaxnumber");
                // max over no rows gives null, which is read as 0.
                return maxNumber == null ? 0L : maxNumber;
            }
        }
        return 0L;
    }

    /**
     * Writes a filter on table columns as SQL: the property is the column name, and the joined
     * filters follow with their "and"/"or".
     */
    private static void appendFilter(SqlBuilder sql, QFilter filter) {
        sql.append("(");
        String property = filter.getProperty();
        // A missing operator means "=". The lowercase copy is only used for matching; the operator
        // is written as given.
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim();
        String lowerCp = cp.toLowerCase();
        Object value = filter.getValue();
        if (filter.isSqlExpression()) {
            // The value of an SQL expression goes into the text as is, not as a parameter.
            sql.append(property + " " + cp + " " + value);
        } else if ("in".equals(lowerCp) || "not in".equals(lowerCp)) {
            // A single value is wrapped in an array so it still forms an IN list. "not in" is
            // written as the property followed by " not".
            sql.appendIn(property + ("in".equals(lowerCp) ? "" : " not"), value instanceof Collection || value instanceof Object[]
                    ? value : new Object[]{value});
        } else if ("is null".equals(lowerCp) || "is not null".equals(lowerCp)) {
            // No value is bound for the null checks.
            sql.append(property + " " + cp);
        } else {
            sql.append(property + " " + cp + " ?", value);
        }
        // Each nest is written in its own parentheses after its joining word, so the filter's
        // grouping is kept.
        for (Object[] nest : filter.getNests()) {
            sql.append(" " + nest[0] + " ");
            appendFilter(sql, (QFilter) nest[1]);
        }
        sql.append(")");
    }

    /**
     * The structure entity of the flex structures a value set type or mapping type uses.
     */
    private static String getFlexStructEntity(String flexType) {
        if (FormConstant.FAH_VALUESET_TYPE.equals(flexType)) {
            return FormConstant.FAH_FLEX_STRUC_TYPE;
        }
        if (FormConstant.FAH_VALMAP_TYPE.equals(flexType)) {
            return FormConstant.FAH_VALMAP_STRUC;
        }
        throw new IllegalArgumentException("Not Support Flex Type:" + flexType);
    }

    /**
     * The table the values of a value set type or mapping type are kept in.
     */
    private static String getFlexValueTable(String flexType) {
        // Any type other than the mapping type maps to the value set table. The only caller has
        // already passed the type through getFlexStructEntity.
        return FormConstant.FAH_VALMAP_TYPE.equals(flexType) ? "t_fah_flex_mapval" : "t_fah_flex_valueset";
    }

    /**
     * The column of a value table that holds the value set or mapping type id.
     */
    private static String getTypeIdColumn(String tableName) {
        // Matched in lower case, so table names in any case are accepted. The temporary mapping
        // table shares fmaptypeid.
        switch (tableName.toLowerCase()) {
            case "t_fah_flex_mapval":
            case "t_fah_flex_mapval_tmp":
                return "fmaptypeid";
            case "t_fah_flex_valueset":
                return "fvaluesettypeid";
            case "t_fah_flex_val_tmp":
                return "fvaltypeid";
            default:
                throw new IllegalArgumentException("Not Support Table Name:" + tableName);
        }
    }
}
