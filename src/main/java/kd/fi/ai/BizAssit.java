package kd.fi.ai;

import java.io.Serializable;

/**
 * One business assist value of a voucher entry: the assist type (its flex field) and the value as
 * text.
 */
public class BizAssit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the flex field of the assist type, not its id.
     */
    private String asstype;

    private String assval;

    public String getAsstype() {
        return asstype;
    }

    public void setAsstype(String asstype) {
        this.asstype = asstype;
    }

    public String getAssval() {
        return assval;
    }

    public void setAssval(String assval) {
        this.assval = assval;
    }
}
