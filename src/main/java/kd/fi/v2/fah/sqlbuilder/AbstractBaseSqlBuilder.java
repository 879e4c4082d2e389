/*
 * Records the columns of one SQL statement in the order they are added and sorts them into
 * constant-value, fix-pos and flex groups, then derives the column-name list and parameter
 * positions from them. Every add method goes through addSingleColumn. That method hands each
 * column its overall sequence number from _totalColumnCnt and its sequence within its group from
 * columnTypeCnt, so the columns list and both counters always change together. getSqlColumnNames,
 * getColumnGrpAccessOffset and getFlexFieldAccessPos all lay out parameters group by group:
 * constants first, then fix-pos, then flex. cleanColumns removes groups by clearing everything and
 * re-adding the columns it keeps, which renumbers them.
 */
package kd.fi.v2.fah.sqlbuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.fi.v2.fah.constant.enums.SqlStatementType;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.utils.StringUtils;

public abstract class AbstractBaseSqlBuilder<BATCH_ID> implements IBaseSqlBuilder<BATCH_ID>, IAddSqlColumn {
    protected SqlStatementType sqlStatementType;
    protected BATCH_ID batchId;

    protected String tableName;
    /**
     * A column's position in this list equals its addSeq, because both start at zero, grow
     * together, and are reset together by cleanColumns; setColumnUsageType relies on this.
     */
    protected List<SQLColumnInfo> columns;
    /**
     * 各种类型字段的累计数量
     */
    protected int[] columnTypeCnt;
    /**
     * 字段累计总数量
     */
    protected int _totalColumnCnt;
    /**
     * 主键字段的字段序号
     */
    protected int PK_Column_Index = -1;
    /**
     * 排序字段的字段序号
     */
    protected int Seq_Column_Index = -1;

    public AbstractBaseSqlBuilder(BATCH_ID batchId, SqlStatementType sqlStatementType, String tableName) {
        this.batchId = batchId;
        this.sqlStatementType = sqlStatementType;
        this.tableName = tableName;
        columns = new LinkedList<>();
        // There is one counter slot per ColumnGrpType, addressed by getIndex(), so the enum
        // indexes must run 0..n-1.
        columnTypeCnt = new int[ColumnGrpType.values().length];
        Arrays.fill(columnTypeCnt, 0);
        _totalColumnCnt = 0;
    }

    @Override
    public String toString() {
        return "AbstractBaseSqlBuilder{" +
                "sqlStatementType=" + sqlStatementType +
                ", batchId=" + batchId +
                ", tableName='" + tableName + '\'' +
                ", columnTypeCnt=" + Arrays.toString(columnTypeCnt) +
                ", _totalColumnCnt=" + _totalColumnCnt +
                ", columns=" + columns +
                '}';
    }

    @Override
    public String getSqlTableName() {
        return tableName;
    }

