/*
 * Describes one column registered with a SQL builder: its group, database name, runtime alias,
 * overall and per-group sequence numbers, usage type and, for constant columns, a value.
 * AbstractBaseSqlBuilder creates these with alias equal to name. It orders names by group and
 * columnGrpSeq, and it sorts flex columns by addSeq to map them to parameter positions. After
 * construction, only the alias, usage type and value can change.
 */
package kd.fi.v2.fah.sqlbuilder;

import java.io.Serializable;

public class SQLColumnInfo implements Serializable {
    /**
     * 字段类型
     */
    protected IAddSqlColumn.ColumnGrpType columnGrpType;
    /**
     * 字段名称，SQL中写字段名称使用
     */
    protected String name;
    /**
     * 别名，主要用于缓存参数使用
     */
    protected String alias;
    /**
     * 添加到builder中的序号
     */
    protected int addSeq;
    /**
     * 在字段类型内的序号
     */
    protected int columnGrpSeq;
    /**
     * 字段用途类型
     */
    protected IAddSqlColumn.ColumnUsageType columnUsageType;

    /**
     * 字段的值
     */
    protected Object columnValue;

    /**
     * @param columnGrpType   字段类型
     * @param name            字段名（存于数据库的名称）
     * @param alias           字段运行时名称
     * @param addSeq          字段在构建器内添加顺序，包括 所有的字段类型
     * @param columnGrpSeq    字段在所属字段类型内的添加顺序
     * @param columnUsageType 字段使用类型
     * @param columnValue     字段的值
     */
    public SQLColumnInfo(IAddSqlColumn.ColumnGrpType columnGrpType, String name, String alias,
                         int addSeq, int columnGrpSeq, IAddSqlColumn.ColumnUsageType columnUsageType, Object columnValue) {
        this.columnGrpType = columnGrpType;
        this.name = name;
        this.alias = alias;
        this.addSeq = addSeq;
        this.columnGrpSeq = columnGrpSeq;
        this.columnUsageType = columnUsageType;
        this.columnValue = columnValue;
    }

    /**
     * @param columnGrpType   字段类型
     * @param name            字段名（存于数据库的名称）
     * @param alias           字段运行时名称
     * @param addSeq          字段在构建器内添加顺序，包括 所有的字段类型
     * @param columnGrpSeq    字段在所属字段类型内的添加顺序
     * @param columnUsageType 字段使用类型
     */
    public SQLColumnInfo(IAddSqlColumn.ColumnGrpType columnGrpType, String name, String alias,
                         int addSeq, int columnGrpSeq, IAddSqlColumn.ColumnUsageType columnUsageType) {
        // columnValue stays null; AbstractBaseSqlBuilder sets it later through setColumnValue, and
        // only for constant-value columns.
        this(columnGrpType, name, alias, addSeq, columnGrpSeq, columnUsageType, null);

    }

    /**
     * 不设别名，用途为普通字段
     */
    public SQLColumnInfo(IAddSqlColumn.ColumnGrpType columnGrpType, String name, int addSeq, int columnGrpSeq) {
        // alias stays null here, so getAlias returns null and getColumnNameByUsageType with
        // aliases yields null for this column.
        this(columnGrpType, name, null, addSeq, columnGrpSeq, IAddSqlColumn.ColumnUsageType.NormalData);
    }

    @Override
    public String toString() {
        // columnValue is left out of the text.
        return "SQLColumnInfo{" +
                "columnGrpType=" + columnGrpType +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", addSeq=" + addSeq +
                ", columnGrpSeq=" + columnGrpSeq +
                ", columnUsageType=" + columnUsageType +
                '}';
    }

    public IAddSqlColumn.ColumnGrpType getColumnGrpType() {
        return columnGrpType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getAddSeq() {
        return addSeq;
    }

    public int getColumnGrpSeq() {
        return columnGrpSeq;
    }

    public IAddSqlColumn.ColumnUsageType getColumnUsageType() {
        return columnUsageType;
    }

    /**
     * This changes only the tag read by getColumnByUsageType; the group, and so the parameter
     * position, stays fixed.
     */
    public void setColumnUsageType(IAddSqlColumn.ColumnUsageType columnUsageType) {
        this.columnUsageType = columnUsageType;
    }

    public Object getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(Object columnValue) {
        this.columnValue = columnValue;
    }
}
