/*
 * Base for iterators that turn a DataSet of mapping rows into grouped records, holding the input
 * column meta and the row source that subclasses read from.
 */
package kd.fi.v2.fah.services.dto;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * 映射数据迭代器
 */
public abstract class AbstractMappingDataIterator<T> implements Iterator<T>
{
    protected final IValueSetMeta inputMeta;
    protected final DataSet dataSet;

    public AbstractMappingDataIterator(IValueSetMeta inputMeta, DataSet dataSet)
    {
        this.inputMeta = inputMeta;
        this.dataSet = dataSet;
    }
}