    @Override
    public Collection<String> getSqlColumnNames() {
        // Names are bucketed by group index and the buckets are joined in index order, so names
        // stay in add order within a group. Example: adding flex a, then constant b, then fix-pos
        // c yields [b, c, a]. Every name passes through getConvertedColumnName, and with no
        // columns the shared immutable empty list is returned.
        if (null != columns && !columns.isEmpty()) {
            List<String>[] colGrpBufs = new List[ColumnGrpType.values().length];
            List<String> colGrpNameBuf;
            for (SQLColumnInfo col : columns) {
                if ((colGrpNameBuf = colGrpBufs[col.getColumnGrpType().getIndex()]) == null) {
                    colGrpBufs[col.getColumnGrpType().getIndex()] = colGrpNameBuf = new LinkedList<>();
                }
                colGrpNameBuf.add(getConvertedColumnName(col.getColumnGrpType(), col.name));
            }

            List<String> result = new LinkedList<>();
            for (List<String> cols : colGrpBufs) {
                if (cols != null && !cols.isEmpty()) {
                    result.addAll(cols);
                }
            }

            return result;
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    public void cleanColumns(ColumnGrpType... columnGrpTypes) {
        // The copy is taken before clearing because the loop below re-adds into columns, and the
        // clear also resets both counters so the kept columns are renumbered from zero.
        List<SQLColumnInfo> backup = new ArrayList<>(columns);
        //清理
        columns.clear();
        Arrays.fill(columnTypeCnt, 0);
        _totalColumnCnt = 0;

        String columnName;
        // A null or empty argument removes every column. Otherwise the columns of the listed
        // groups are dropped and the rest are re-added in their old order.
        if (columnGrpTypes != null && columnGrpTypes.length > 0) {
            Set<ColumnGrpType> filter = new HashSet<>(columnGrpTypes.length);
            filter.addAll(Arrays.asList(columnGrpTypes));
            for (SQLColumnInfo sqlColumnInfo : backup) {
                if (sqlColumnInfo != null && !filter.contains(sqlColumnInfo.getColumnGrpType())) {
                    columnName = sqlColumnInfo.getName();
                    // Re-adding keeps only the name, so alias resets to the name. A value is kept
                    // only for plain constant columns, while PK and sequence columns lose theirs.
                    // Fix-pos and flex columns return to NormalData and FlexDataType, and PK and
                    // sequence indexes are recomputed from their new group positions.
                    switch (sqlColumnInfo.getColumnGrpType()) {
                        case ConstantValueColumn:
                            switch (sqlColumnInfo.getColumnUsageType()) {
                                case PK_Column:
                                    this.addPKColumn(columnName);
                                    break;
                                case Sequence:
                                    this.addSequenceColumn(columnName);
                                    break;
                                default:
                                    this.addConstantValueColumn(columnName, sqlColumnInfo.getColumnValue());
                            }
                            break;
                        case FixPosColumn:
                            this.addFixPosColumn(columnName);
                            break;
                        case FlexColumn:
                            this.addFlexColumn(columnName);
                            break;
                    }
                }
            }
        }
    }

    /**
     * 返回转换后的字段名称。需要在子类中实现转换代码
     */
    protected String getConvertedColumnName(ColumnGrpType columnGrpType, String columnInfo) {
        return columnInfo;
    }

    protected int addSingleColumn(ColumnGrpType columnGrpType, String columnNumber, ColumnUsageType columnUsageType,
                                  Object... columnParams) {
        // When StringUtils.isEmpty reports the name as empty, nothing is recorded and no counter
        // moves.
        if (StringUtils.isEmpty(columnNumber)) {
            return -1;
        }
        int seqNo = _totalColumnCnt++;
        SQLColumnInfo columnInfo;
        // The group counter is read before it is incremented, so the first column of a group gets
        // group sequence 0. Name and alias both start as columnNumber.
        columns.add(columnInfo = new SQLColumnInfo(columnGrpType, columnNumber, columnNumber,
                seqNo, columnTypeCnt[columnGrpType.getIndex()]++, columnUsageType));
        // Only a constant-value column stores its first extra parameter as its value; the
        // parameters of other groups are ignored.
        if (ColumnGrpType.ConstantValueColumn == columnGrpType && columnParams != null && columnParams.length > 0) {
            columnInfo.setColumnValue(columnParams[0]);
        }
        return seqNo;
    }

    protected boolean addColumns(ColumnGrpType columnGrpType, Collection<String> columnNumbers,
                                 ColumnUsageType columnUsageType, Object... columnParams) {
        // Returns false only for a null or empty collection. It returns true even if some names
        // were skipped as empty, and the same columnParams go to every column.
        if (null == columnNumbers || columnNumbers.size() == 0) {
            return false;
        }
        for (String columnNumber : columnNumbers) {
            addSingleColumn(columnGrpType, columnNumber, columnUsageType, columnParams);
        }
        return true;
    }

    public int addConstantValueColumn(String columnNumber, Object columnParam) {
        return addSingleColumn(ColumnGrpType.ConstantValueColumn, columnNumber, ColumnUsageType.NormalData, columnParam);
    }

    /**
     * 1.字段编号与字段序号（自然序号）保持一致就好了。
     * 2.这里的定长代表是批量参数值与字段编号的顺序是一样的，不需要去找对应的位置。但是值可能是变长的。例如：字符串
     */
    public int addFixPosColumn(String columnNumber, Object... columnParams) {
        return addSingleColumn(ColumnGrpType.FixPosColumn, columnNumber, ColumnUsageType.NormalData, columnParams);
    }

    public int addFlexColumn(String columnNumber, Object... columnParams) {
        return addSingleColumn(ColumnGrpType.FlexColumn, columnNumber, ColumnUsageType.FlexDataType, columnParams);
    }

    public int addPKColumn(String columnNumber, Object... columnParams) {
        // The returned index is the PK column's position within the constant group, captured
        // before adding, not its overall addSeq. Because the constant group starts at parameter
        // offset 0, it is also the parameter position. Example: with two constant columns already
        // added, it returns 2 even if fix-pos columns came earlier.
        PK_Column_Index = columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()];
        addSingleColumn(ColumnGrpType.ConstantValueColumn, columnNumber, ColumnUsageType.PK_Column, columnParams);
        return PK_Column_Index;
    }

    public int addSequenceColumn(String columnNumber, Object... columnParams) {
        // This works like addPKColumn: the sequence column's constant-group position doubles as
        // its parameter position.
        Seq_Column_Index = columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()];
        addSingleColumn(ColumnGrpType.ConstantValueColumn, columnNumber, ColumnUsageType.Sequence, columnParams);
        return Seq_Column_Index;
    }

