package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One rule of a conditional voucher type setting: when the filter holds, the voucher takes this
 * voucher type (group).
 */
@DataEntityTypeAttribute(name = "VchTplVoucherType")
public class VchTplVoucherType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until set, since the field is a primitive long.
     */
    private long vchGrpId;

    /**
     * Never null; an empty expression means the rule applies without condition.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    @SimplePropertyAttribute(name = "VchGrpId")
    public long getVchGrpId() {
        return vchGrpId;
    }

    public void setVchGrpId(long vchGrpId) {
        this.vchGrpId = vchGrpId;
    }

    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        // Null becomes an empty expression, so getFilterSet is non-null for every rule.
        this.filterSet = filterSet == null ? new VchTplExpression() : filterSet;
    }
}
