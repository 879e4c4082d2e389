/*
 * Turns each row of a DataSet into a single-valued MapInput, copying the fixed id, serial number,
 * date and status columns and reading the value columns in the order the value-set metadata gives.
 * Callers alternate hasNext and next, and each next call advances the shared DataSet by exactly
 * one row.
 */
package kd.fi.v2.fah.services.dto;

import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.v2.fah.models.mapping.IMapInput;
import kd.fi.v2.fah.models.mapping.impl.MapInput;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * 单值集映射数据遍历器
 */
public class SingleValueMappingDataIterator extends AbstractMappingDataIterator<IMapInput> {

    public SingleValueMappingDataIterator(IValueSetMeta inputMeta, DataSet dataSet) {
        super(inputMeta, dataSet);
    }

    @Override
    public boolean hasNext() {
        // A null DataSet is treated as an empty iterator rather than failing.
        return null != dataSet && dataSet.hasNext();
    }

    @Override
    public IMapInput next() {
        // The guard makes an exhausted iterator throw NoSuchElementException, as the Iterator
        // contract requires.
        if (!hasNext()) {
            throw new NoSuchElementException("Iterator contains no elements");
        }
        Row row = dataSet.next();

        MapInput<Object> dataValueSet = new MapInput<>();
        dataValueSet.setId(row.getLong("fid"));
        dataValueSet.setSerialNumber(row.getInteger("fserialnumber"));
        dataValueSet.setEffectDate(row.getDate("feffectdate"));
        dataValueSet.setExpireDate(row.getDate("fexpiredate"));
        dataValueSet.setMeta(inputMeta);
        dataValueSet.setHasMulValue(false);
        dataValueSet.setStatus(row.getString("fstatus"));
        dataValueSet.setValues(getValuesFromRow(inputMeta, row));

        return dataValueSet;
    }

    private Object[] getValuesFromRow(IValueSetMeta inputMeta, Row row) {
        // Slot i holds the value of the column with sequence i, fetched by that column's database
        // field number; for example, columnCnt 3 reads sequences 0, 1 and 2, and columnCnt 0 gives
        // an empty array.
        Object[] objects = new Object[inputMeta.columnCnt()];
        for (int columnIndex = 0; columnIndex < inputMeta.columnCnt(); columnIndex++) {
            objects[columnIndex] = row.get(inputMeta.getColumnBySeq(columnIndex).getDbFieldNum());
        }
        return objects;
    }

}
