package kd.fi.ai.mservice.builder.context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.helper.AcctBookHelper;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.helper.TplHelper;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;

/**
 * Context of one voucher-generation run: the scheme it was started with, the account books with
 * their source bills and templates, the progress, the log, the report, and the base-data caches
 * of the run.
 * <p>
 * The run's tasks each work on their own copy (see {@link #copyForTask()}): the copies share the
 * scheme, the books and the task list, and each has its own report, current task and caches.
 */
public class BuildVchContext implements IBuildVchContext {

    private BuildVchScheme scheme;

    private String transId = "";

    private Map<Long, AcctBookInfo> books = new LinkedHashMap<>();

    private BuildVchProgresser progresser;

    private BuildVchLogger logger;

    private IBuildVchReporter reporter;

    private Map<Long, AccountView> accounts = new HashMap<>();

    private Map<Long, CashFlowItem> cashflowItems = new HashMap<>();

    private Map<String, Object> acctItemMasterIDCache = new HashMap<>();

    public BuildVchScheme getScheme() {
        return scheme;
    }

    /**
     * Sets the scheme of the run; the run takes the scheme's transaction id.
     */
    public void setScheme(BuildVchScheme scheme) {
        this.scheme = scheme;
        // A null scheme leaves the run with an empty transaction id.
        this.transId = scheme == null ? "" : scheme.getTransId();
    }

    @Override
    public String getTransId() {
        return transId;
    }

    /**
     * Prepares the parts a run or a task works with: the progress (kept when it exists), the log
     * and a new, empty report.
     */
    @Override
    public void Initialize() {
        // The progresser is kept because copies share its task list through it. The log and report
        // are replaced on every call, so an earlier report is dropped.
        if (progresser == null) {
            progresser = new BuildVchProgresser(transId);
        }
        logger = new BuildVchLogger(transId);
        reporter = new BuildVchReporter();
    }

    /**
     * Reads the scheme: every selected book is loaded with its selected source bills, and every
     * source bill with its templates, in the order the scheme lists them.
     */
    @Override
    public void ParseInputParameter() {
        // Cleared so that parsing again rebuilds the books. With no scheme the run has no books.
        books.clear();
        if (scheme == null) {
            return;
        }
        AcctBookHelper bookHelper = new AcctBookHelper();
        SourceBillHelper sourceBillHelper = new SourceBillHelper();
        TplHelper tplHelper = new TplHelper();
        for (SelectedAcctBook selectedBook : scheme.getSelectedBooks()) {
            // A book listed more than once in the scheme is loaded once, and the source bills of
            // all its listings are added to it.
            AcctBookInfo book = books.get(selectedBook.getBookId());
            if (book == null) {
                book = bookHelper.LoadBookInfor(selectedBook, this);
                books.put(selectedBook.getBookId(), book);
            }
            for (SelectedSourceBill selectedBill : selectedBook.getSelectedSourceBills()) {
                SourceBillInfo sourceBill = sourceBillHelper.LoadSourceBillInfor(selectedBill);
                // A template id with no loaded template is skipped.
                Map<Long, VCHTemplate> templates = tplHelper.loadVchTemplates(selectedBill.getTemplateIds());
                for (Long templateId : selectedBill.getTemplateIds()) {
                    VCHTemplate template = templates.get(templateId);
                    if (template != null) {
                        sourceBill.getVchTemplates().put(String.valueOf(templateId), template);
                    }
                }
                // A later source bill with the same entity number replaces the earlier one in the
                // book.
                book.getSourceBills().put(sourceBill.getEntityNumber(), sourceBill);
            }
        }
        // Initialize must have run first, since the logger is created there.
        logger.info(String.format("%d book(s) to build vouchers for", books.size()));
    }

    @Override
    public Map<Long, AcctBookInfo> getBooks() {
        return books;
    }

    @Override
    public BuildVchProgresser getProgresser() {
        return progresser;
    }

    @Override
    public BuildVchLogger getLogger() {
        return logger;
    }

    @Override
    public IBuildVchReporter getReporter() {
        return reporter;
    }

    @Override
    public void setReporter(IBuildVchReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public Map<Long, AccountView> getAccounts() {
        return accounts;
    }

    @Override
    public void setAccounts(Map<Long, AccountView> accounts) {
        // A null map is replaced by an empty one, so the getter never returns null.
        this.accounts = accounts == null ? new HashMap<>() : accounts;
    }

    @Override
    public Map<Long, CashFlowItem> getCashflowItems() {
        return cashflowItems;
    }

    @Override
    public void setCashflowItems(Map<Long, CashFlowItem> cashflowItems) {
        // A null map is replaced by an empty one, so the getter never returns null.
        this.cashflowItems = cashflowItems == null ? new HashMap<>() : cashflowItems;
    }

    @Override
    public Map<String, Object> getAcctItemMasterIDCache() {
        return acctItemMasterIDCache;
    }

    /**
     * A copy of this context for one task of the run: the same scheme, books and task list, a
     * progresser of its own and empty caches. The copy must be initialized before use.
     */
    public BuildVchContext copyForTask() {
        // The copy has no log or report until Initialize is called. Its caches are new and empty.
        BuildVchContext copy = new BuildVchContext();
        copy.scheme = scheme;
        copy.transId = transId;
        // This is the same map, not a copy, so a book changed by one task is seen by all.
        copy.books = books;
        // The copied progresser shares the task board but has its own current task.
        copy.progresser = progresser == null ? null : progresser.copy();
        return copy;
    }
}
