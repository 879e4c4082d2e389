/*
 * Wraps a MixedValueMappingDataIterator over a DataSet so the grouped mapping inputs can be used
 * in a for-each loop, and exposes the input meta they were built with.
 */
package kd.fi.v2.fah.services.dto;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.fi.v2.fah.models.mapping.IMapInput;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * 混合值类型的映射数据集
 */
public class MixedValueMappingDataCollection implements Iterable<IMapInput>
{
    /**
     * Created once in the constructor and returned by every iterator call, so the data can be
     * walked only one time.
     */
    private final Iterator<IMapInput> iterator;
    private final IValueSetMeta inputMeta;

    public MixedValueMappingDataCollection(IValueSetMeta inputMeta, DataSet dataSet)
    {
        this.iterator = new MixedValueMappingDataIterator(inputMeta, dataSet);
        this.inputMeta = inputMeta;
    }

    @Override
    public Iterator<IMapInput> iterator()
    {
        return iterator;
    }

    public IValueSetMeta getInputMeta()
    {
        return inputMeta;
    }

    public boolean hasNext()
    {
        return iterator.hasNext();
    }
}
