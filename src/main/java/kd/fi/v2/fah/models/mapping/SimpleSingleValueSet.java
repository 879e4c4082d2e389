package kd.fi.v2.fah.models.mapping;

import java.util.Arrays;

import kd.fi.v2.fah.models.valueset.IBaseValueSet;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * A plain value row: the values by column index and their meta data.
 */
public class SimpleSingleValueSet implements IBaseValueSet {

    protected IValueSetMeta meta;

    protected Object[] values;

    /**
     * values stay null until set. Until then get returns null for every column and getValues
     * returns null.
     */
    public SimpleSingleValueSet(IValueSetMeta meta) {
        this.meta = meta;
    }

    /**
     * A column outside the stored values reads as null.
     */
    @Override
    public Object get(int colIdx) {
        return values != null && colIdx >= 0 && colIdx < values.length ? values[colIdx] : null;
    }

    @Override
    public Object[] getValues() {
        // Returns the stored array itself, so writes into it change this row.
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    @Override
    public IValueSetMeta getMeta() {
        return meta;
    }

    public void setMeta(IValueSetMeta meta) {
        this.meta = meta;
    }

    @Override
    public String toString() {
        return "SimpleSingleValueSet{" +
                "values=" + Arrays.toString(values) +
                '}';
    }
}
