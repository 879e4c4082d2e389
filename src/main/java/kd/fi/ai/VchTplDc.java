package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One rule of a conditional debit/credit setting: when the filter holds, the entry takes this
 * direction ("1" debit, "-1" credit).
 */
@DataEntityTypeAttribute(name = "VchTplDc")
public class VchTplDc implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a string, not a number: "1" for debit, "-1" for credit.
     */
    private String dc;

    /**
     * Never null; an empty expression means the rule applies without condition.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    @SimplePropertyAttribute(name = "Dc")
    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        // Null becomes an empty expression, making the rule unconditional.
        this.filterSet = filterSet == null ? new VchTplExpression() : filterSet;
    }
}
