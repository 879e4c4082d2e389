// Stand-in for the host platform: a data set row held as an array of values.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.ObjectConverter;

public class PersistedArrayRow implements Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        this.rowMeta = rowMeta;
        this.values = copy ? values.clone() : values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String name) {
        int i = rowMeta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field " + name + " not found in the data set");
        }
        return values[i];
    }

    @Override
    public String getString(String name) {
        return (String) ObjectConverter.convert(get(name), String.class, null);
    }

    @Override
    public Long getLong(String name) {
        return (Long) ObjectConverter.convert(get(name), Long.class, null);
    }

    @Override
    public Integer getInteger(String name) {
        return (Integer) ObjectConverter.convert(get(name), Integer.class, null);
    }

    @Override
    public Boolean getBoolean(String name) {
        return (Boolean) ObjectConverter.convert(get(name), Boolean.class, Boolean.FALSE);
    }

    @Override
    public Date getDate(String name) {
        return (Date) ObjectConverter.convert(get(name), Date.class, null);
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) ObjectConverter.convert(get(name), BigDecimal.class, null);
    }
}
