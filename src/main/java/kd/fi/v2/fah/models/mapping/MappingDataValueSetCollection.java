/*
 * Specializes the collection for date-range mapping rows, with one data group per MappingValueType
 * constant, indexed by that constant's code. Rows are cached into a group and then flushed.
 * repairingInOutParamRowCnt then rebuilds the OUTPUT group so that each multi-valued INPUT row,
 * which expands into several combination rows, has one output row per combination. The meta
 * constructor turns on reserved column position and uses a one-element buffer holding the value
 * type id, which makes the base row walk return combined values.
 */
package kd.fi.v2.fah.models.mapping;

import java.util.Iterator;
import java.util.List;

import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.models.valueset.base.DateRangeDataValueSet;
import kd.fi.v2.fah.storage.impl.CacheableMutableArrayStorage;

public class MappingDataValueSetCollection extends BaseMultiValueDataValueSetCollection<DateRangeDataValueSet, MappingStructureMeta>
{
    /**
     * The no-arg constructor leaves this at 0.
     */
    protected long valueTypeId;

    public MappingDataValueSetCollection()
    {

    }

    public MappingDataValueSetCollection(int columnCnt, long valueTypeId)
    {
        super(columnCnt);
        this.valueTypeId = valueTypeId;
    }

    public MappingDataValueSetCollection(MappingStructureMeta meta, long valueTypeId)
    {
        super(meta);
        this.reserveColumnPosition = true;
        // The assignment inside the array initializer sets the field and the buffer's single
        // element to the same id.
        this.reserveColumnDataBuffer = new Object[]{this.valueTypeId = valueTypeId};
    }

    @Override
    public int getTotalDataGroupCnt()
    {
        // One group per enum constant, so getTotalRowCnt sums over all of them.
        return MappingValueType.values().length;
    }

    public int repairingInOutParamRowCnt()
    {
        // Output rows are snapshotted before the storage is cleared; the k-th output row belongs
        // to the k-th input row, so output must hold at least as many rows as input, or the lookup
        // below overruns the array.
        DateRangeDataValueSet[] outputParamBackup = this.getValues(MappingValueType.OUTPUT.getCode());
        if (outputParamBackup.length == 0)
        {
            return 0;
        }
        CacheableMutableArrayStorage<DateRangeDataValueSet> outputStorage = _storageDatas[MappingValueType.OUTPUT.getCode()];
        // The storage is emptied and then refilled through cache; flush at the end writes the
        // rebuilt rows.
        outputStorage.clear();
        int rowIndex = 0, newAddRowCnt = 0;
        for (DateRangeDataValueSet inputParams : this.getValues(MappingValueType.INPUT.getCode()))
        {
            DateRangeDataValueSet _curOutputValueSetBuf = outputParamBackup[rowIndex++];
            if (!inputParams.isHasMulValue())
            {
                // A single-valued input keeps its one output row unchanged.
                outputStorage.cache(_curOutputValueSetBuf);
            } else
            {
                int combValueCnt;
                // A multi-valued input expands into one output row per value combination, for
                // example 3 combinations give 3 copies of the same output row and add 2 to the
                // count. With 0 or 1 combinations the single output row is kept for that input.
                if ((combValueCnt = inputParams.getMultiValueComboRowCnt()) > 1)
                {
                    for (int i = 0; i < combValueCnt; i++)
                    {
                        outputStorage.cache(_curOutputValueSetBuf);
                    }
                    newAddRowCnt += combValueCnt - 1;
                } else
                {
                    outputStorage.cache(_curOutputValueSetBuf);
                }
            }
        }
        outputStorage.flush();
        // Only the extra rows are reported, not the new total row count.
        return newAddRowCnt;
    }

    /**
     * 添加分组行列数据
     *
     * @param mappingValueType
     * @param rowIdx
     * @param colIdx
     * @param value
     */
    public void addRowColumnData(MappingValueType mappingValueType, int rowIdx, int colIdx, Object value)
    {
        // The enum is turned into a group index through its code.
        this.addRowColumnData(mappingValueType.getCode(), rowIdx, colIdx, value);
    }

    @Override
    protected List<Object[]> getRowDatas(int rowDataGroupIndex)
    {
        return super.getRowDatas(rowDataGroupIndex);
    }

    @Override
    public Iterator<DateRangeDataValueSet> iterator(int rowDataGrpIdx)
    {
        return super.iterator(rowDataGrpIdx);
    }

    @Override
    public int cache(int rowDataGrpIdx, DateRangeDataValueSet value)
    {
        return super.cache(rowDataGrpIdx, value);
    }

    @Override
    public boolean flush(int rowDataGrpIdx)
    {
        return super.flush(rowDataGrpIdx);
    }
}
