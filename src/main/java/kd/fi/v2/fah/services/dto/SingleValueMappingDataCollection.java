/*
 * Wraps a SingleValueMappingDataIterator over a DataSet so its mapping inputs can be used in a
 * for-each loop. Each iterator call returns the same instance, so the data is read only once.
 */
package kd.fi.v2.fah.services.dto;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.fi.v2.fah.models.mapping.IMapInput;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * 单值类型的映射数据集
 */
public class SingleValueMappingDataCollection implements Iterable<IMapInput>
{
    private final Iterator<IMapInput> iterator;

    public SingleValueMappingDataCollection(IValueSetMeta inputMeta, DataSet dataSet)
    {
        this.iterator = new SingleValueMappingDataIterator(inputMeta, dataSet);
    }

    @Override
    public Iterator<IMapInput> iterator()
    {
        return iterator;
    }
}
