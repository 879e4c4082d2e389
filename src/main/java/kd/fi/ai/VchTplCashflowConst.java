package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One rule of a fixed main cash-flow item setting: when the filter holds, the entry takes this
 * cash-flow item.
 */
@DataEntityTypeAttribute(name = "VchTplCashflowConst")
public class VchTplCashflowConst implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the main cash-flow item the entry takes when this rule's filter holds.
     */
    private long cashflowConstId;

    /**
     * Name of the item given by cashflowConstId.
     */
    private String cashflowConstName;

    /**
     * Never null; an empty expression means the rule applies without condition.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    @SimplePropertyAttribute(name = "CashflowConstId")
    public long getCashflowConstId() {
        return cashflowConstId;
    }

    public void setCashflowConstId(long cashflowConstId) {
        this.cashflowConstId = cashflowConstId;
    }

    @SimplePropertyAttribute(name = "CashflowConstName")
    public String getCashflowConstName() {
        return cashflowConstName;
    }

    public void setCashflowConstName(String cashflowConstName) {
        this.cashflowConstName = cashflowConstName;
    }

    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        // Null becomes an empty expression, so a rule read without a filter applies to every row.
        this.filterSet = filterSet == null ? new VchTplExpression() : filterSet;
    }
}
