package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One rule of a fixed supplementary cash-flow item setting: when the filter holds, the entry takes
 * this supplementary item.
 */
@DataEntityTypeAttribute(name = "VchTplSuppcfitem")
public class VchTplSuppcfitem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until set. The id and the name are set separately, and nothing here ties one to the
     * other.
     */
    private long suppcfitemId;

    private String suppcfitemName;

    /**
     * Never null; an empty expression means the rule applies without condition.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    @SimplePropertyAttribute(name = "SuppcfitemId")
    public long getSuppcfitemId() {
        return suppcfitemId;
    }

    public void setSuppcfitemId(long suppcfitemId) {
        this.suppcfitemId = suppcfitemId;
    }

    @SimplePropertyAttribute(name = "SuppcfitemName")
    public String getSuppcfitemName() {
        return suppcfitemName;
    }

    public void setSuppcfitemName(String suppcfitemName) {
        this.suppcfitemName = suppcfitemName;
    }

    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        // Null is replaced with an empty expression. This keeps the field non-null as stated
        // above, so getFilterSet can be used without a check.
        this.filterSet = filterSet == null ? new VchTplExpression() : filterSet;
    }
}
