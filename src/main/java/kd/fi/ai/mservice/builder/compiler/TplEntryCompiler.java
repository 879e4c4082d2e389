/*
 * Compiles one voucher template entry into the value handles that compute each part of a voucher
 * entry, then works out from the fields those handles read which entity of the source bill the
 * entry's rows come from and which plug-in custom entity it reads. DoCompolier builds the handles
 * and catches any RuntimeException, logging and reporting it and setting compileError.
 * DoParseFields gathers the handles' variables into the inherited selectedFields and picks the
 * entities from them; after a compile error it picks none. The getters hand the handles and the
 * chosen entities to the voucher builder, and getSourceEntityKey turns the chosen entity into the
 * key used to look up its selected rows.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AmountGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BusinessNumGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CashflowGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckEntryFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ComAssistHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DCDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DynamicTextGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.LongValueGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.SuppcfitemGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.CustFieldMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * Compiled entry of a voucher template: one value handle per entry setting (account, assist items,
 * cash flow items, currency, rate, amounts, direction, quantities, dates, numbers, dimensions,
 * explanation, extension fields) and the entry's row filter. The fields the handles read decide
 * the source entity the entry's rows come from (header, entry or sub entry) and the plug-in custom
 * entity, if any. An entry whose settings cannot be compiled is reported and marked, and builds no
 * voucher entry.
 */
public class TplEntryCompiler extends AbstractCompiler {

    private static final Log logger = LogFactory.getLog(TplEntryCompiler.class);

    /**
     * The template entry compiled here; set once by the constructor and read again by getBillName
     * and the error messages.
     */
    private final VchTplEntry vchTempEntry;

    /**
     * True when the last DoCompolier threw while building handles; DoParseFields then collects no
     * fields and leaves both selected entities null.
     */
    private boolean compileError;

    private AcctGetHandle acctGetHandle;

    private AccountDirectoryGetHandle accountGetHandle;

    private AsstGetHandle asstGetHandle;

    private MainAsstGetHandle mainAsstGetHandle;

    private VchExpireDateGetHandle expireGetHandle;

    private BusinessNumGetHandle businessNumGetHandle;

    private LongValueGetHandle oriCurrencyGetHandle;

    private AmountGetHandle rateGetHandle;

    private AmountGetHandle oriAmountGetHandle;

    private AmountGetHandle amountGetHandle;

    private DCDirectoryGetHandle dcGetHandle;

    private CashflowGetHandle cashflowGetHandle;

    private SuppcfitemGetHandle suppcfitemGetHandle;

    private AmountGetHandle qtyGetHandle;

    private AmountGetHandle priceGetHandle;

    private LongValueGetHandle measureUnitGetHandle;

    private LongValueGetHandle profitRowFlagGetHandle;

    private CheckEntryFilterHandle checkFilterHandle;

    private ComAssistHandle comAssistHandle;

    private BizAssistGetHandle bizAssistGetHandle;

    private DynamicTextGetHandle expanationGetHandle;

    /**
     * Handle of each extension field of the voucher entry, keyed by field.
     */
    private final Map<String, AbstractGetValueHandle<?>> expandMap = new LinkedHashMap<>();

    /**
     * Recomputed on each DoParseFields; stays null after a compile error, which makes
     * getSourceEntityKey return null.
     */
    private EntityType selectedSourceEntity;

    /**
     * The first custom entity resolved from a custom field; later custom fields are not looked at
     * once one is found.
     */
    private PlugCustEntity selectedCustEntity;

    public TplEntryCompiler(ISingleTaskContext taskContext, VchTplEntry vchTempEntry) {
        super(taskContext);
        this.vchTempEntry = vchTempEntry;
    }

