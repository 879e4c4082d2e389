// Stand-in for another application's code: budget accounting, which adds budget entries to saved
// vouchers. The stand-in's books have no budget accounting, so there is nothing to add.
package kd.fi.bd.service.budgetaccounting;

public class BudgetAccountingService {
    private static final BudgetAccountingService INSTANCE = new BudgetAccountingService();

    public static BudgetAccountingService get() {
        return INSTANCE;
    }

    public void appendBudgetEntriesFromEntryIds(Object entryIds, Long bookId, Long periodId) {
    }
}
