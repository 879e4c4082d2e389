package kd.fi.ai.builder;

import java.util.Map;

import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.mservice.builder.context.BuildVchLogger;
import kd.fi.ai.mservice.builder.context.BuildVchProgresser;

/**
 * Context of a whole voucher-generation run: its transaction id, the books with their source
 * bills and templates, the progress, the log, the report, and the base data loaded during the
 * run.
 */
public interface IBuildVchContext {

    String getTransId();

    /**
     * Prepares the progress, log and report of the run (or of a task's copy of it).
     */
    void Initialize();

    /**
     * Loads the books, source bills and templates of the run's scheme.
     */
    void ParseInputParameter();

    /**
     * The books of the run by book id.
     */
    Map<Long, AcctBookInfo> getBooks();

    /**
     * The progresser, logger and reporter are prepared by Initialize, so read them after it has
     * run.
     */
    BuildVchProgresser getProgresser();

    BuildVchLogger getLogger();

    IBuildVchReporter getReporter();

    /**
     * The reporter is replaceable, so callers should fetch it through getReporter rather than keep
     * their own reference.
     */
    void setReporter(IBuildVchReporter reporter);

    /**
     * GL accounts loaded during the run, by id.
     */
    Map<Long, AccountView> getAccounts();

    /**
     * Fills the run-wide account cache that getAccounts reads.
     */
    void setAccounts(Map<Long, AccountView> accounts);

    /**
     * Cash flow items loaded during the run, by id.
     */
    Map<Long, CashFlowItem> getCashflowItems();

    void setCashflowItems(Map<Long, CashFlowItem> cashflowItems);

    /**
     * Master ids of dimension values found during the run, by entity, org and value.
     */
    Map<String, Object> getAcctItemMasterIDCache();
}
