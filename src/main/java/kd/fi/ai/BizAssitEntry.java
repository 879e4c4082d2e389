package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The business assist values of one voucher entry.
 */
public class BizAssitEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final and returned as is, so values are added straight to this list.
     */
    private final List<BizAssit> bizAssits = new ArrayList<>();

    public List<BizAssit> getBizAssits() {
        return bizAssits;
    }
}
