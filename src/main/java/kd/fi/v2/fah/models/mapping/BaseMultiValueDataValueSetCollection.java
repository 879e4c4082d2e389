/*
 * Stores rows of writable value sets split into data groups, one array-indexed storage per group,
 * with an optional meta that supplies the column count. Values are written into a row of a chosen
 * group or of the current group. Rows can be walked with a callback, collected into a list,
 * counted across all groups, or iterated. The row walk hands out each row's combined values
 * instead of its plain values whenever the inherited reserve column buffer is non-empty.
 */
package kd.fi.v2.fah.models.mapping;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;

import kd.fi.v2.fah.models.valueset.IBaseBatchValueSet;
import kd.fi.v2.fah.models.valueset.IBaseSimpleWritableValueSet;
import kd.fi.v2.fah.models.valueset.IBaseValueSetCollection;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;
import kd.fi.v2.fah.models.valueset.base.SimpleBaseValueSetCollection;
import kd.fi.v2.fah.storage.impl.CacheableMutableArrayStorage;

/**
 * 支持多个值的值集数据集合
 *
 * @param <T>
 * @param <META>
 */
public class BaseMultiValueDataValueSetCollection<T extends IBaseSimpleWritableValueSet, META extends IValueSetMeta> extends SimpleBaseValueSetCollection<T> implements IBaseValueSetCollection<T>, IBaseBatchValueSet<T>
{
    /**
     * Set only by the meta constructor; the other constructors leave it null, so getMeta then
     * returns null.
     */
    protected META meta;

    public BaseMultiValueDataValueSetCollection()
    {

    }

    public BaseMultiValueDataValueSetCollection(int columnCnt)
    {
        super(columnCnt);
    }

    public BaseMultiValueDataValueSetCollection(META meta)
    {
        // The column count is read from meta before the field is set, so a null meta fails here
        // with a NullPointerException.
        this(meta.columnCnt());
        this.meta = meta;
    }

    public IValueSetMeta getMeta()
    {
        return this.meta;
    }

    /**
     * 添加分组列数据
     *
     * @param rowDataGroupIndex 行粢组数据下标
     * @param rowIdx
     * @param colIdx
     * @param value
     */
    protected void addRowColumnData(int rowDataGroupIndex, int rowIdx, int colIdx, Object value)
    {
        // The group index and row index must both be in range; the row must already exist in that
        // group's storage.
        _storageDatas[rowDataGroupIndex].get(rowIdx).addColumnValue(colIdx, value);
    }

    public void addRowColumnData(int rowIdx, int colIdx, Object value)
    {
        _storageDatas[currentUsedDataGroupIndex].get(rowIdx).addColumnValue(colIdx, value);
    }

    /**
     * 逐行处理指定行组的数据
     *
     * @param rowDataGrpIdx 行粢组数据下标
     * @param processFunc   返回true表示继续处理,false 表示停止处理数据<br>
     *                      处理函数输入:行号,Object[]数据<br>
     * @return
     */
    protected int processRowDatas(int rowDataGrpIdx, BiFunction<Integer, Object[], Boolean> processFunc)
    {
        CacheableMutableArrayStorage<T> datas = _storageDatas[rowDataGrpIdx];
        // Decided once per call, so every row in the walk uses the same kind of values.
        boolean needGetComboValue = reserveColumnDataBuffer != null && reserveColumnDataBuffer.length > 0;
        int i = 0;
        for (T data : datas)
        {
            // The index is advanced before the callback's answer is checked, so the return value
            // counts the row that stopped the walk; stopping on the third row returns 3.
            if (!processFunc.apply(i++, needGetComboValue ? data.getCombineValues() : data.getValues()))
            {
                break;
            }
        }
        return i;
    }

    protected List<Object[]> getRowDatas(int rowDataGroupIndex)
    {
        final List<Object[]> result = new LinkedList<>();
        // LinkedList.add always returns true, so the walk never stops early and every row of the
        // group is collected.
        this.processRowDatas(rowDataGroupIndex, (idx, row) -> result.add(row));
        return result;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public long getTotalRowCnt()
    {
        long recCnt = 0;
        // The loop bound comes from getTotalDataGroupCnt, so a subclass that overrides it changes
        // which groups are summed.
        for (int i = 0; i < getTotalDataGroupCnt(); i++)
        {
            recCnt += _storageDatas[i].getTotalRowCnt();
        }
        return recCnt;
    }

    protected Iterator<T> getBatchIterator(int rowDataGroupIndex, int batchSize)
    {
        // Returns the whole group's storage iterator.
        return _storageDatas[rowDataGroupIndex].iterator();
    }

    public Iterator<T> getBatchIterator(int batchSize)
    {
        return getBatchIterator(currentUsedDataGroupIndex, batchSize);
    }
}