    /**
     * 设定第columnIndex个字段的使用类型
     *
     * @param columnIndex     字段的序号
     * @param columnUsageType 用途
     * @return 操作结果
     */
    public boolean setColumnUsageType(int columnIndex, ColumnUsageType columnUsageType) {
        // columnIndex is the overall add order (list position), not the sequence within a group.
        // Each get walks the LinkedList.
        if (columnIndex >= 0 && columnIndex < columns.size()) {
            columns.get(columnIndex).setColumnUsageType(columnUsageType);
            return true;
        }
        return false;
    }

    @Override
    public void accessColumnInfos(Function<SQLColumnInfo, Boolean> consumerFunc) {
        // Columns are visited in add order and the loop stops at the first false. A null returned
        // by the callback fails on unboxing.
        if (null == consumerFunc) return;
        for (SQLColumnInfo columnInfo : columns) {
            if (!consumerFunc.apply(columnInfo)) return;
        }
    }

    public int getColumnTypeCnt(ColumnGrpType grpType) {
        return grpType != null ? columnTypeCnt[grpType.getIndex()] : 0;
    }

    /**
     * 获取不同字段使用类型到参数的索引值的移动阶梯
     */
    public int getColumnGrpAccessOffset(ColumnGrpType grpType) {
        // The offsets follow the group order used by getSqlColumnNames. Example: 2 constant and 3
        // fix-pos columns give offsets 0, 2 and 5.
        if (grpType == null) return -1;
        switch (grpType) {
            case ConstantValueColumn:
                return 0;
            case FixPosColumn:
                return columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()];
            case FlexColumn:
                return columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()]
                        + columnTypeCnt[ColumnGrpType.FixPosColumn.getIndex()];
            default:
                return -1;
        }
    }


    /**
     * @return {pos1, pos2, ...}, 其中，pos*为对应动态字段配置访问到的参数列的位置
     */
    public int[] getFlexFieldAccessPos(IFlexFieldLookup lookup, int paramType) {
        if (lookup == null) return new int[0];
        // Configs of the requested usage type are numbered 0.. in the lookup's sorted order, and
        // each one maps to the parameter column holding its value. Every flex column's name must
        // match the dbFieldNum of such a config, and that number must be below the flex column
        // count; positions that nothing matches stay 0.
        List<FlexFieldCfg> flexFieldCfgs = lookup.getAllSortedFlexFieldCfgs();
        Map<String, Integer> sortedFlexFieldCfg = new HashMap<>(flexFieldCfgs.size());
        int cfgSeq = 0;
        for (FlexFieldCfg fieldCfg : flexFieldCfgs) {
            if (paramType != fieldCfg.getFieldUsageType()) continue;
            // cfgSeq counts only configs whose usage type equals paramType.
            sortedFlexFieldCfg.put(fieldCfg.getDbFieldNum(), cfgSeq++);
        }

        List<SQLColumnInfo> bufferList = new LinkedList<>();
        for (SQLColumnInfo field : columns) {
            if (field.getColumnGrpType() == ColumnGrpType.FlexColumn) {
                bufferList.add(field);
            }
        }
        // 以 addSeq 逆排序，增序添加
        bufferList.sort((oldCfg, newCfg) -> {
            if (oldCfg == null && newCfg == null) return 0;
            if (oldCfg == null) return 1;
            if (newCfg == null) return -1;
            if (oldCfg.getAddSeq() == newCfg.getAddSeq()) return 0;
            return oldCfg.getAddSeq() >= newCfg.getAddSeq() ? -1 : 1;
        });
        // This starting position equals getColumnGrpAccessOffset(FlexColumn).
        int accessPos = columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()]
                + columnTypeCnt[ColumnGrpType.FixPosColumn.getIndex()];
        int flexFieldCnt = columnTypeCnt[ColumnGrpType.FlexColumn.getIndex()];
        int[] resultPos = new int[flexFieldCnt];
        // 按动态字段配置的顺序记录该字段所在的参数列位置
        for (SQLColumnInfo columnInfo : bufferList) {
            resultPos[sortedFlexFieldCfg.get(columnInfo.getName())] = accessPos++;
        }
        return resultPos;
    }

    @Override
    public SqlStatementType getSqlStatementType() {
        return sqlStatementType;
    }

    public void setSqlStatementType(SqlStatementType sqlStatementType) {
        this.sqlStatementType = sqlStatementType;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public BATCH_ID getBatchId() {
        return batchId;
    }

    public void setBatchId(BATCH_ID batchId) {
        this.batchId = batchId;
    }

    public int getTotalColumnCnt() {
        return _totalColumnCnt;
    }

    public int getPK_Column_Index() {
        return PK_Column_Index;
    }

    public int getSeq_Column_Index() {
        return Seq_Column_Index;
    }

    public void setPK_Column_Index(int PK_Column_Index) {
        this.PK_Column_Index = PK_Column_Index;
    }

    public void setSeq_Column_Index(int seq_Column_Index) {
        Seq_Column_Index = seq_Column_Index;
    }
}