    @Override
    protected void DoCompolier() {
        super.DoCompolier();
        // Resetting the flag and clearing the extension handles lets a compiler be compiled again
        // without keeping an earlier failure or extension fields from a previous run.
        compileError = false;
        expandMap.clear();
        WriteInfoLog(String.format(ResManager.loadKDString("编译凭证模板第%s行分录", "TplEntryCompiler_0", "fi-ai-mservice"),
                vchTempEntry.getSeq()));
        // When a constructor throws, the handles built before it keep their new values, and the
        // ones after it keep what they held before, which is null on a first compile.
        try {
            acctGetHandle = new AcctGetHandle(taskContext, vchTempEntry.getAcctsSet());
            accountGetHandle = new AccountDirectoryGetHandle(taskContext, vchTempEntry.getAccountsSet());
            asstGetHandle = new AsstGetHandle(taskContext, vchTempEntry.getAsst());
            mainAsstGetHandle = new MainAsstGetHandle(taskContext, vchTempEntry.getMainAsst());
            expireGetHandle = new VchExpireDateGetHandle(taskContext, vchTempEntry.getExpireDateSet());
            businessNumGetHandle = new BusinessNumGetHandle(taskContext, vchTempEntry.getBusinessNumSet());

            // Without a currency setting the entry is in the book's currency.
            long bookCurrency = taskContext.getBookInfo() == null ? 0L : taskContext.getBookInfo().getCyId();
            // The fallback currency is 0 when the task carries no book info.
            oriCurrencyGetHandle = new LongValueGetHandle(taskContext, vchTempEntry.getCurrencySet(), bookCurrency, "bd_currency");
            // Like the currency, the rate falls back to one, while amounts, quantity and price
            // fall back to zero.
            rateGetHandle = new AmountGetHandle(taskContext, vchTempEntry.getRateSet(), BigDecimal.ONE);
            oriAmountGetHandle = new AmountGetHandle(taskContext, vchTempEntry.getOriAmountSet(), BigDecimal.ZERO);
            amountGetHandle = new AmountGetHandle(taskContext, vchTempEntry.getLocalAmountSet(), BigDecimal.ZERO);
            dcGetHandle = new DCDirectoryGetHandle(taskContext, vchTempEntry.getDcSet());
            cashflowGetHandle = new CashflowGetHandle(taskContext, vchTempEntry.getCashflowSet());
            // The cash flow handle and the supplementary cash flow handle are both built from the
            // same cash flow setting.
            suppcfitemGetHandle = new SuppcfitemGetHandle(taskContext, vchTempEntry.getCashflowSet());
            qtyGetHandle = new AmountGetHandle(taskContext, vchTempEntry.getQtySet(), BigDecimal.ZERO);
            priceGetHandle = new AmountGetHandle(taskContext, vchTempEntry.getPriceSet(), BigDecimal.ZERO);
            measureUnitGetHandle = new LongValueGetHandle(taskContext, vchTempEntry.getMeasureUnitSet(), 0L, "bd_measureunits");
            profitRowFlagGetHandle = new LongValueGetHandle(taskContext, vchTempEntry.getProfitRowFlagSet(), 0L, null);
            // buildCondition returns null when the entry has no filter setting, so the filter
            // handle is then built with a null condition.
            checkFilterHandle = new CheckEntryFilterHandle(taskContext, buildCondition(vchTempEntry.getFilterSet()));
            comAssistHandle = new ComAssistHandle(taskContext, vchTempEntry.getComAssist());
            bizAssistGetHandle = new BizAssistGetHandle(taskContext, vchTempEntry.getBizAssists());
            expanationGetHandle = new DynamicTextGetHandle(taskContext, vchTempEntry.getExplanationSet(), "");
            // Each extension field gets a formula handle built from its expression string. The
            // insertion-ordered map keeps the order in which the entry's extension settings are
            // iterated.
            for (Map.Entry<String, String> expandField : vchTempEntry.getExpandFieldSet().entrySet()) {
                expandMap.put(expandField.getKey(), new FormulaGetHandle<Object>(taskContext, expandField.getValue(), null));
            }
        } catch (RuntimeException e) {
            compileError = true;
            // The template id is logged as null when the task has no template. The full exception
            // goes to the log, and only its message goes into the report.
            logger.error("--DAP--TplEntryCompiler: entry " + vchTempEntry.getSeq() + " of template "
                    + (taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId()) + " does not compile", e);
            writeCompileError(e);
        }
    }

