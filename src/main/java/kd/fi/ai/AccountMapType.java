package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An account mapping type (ai_accountmaptype): the factors its mapping rows are keyed by.
 */
public class AccountMapType implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    /**
     * Final with no setter; factors are added through the returned list.
     */
    private final List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<AccountMapTypeFieldMapEntry> getFieldMapEntrys() {
        return fieldMapEntrys;
    }
}
