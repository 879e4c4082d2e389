/*
 * Wraps a MultiValueMappingDataIterator over a DataSet so the grouped MappingData records can be
 * used in a for-each loop. The same iterator is returned each time, so only one pass is possible.
 */
package kd.fi.v2.fah.services.dto;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * 多值类型的映射数据集
 */
public class MultiValueMappingDataCollection implements Iterable<MappingData>
{
    private final Iterator<MappingData> iterator;

    public MultiValueMappingDataCollection(IValueSetMeta inputMeta, DataSet dataSet)
    {
        this.iterator = new MultiValueMappingDataIterator(inputMeta, dataSet);
    }

    @Override
    public Iterator<MappingData> iterator()
    {
        return iterator;
    }
}
