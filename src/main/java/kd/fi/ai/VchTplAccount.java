/*
 * Holds one rule of a conditional account setting, kept among the items of VchTplAcccounts: the
 * account as id, number and name, plus the filter that decides whether the rule applies. The
 * attribute on each getter names the property under which the template's JSON text stores it.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One rule of a conditional account setting: when the filter holds, the entry takes this account.
 */
@DataEntityTypeAttribute(name = "VchTplAccount")
public class VchTplAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an account that was never set reads as 0 rather than null.
     */
    private long accountid;

    private String accountNumber;

    private String acctName;

    /**
     * Never null; an empty expression means the rule applies without condition.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    @SimplePropertyAttribute(name = "Accountid")
    public long getAccountid() {
        return accountid;
    }

    public void setAccountid(long accountid) {
        this.accountid = accountid;
    }

    @SimplePropertyAttribute(name = "AccountNumber")
    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    @SimplePropertyAttribute(name = "AcctName")
    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    /**
     * A null argument is stored as a new empty expression, so getFilterSet never returns null and
     * passing null makes this an unconditional rule.
     */
    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet == null ? new VchTplExpression() : filterSet;
    }
}
