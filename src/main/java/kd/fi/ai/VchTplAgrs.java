package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One rule of a conditional dimension setting: when the filter holds, the dimension takes this
 * item.
 */
@DataEntityTypeAttribute(name = "VchTplAgrs")
public class VchTplAgrs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the item the dimension takes when this rule's filter holds.
     */
    private long asstid;

    /**
     * Name of the item given by asstid.
     */
    private String asstName;

    /**
     * Never null; an empty expression means the rule applies without condition.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    @SimplePropertyAttribute(name = "Asstid")
    public long getAsstid() {
        return asstid;
    }

    public void setAsstid(long asstid) {
        this.asstid = asstid;
    }

    @SimplePropertyAttribute(name = "AsstName")
    public String getAsstName() {
        return asstName;
    }

    public void setAsstName(String asstName) {
        this.asstName = asstName;
    }

    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        // Null becomes an empty expression, which makes the rule unconditional rather than failing
        // later.
        this.filterSet = filterSet == null ? new VchTplExpression() : filterSet;
    }
}
