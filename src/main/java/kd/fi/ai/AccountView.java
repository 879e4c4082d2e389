package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What voucher generation needs to know of a GL account (bd_accountview): its number, whether it
 * is a leaf, a cash, bank or cash equivalent account, a quantity account, a current account
 * (checked for an expiry date), a profit and loss account or a budget account, its currency
 * setting with the allowed currencies, and the flex fields of its accounting dimensions.
 */
public class AccountView implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String number;

    private String longNumber;

    private boolean isleft;

    private boolean iscash;

    private boolean isbank;

    private boolean iscashequivalent;

    private boolean isqty;

    /**
     * True for a current account, whose entries are checked for an expiry date.
     */
    private boolean accheck;

    private boolean issunyi;

    private boolean budgetType;

    private boolean enable;

    /**
     * "nocurrency", "descurrency" (only the listed currencies) or "allcurrency".
     */
    private String acctCurrency;

    /**
     * Only meaningful with "descurrency". It starts empty rather than null.
     */
    private Set<Long> acctCurrencySet = new HashSet<>();

    /**
     * Starts empty and holds the flex field names of the account's accounting dimensions.
     */
    private List<String> asstactitemFlexFields = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /**
     * Whether the account is a leaf (detail) account.
     */
    public boolean isIsleft() {
        return isleft;
    }

    public void setIsleft(boolean isleft) {
        this.isleft = isleft;
    }

    public boolean isIscash() {
        return iscash;
    }

    public void setIscash(boolean iscash) {
        this.iscash = iscash;
    }

    public boolean isIsbank() {
        return isbank;
    }

    public void setIsbank(boolean isbank) {
        this.isbank = isbank;
    }

    public boolean isIscashequivalent() {
        return iscashequivalent;
    }

    public void setIscashequivalent(boolean iscashequivalent) {
        this.iscashequivalent = iscashequivalent;
    }

    public boolean isIsqty() {
        return isqty;
    }

    public void setIsqty(boolean isqty) {
        this.isqty = isqty;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public void setAccheck(boolean accheck) {
        this.accheck = accheck;
    }

    /**
     * Whether the account is a profit and loss account.
     */
    public boolean isIssunyi() {
        return issunyi;
    }

    public void setIssunyi(boolean issunyi) {
        this.issunyi = issunyi;
    }

    /**
     * Whether the account belongs to budget accounting.
     */
    public boolean isBudgetType() {
        return budgetType;
    }

    public void setBudgetType(boolean budgetType) {
        this.budgetType = budgetType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getAcctCurrency() {
        return acctCurrency;
    }

    public void setAcctCurrency(String acctCurrency) {
        this.acctCurrency = acctCurrency;
    }

    public Set<Long> getAcctCurrencySet() {
        return acctCurrencySet;
    }

    public void setAcctCurrencySet(Set<Long> acctCurrencySet) {
        // Keeps the given set itself, not a copy, so later changes by the caller show here. A null
        // argument makes the getter return null.
        this.acctCurrencySet = acctCurrencySet;
    }

    public List<String> getAsstactitemFlexFields() {
        return asstactitemFlexFields;
    }

    public void setAsstactitemFlexFields(List<String> asstactitemFlexFields) {
        // Keeps the given list itself, not a copy, so later changes by the caller show here.
        this.asstactitemFlexFields = asstactitemFlexFields;
    }
}
