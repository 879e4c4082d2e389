package kd.fi.v2.fah.models.mapping.impl;

import kd.fi.v2.fah.models.mapping.IMapInput;

/**
 * One input row of a value mapping; a column holds a single value or a collection of values.
 *
 * @param <V> column value type
 */
public class MapInput<V> extends ArrayDataValueSetImpl<V> implements IMapInput {

    /**
     * Null until setStatus is called; getStatus returns it unchanged.
     */
    protected String status;

    public MapInput() {
    }

    @Override
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