    @Override
    protected void DoParseFields() {
        super.DoParseFields();
        // The entities are cleared before the error check, so a failed compile never leaves the
        // entities chosen by an earlier successful compile.
        selectedSourceEntity = null;
        selectedCustEntity = null;
        if (compileError) {
            return;
        }
        // Every handle built in DoCompolier except the extension handles, which are added from
        // expandMap in the next loop.
        IGetValueHandle<?>[] handles = {acctGetHandle, accountGetHandle, asstGetHandle, mainAsstGetHandle, expireGetHandle,
                businessNumGetHandle, oriCurrencyGetHandle, rateGetHandle, oriAmountGetHandle, amountGetHandle, dcGetHandle,
                cashflowGetHandle, suppcfitemGetHandle, qtyGetHandle, priceGetHandle, measureUnitGetHandle,
                profitRowFlagGetHandle, checkFilterHandle, comAssistHandle, bizAssistGetHandle, expanationGetHandle};
        for (IGetValueHandle<?> handle : handles) {
            BuildHelper.AddVarsToFldList(selectedFields, handle.getVars());
        }
        for (AbstractGetValueHandle<?> handle : expandMap.values()) {
            BuildHelper.AddVarsToFldList(selectedFields, handle.getVars());
        }

        // The deepest entity any field lies in gives the rows: one voucher entry per row of it.
        EntityType entity = null;
        // Only bill fields whose parent is an EntityType take part in choosing the entity; a
        // custom field is resolved only while no custom entity has been found. A custom field
        // whose entity is not found leaves the slot empty, so a later custom field can still fill
        // it.
        for (IVariableMode var : selectedFields.values()) {
            if (var instanceof SourceBillFieldMode) {
                Object parent = ((SourceBillFieldMode) var).getSourceField().getParent();
                if (parent instanceof EntityType) {
                    entity = BuildHelper.ComparerEntity(entity, (EntityType) parent);
                }
            } else if (var instanceof CustFieldMode && selectedCustEntity == null) {
                selectedCustEntity = findCustEntity((CustFieldMode) var);
            }
        }
        // An entry that reads no bill field, for example one built only from fixed values, falls
        // back to the task's source entity type.
        selectedSourceEntity = entity != null ? entity : taskContext.getSrcEntityType();
    }

    /**
     * Returns null when the field has no custom field or the task has no custom entities;
     * otherwise it looks the field's entity key up in the task's map, which may also give null.
     */
    private PlugCustEntity findCustEntity(CustFieldMode var) {
        if (var.getCustField() == null || taskContext.getCustEntities() == null) {
            return null;
        }
        return taskContext.getCustEntities().get(var.getCustField().getEntityKey());
    }

    /**
     * The entry filter as an expression; a structured filter is turned into one over the source
     * entity type.
     */
    private String buildCondition(VchTplExpression filterSet) {
        if (filterSet == null) {
            return null;
        }
        // A structured filter is turned into a full formula only when the task knows its source
        // entity type; otherwise the plain expression is used, which may itself be null.
        if (filterSet.getFilterCondition() != null && taskContext.getSrcEntityType() != null) {
            return filterSet.buildFullFormula(taskContext.getSrcEntityType());
        }
        return filterSet.getExpression();
    }

