package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension mapping type (ai_asstdimmaptype): the dimension it gives values of, the factors its
 * rows are keyed by, and the rows.
 */
public class AsstDimMapType implements Serializable {

    /**
     * The two lists are public fields filled in place. They start empty and are only null if
     * reassigned.
     */
    private static final long serialVersionUID = 1L;

    private long id;

    /**
     * The dimension the mapping gives values for; null until set.
     */
    private AsstactType asstactType;

    /**
     * The factors of the mapping.
     */
    public List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();

    /**
     * The mapping rows.
     */
    public List<AsstDimMapTypeEntry> entrys = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public AsstactType getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(AsstactType asstactType) {
        this.asstactType = asstactType;
    }
}
