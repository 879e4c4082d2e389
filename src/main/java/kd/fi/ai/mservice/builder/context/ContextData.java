package kd.fi.ai.mservice.builder.context;

import java.util.HashMap;
import java.util.Map;

import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;

/**
 * The accounts and cash-flow items a run has loaded, kept as JSON so that a later step (merging
 * the vouchers of several runs) can start from them instead of loading them again.
 */
public class ContextData {

    private Map<Long, AccountView> accounts = new HashMap<>();

    private Map<Long, CashFlowItem> cashflowItems = new HashMap<>();

    public Map<Long, AccountView> getAccounts() {
        return accounts;
    }

    public void setAccounts(Map<Long, AccountView> accounts) {
        // A null map becomes a new empty one, so getAccounts never returns null. A non-null map is
        // kept by reference.
        this.accounts = accounts == null ? new HashMap<>() : accounts;
    }

    public Map<Long, CashFlowItem> getCashflowItems() {
        return cashflowItems;
    }

    public void setCashflowItems(Map<Long, CashFlowItem> cashflowItems) {
        // Same rule as setAccounts: null becomes an empty map, so getCashflowItems never returns
        // null.
        this.cashflowItems = cashflowItems == null ? new HashMap<>() : cashflowItems;
    }
}