    private void writeCompileError(RuntimeException e) {
        // With no build context or no reporter, the failure is only logged and never reaches the
        // run's report.
        if (taskContext.getBuildVchContext() == null || taskContext.getBuildVchContext().getReporter() == null) {
            return;
        }
        String message = String.format(ResManager.loadKDString("凭证模板第%1$s行分录编译出错：%2$s", "TplEntryCompiler_1", "fi-ai-mservice"),
                vchTempEntry.getSeq(), e.getMessage());
        // The build voucher type is reported as the string of its value, or "0" when the book info
        // or its type is missing.
        String buildVoucherType = taskContext.getBookInfo() != null && taskContext.getBookInfo().getBuildVoucherType() != null
                ? String.valueOf(taskContext.getBookInfo().getBuildVoucherType().getValue()) : "0";
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), null, "",
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), VoucherCheckItem.Other,
                VoucherErrLevel.Error, message, taskContext.getBuildType(), buildVoucherType);
    }

    /**
     * Key of the entry's source entity among the task's selected entities: the entity's name, e.g.
     * the bill number for the header or "entryentity" for an entry; for an entry whose rows come
     * from a related bill, the related bill's number and the entity's name joined by '.'.
     */
    public String getSourceEntityKey(TplEntryCompiler tplEntryCompiler, VCHTemplate vchTemplate) {
        // Reads from the compiler passed in, not from this instance, so the result depends only on
        // that compiler and the template.
        EntityType entity = tplEntryCompiler.getSelectedSourceEntity();
        if (entity == null) {
            return null;
        }
        String billName = tplEntryCompiler.getBillName();
        // The bill prefix is added only when the template names a non-blank source bill and the
        // entry's bill differs from it. For example, entry bill "X" against template source "Y"
        // gives "X.entryentity", while an entry whose bill equals "Y", or one with no bill set,
        // gives just "entryentity".
        if (billName != null && vchTemplate != null && StringUtils.isNotBlank(vchTemplate.getSourceBill())
                && !billName.equals(vchTemplate.getSourceBill())) {
            return billName + "." + entity.getName();
        }
        return entity.getName();
    }

    /**
     * The bill the entry's rows come from when it is set on the entry (its related bill, or the
     * template's source bill); null when the entry reads the template's source bill by default.
     */
    public String getBillName() {
        // The plural setting wins over the singular one when both are set, and a blank value
        // counts as unset.
        if (StringUtils.isNotBlank(vchTempEntry.getBelongSources())) {
            return vchTempEntry.getBelongSources();
        }
        if (StringUtils.isNotBlank(vchTempEntry.getBelongSource())) {
            return vchTempEntry.getBelongSource();
        }
        return null;
    }

    /**
     * When true, some or all handles may be unset and the selected entities are null, so callers
     * check this before reading the getters.
     */
    public boolean isCompileError() {
        return compileError;
    }

    public VchTplEntry getVchTempEntry() {
        return vchTempEntry;
    }

    /**
     * The deepest entity (header, entry or sub entry) among the fields the entry reads; the
     * source entity type when the entry reads no field.
     */
    public EntityType getSelectedSourceEntity() {
        return selectedSourceEntity;
    }

    /**
     * The plug-in custom entity the entry reads custom fields of, or null.
     */
    public PlugCustEntity getSelectedCustEntity() {
        return selectedCustEntity;
    }

    public AcctGetHandle getAcctGetHandle() {
        return acctGetHandle;
    }

    public AccountDirectoryGetHandle getAccountGetHandle() {
        return accountGetHandle;
    }

    public AsstGetHandle getAsstGetHandle() {
        return asstGetHandle;
    }

    public MainAsstGetHandle getMainAsstGetHandle() {
        return mainAsstGetHandle;
    }

    public VchExpireDateGetHandle getExpireGetHandle() {
        return expireGetHandle;
    }

    public BusinessNumGetHandle getBusinessNumGetHandle() {
        return businessNumGetHandle;
    }

    public LongValueGetHandle getOriCurrencyGetHandle() {
        return oriCurrencyGetHandle;
    }

    public AmountGetHandle getRateGetHandle() {
        return rateGetHandle;
    }

    public AmountGetHandle getOriAmountGetHandle() {
        return oriAmountGetHandle;
    }

    public AmountGetHandle getAmountGetHandle() {
        return amountGetHandle;
    }

    public DCDirectoryGetHandle getDcGetHandle() {
        return dcGetHandle;
    }

    public CashflowGetHandle getCashflowGetHandle() {
        return cashflowGetHandle;
    }

    public SuppcfitemGetHandle getSuppcfitemGetHandle() {
        return suppcfitemGetHandle;
    }

    public AmountGetHandle getQtyGetHandle() {
        return qtyGetHandle;
    }

    public AmountGetHandle getPriceGetHandle() {
        return priceGetHandle;
    }

    public LongValueGetHandle getMeasureUnitGetHandle() {
        return measureUnitGetHandle;
    }

    public LongValueGetHandle getProfitRowFlagGetHandle() {
        return profitRowFlagGetHandle;
    }

    public CheckEntryFilterHandle getCheckFilterHandle() {
        return checkFilterHandle;
    }

    public ComAssistHandle getComAssistHandle() {
        return comAssistHandle;
    }

    public BizAssistGetHandle getBizAssistGetHandle() {
        return bizAssistGetHandle;
    }

    public DynamicTextGetHandle getExpanationGetHandle() {
        return expanationGetHandle;
    }

    public Map<String, AbstractGetValueHandle<?>> getExpandMap() {
        return expandMap;
    }
}
