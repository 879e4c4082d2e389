package kd.fi.v2.fah.sqlbuilder;

import java.util.Collection;

import kd.fi.v2.fah.constant.enums.SqlStatementType;

/**
 * <b> SQL语句构建器基础接口 </b>
 * <p>
 * A builder collects the columns of one statement on one table and writes the statement text with
 * "?" parameter marks; the parameter values are kept apart from the text.
 * </p>
 */
public interface IBaseSqlBuilder<BATCH_ID> {

    /**
     * 语句操作的表名
     */
    String getSqlTableName();

    /**
     * Column names as written into the statement, in parameter order.
     */
    Collection<String> getSqlColumnNames();

    /**
     * 语句类型
     */
    SqlStatementType getSqlStatementType();

    /**
     * 批次号
     */
    BATCH_ID getBatchId();

    /**
     * 构建SQL语句
     *
     * @param params extra values an implementation may use while writing the statement
     * @return the statement text with "?" marks for the parameter values
     */
    StringBuilder buildSqlStatement(Object... params);
}
