package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The common assist values of one voucher entry, in the order of the account table's items.
 */
public class ComAssistResultDataCol implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list is returned live, and callers fill it in place. The capacity of 2 matches the two
     * common items of an account table.
     */
    private final List<ComAssistData> result = new ArrayList<>(2);

    public List<ComAssistData> getResult() {
        return result;
    }
}
