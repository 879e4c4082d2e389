/*
 * Declares a row-oriented buffer for SQL parameters. Values are set per column, change flags
 * record which columns hold data, and moveToNextParamRow advances to the next row to be written.
 */
package kd.fi.v2.fah.sqlbuilder;

import kd.fi.v2.fah.models.valueset.IBaseSimpleValueSet;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * SQL参数buffer缓存。针对一批(valuesSet || set)的列，提供列所在行的移动等。
 **/
public interface ISqlParamBuffer extends IBaseSimpleValueSet {
    /**
     * 将指定值设置到参数buffer中
     */
    void set(int columnIndex, Object value);

    /**
     * 更新整行数据
     */
    void updateParamBuffer(int writeNum,Object[] values);

    /**
     * 设置下一行数据更新使用buffer
     */
    int moveToNextParamRow();

    /**
     * 获取当前更新行标志，针对批量使用
     */
    int getCurrentRowIndex();

    /**
     * 是否有字段缓存了数据
     */
    boolean isBufferHasData();

    /**
     * 清除所有的字段的数据变更标志
     */
    void clearDataChangeFlag();

    /**
     * 当前字段是否有数据需要更新
     */
    boolean isColumnBufferHashData(int columnIndex);

    /**
     * 返回当前写入位置
     */
    int getParamWritePos();

    /**
     * Throws by default, so a caller treating this buffer as an IBaseSimpleValueSet must not ask
     * for metadata unless the implementation overrides it.
     */
    default IValueSetMeta getMeta() {
        throw new RuntimeException("Not Support on ISqlParamBuffer!");
    }
}
