package kd.fi.v2.fah.sqlbuilder.impl;

import java.util.LinkedList;
import java.util.List;

import kd.fi.v2.fah.constant.enums.SqlStatementType;
import kd.fi.v2.fah.sqlbuilder.AbstractBaseSqlBuilder;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <b> 基础查询/更新/删除语句生成器 </b>
 * <p>
 * Constant columns are the conditions of the statement ("column = ?", joined with "and"); fixed
 * and flex columns are the columns the statement reads or writes:
 * </p>
 * <ul>
 * <li>Query: select c1,c2 from table where k1 = ? and k2 = ? (select * without read columns)</li>
 * <li>Update: update table set c1 = ?,c2 = ? where k1 = ?</li>
 * <li>Delete: delete from table where k1 = ?</li>
 * </ul>
 * <p>
 * The parameter values follow the "?" marks: written values first, then the condition values;
 * a constant column keeps its condition value, readable through accessColumnInfos.
 * </p>
 */
public class BaseQuerySqlBuilder extends AbstractBaseSqlBuilder<Object> {

    public BaseQuerySqlBuilder(Object batchId, SqlStatementType sqlStatementType, String tableName) {
        super(batchId, sqlStatementType, tableName);
    }

    /**
     * @param params not used
     */
    @Override
    public StringBuilder buildSqlStatement(Object... params) {
        // The table name is checked before any column is visited, so a builder without a table
        // fails here whatever its columns are.
        if (StringUtils.isEmpty(getSqlTableName())) {
            throw new IllegalArgumentException("SQL Table Name cannot be null");
        }
        List<String> conditionColumns = new LinkedList<>();
        List<String> valueColumns = new LinkedList<>();
        // Constant columns become the where conditions and all other columns are read or written.
        // Both lists keep the visiting order, which the parameter values must follow.
        accessColumnInfos(col -> {
            String name = getConvertedColumnName(col.getColumnGrpType(), col.getName());
            if (col.getColumnGrpType() == ColumnGrpType.ConstantValueColumn) {
                conditionColumns.add(name);
            } else {
                valueColumns.add(name);
            }
            return true;
        });

        StringBuilder sqlBuffer = new StringBuilder();
        SqlStatementType statementType = getSqlStatementType();
        // A builder without a statement type builds a query.
        if (statementType == null) {
            statementType = SqlStatementType.Query;
        }
        switch (statementType) {
            case Query:
                sqlBuffer.append("select ")
                        .append(valueColumns.isEmpty() ? "*" : StringUtils.collectionToString(valueColumns))
                        .append(" from ").append(getSqlTableName());
                break;
            case Update:
                // An update needs at least one column to set, while a query without read columns
                // selects all columns.
                if (valueColumns.isEmpty()) {
                    throw new IllegalArgumentException("SQL Column cannot be null");
                }
                sqlBuffer.append("update ").append(getSqlTableName()).append(" set ");
                appendColumnMarks(sqlBuffer, valueColumns, ",");
                break;
            case Delete:
                sqlBuffer.append("delete from ").append(getSqlTableName());
                break;
            default:
                throw new IllegalArgumentException("Not Support Sql Statement Type:" + statementType);
        }
        // Without constant columns no where clause is added, so an update or delete then covers
        // every row of the table.
        if (!conditionColumns.isEmpty()) {
            sqlBuffer.append(" where ");
            appendColumnMarks(sqlBuffer, conditionColumns, " and ");
        }
        return sqlBuffer;
    }

    /**
     * Writes "column = ?" for each column, joined by the separator. For example, [k1, k2] with "
     * and " gives "k1 = ? and k2 = ?". An empty list appends nothing.
     */
    private static void appendColumnMarks(StringBuilder sqlBuffer, List<String> columns, String separator) {
        boolean first = true;
        for (String column : columns) {
            if (!first) {
                sqlBuffer.append(separator);
            }
            sqlBuffer.append(column).append(" = ?");
            first = false;
        }
    }
}
