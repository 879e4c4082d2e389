/*
 * Gives column-indexed access to one row array owned by a parent insert builder. It maps each
 * writable column index to array position paramWritePos + bufRealAddress[column]. The builder
 * installs a fresh row through updateParamBuffer from its own moveToNextParamRow, which also
 * resets the per-column flags. set() records which columns received data, so the builder can tell
 * whether the current row is still empty.
 */
package kd.fi.v2.fah.sqlbuilder.impl;

import java.util.BitSet;

import kd.fi.v2.fah.sqlbuilder.IInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.utils.FastHashHelper;

/**
 * 基于数组的参数缓冲区
 */
public class ArrayBaseSqlParamBuffer implements ISqlParamBuffer {

    /**
     * 缓冲区真实地址索引
     */
    protected final int[] bufRealAddress;
    /**
     * 当前行的参数数组
     */
    private Object[] values;
    /**
     * 父SQL语句生成器
     */
    private IInsertSqlBuilder parentBuilder;
    /**
     * Index of the current row in the parent builder's row list, as returned by
     * moveToNextParamRow.
     */
    protected int currentRowIndex;
    /**
     * Offset where writable columns begin in the row, i.e. past the leading constant-value slots.
     */
    protected int paramWritePos;
    /**
     * One bit per writable column index, set once that column is written in the current row.
     */
    protected transient BitSet dataIsDirtyFlag;

    /**
     * @param parentBuilder   父SQL语句生成器
     * @param paramWritePos   写入值的位置
     * @param bufRealAddress  缓冲区真实地址索引
     */
    public ArrayBaseSqlParamBuffer(IInsertSqlBuilder parentBuilder,
                                   int paramWritePos, int[] bufRealAddress) {
        this.parentBuilder = parentBuilder;
        this.bufRealAddress = bufRealAddress;
        currentRowIndex = 0;
        this.paramWritePos = paramWritePos;
        this.dataIsDirtyFlag = new BitSet();
    }

    @Override
    public void updateParamBuffer(int currentRowIndex, Object[] values) {
        this.currentRowIndex = currentRowIndex;
        // Flags describe only the current row, so a new row starts with none set.
        this.dataIsDirtyFlag.clear();
        this.values = values;
    }

    @Override
    public int moveToNextParamRow() {
        if (parentBuilder == null) {
            throw new IllegalArgumentException("Parent Sql Builder is null!");
        }
        // The builder appends a row and calls back updateParamBuffer on this buffer before
        // returning its index.
        return this.currentRowIndex = this.parentBuilder.moveToNextParamRow(this);
    }

    @Override
    public boolean isBufferHasData() {
        return !this.dataIsDirtyFlag.isEmpty();
    }

    @Override
    public void clearDataChangeFlag() {
        this.dataIsDirtyFlag.clear();
    }

    @Override
    public boolean isColumnBufferHashData(int columnIndex) {
        return this.dataIsDirtyFlag.get(columnIndex);
    }

    @Override
    public int getParamWritePos() {
        return this.paramWritePos;
    }

    @Override
    public Object get(int columnIndex) {
        // Example: with paramWritePos 2 and bufRealAddress[1] = 3, column 1 reads values[5].
        // Unlike set, this does not fetch a row first.
        return values[this.paramWritePos + this.bufRealAddress[columnIndex]];
    }

    @Override
    public long getHashCode() {
        // Hashes the whole row, constant slots included.
        return FastHashHelper.getHashCode(values);
    }

    @Override
    public Object[] getValues() {
        return values;
    }

    @Override
    public void set(int columnIndex, Object newValue) {
        if (values == null) {
            // The first write with no row loaded asks the builder for one.
            moveToNextParamRow();
        }
        values[this.paramWritePos + this.bufRealAddress[columnIndex]] = newValue;
        // A null write over a marked column clears its flag; other writes mark the column.
        if (newValue == null && this.dataIsDirtyFlag.get(columnIndex)) {
            this.dataIsDirtyFlag.clear(columnIndex);
        } else {
            this.dataIsDirtyFlag.set(columnIndex);
        }
    }

    @Override
    public int getCurrentRowIndex() {
        return currentRowIndex;
    }
}
