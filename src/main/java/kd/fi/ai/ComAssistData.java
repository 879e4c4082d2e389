package kd.fi.ai;

import java.io.Serializable;

/**
 * The value of one common assist item of a voucher entry: the item's position (1 or 2), the base
 * data entity its values come from, and the value (a base data id).
 */
public class ComAssistData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All three are fixed at construction. The value object is stored as given.
     */
    private final int seq;

    private final String valuesource;

    private final Object value;

    public ComAssistData(int seq, String valuesource, Object value) {
        this.seq = seq;
        this.valuesource = valuesource;
        this.value = value;
    }

    public int getSeq() {
        return seq;
    }

    public String getValuesource() {
        return valuesource;
    }

    public Object getValue() {
        return value;
    }
}
