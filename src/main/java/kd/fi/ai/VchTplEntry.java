package kd.fi.ai;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One entry row of a voucher template: which source entity feeds it, whether it is used, merged
 * and balanced automatically, and how its explanation, account, amounts and dimensions are taken.
 */
@DataEntityTypeAttribute(name = "VchTplEntry")
public class VchTplEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a string.
     */
    private String id;

    private int seq;

    /**
     * A new entry is in use unless set otherwise; needMerge and autoBal start false.
     */
    private boolean isuse = true;

    private String belongSource;

    private String belongSources;

    private String vchEntryTypeName;

    private boolean needMerge;

    private boolean autoBal;

    private String explanationSet;

    /**
     * Each nested setting starts as an empty object, and its setter replaces null the same way, so
     * these getters never return null.
     */
    private VchTplAccts acctsSet = new VchTplAccts();

    private String localAmountSet;

    private String oriAmountSet;

    private VchTplAsst asst = new VchTplAsst();

    private VchTplMainAsst mainAsst = new VchTplMainAsst();

    private VchTplExpression filterSet = new VchTplExpression();

    private VchTplAcccounts accountsSet = new VchTplAcccounts();

    private VchTplDcs dcSet = new VchTplDcs();

    private String currencySet;

    private String rateSet;

    private VchTplCashflow cashflowSet = new VchTplCashflow();

    private String qtySet;

    private String priceSet;

    private String measureUnitSet;

    private String profitRowFlagSet;

    private VchExpireDate expireDateSet = new VchExpireDate();

    private String businessNumSet;

    private VchTplComAssist comAssist = new VchTplComAssist();

    private VchTplBizAssists bizAssists = new VchTplBizAssists();

    /**
     * Keyed by extension field, with the formula of its value; never null.
     */
    private Map<String, String> expandFieldSet = new HashMap<>();

    @SimplePropertyAttribute(name = "Id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Row number of the entry in the template, shown in messages.
     */
    @SimplePropertyAttribute(name = "Seq")
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Entries not in use build no voucher entry.
     */
    @SimplePropertyAttribute(name = "Isuse")
    public boolean getIsuse() {
        return isuse;
    }

    public void setIsuse(boolean isuse) {
        this.isuse = isuse;
    }

    /**
     * The bill the entry's rows come from; blank, like belongSources, for the template's own source
     * bill.
     */
    @SimplePropertyAttribute(name = "BelongSource")
    public String getBelongSource() {
        return belongSource;
    }

    public void setBelongSource(String belongSource) {
        this.belongSource = belongSource;
    }

    /**
     * The related bill the entry's rows come from, when the template has several related bills.
     */
    @SimplePropertyAttribute(name = "BelongSources")
    public String getBelongSources() {
        return belongSources;
    }

    public void setBelongSources(String belongSources) {
        this.belongSources = belongSources;
    }

    /**
     * Display name of the source entity (header or entry) the rows are read from.
     */
    @SimplePropertyAttribute(name = "VchEntryTypeName")
    public String getVchEntryTypeName() {
        return vchEntryTypeName;
    }

    public void setVchEntryTypeName(String vchEntryTypeName) {
        this.vchEntryTypeName = vchEntryTypeName;
    }

    /**
     * Whether the voucher entries built from this row are merged.
     */
    @SimplePropertyAttribute(name = "NeedMerge")
    public boolean isNeedMerge() {
        return needMerge;
    }

    public void setNeedMerge(boolean needMerge) {
        this.needMerge = needMerge;
    }

    /**
     * Whether the entry takes the difference that balances the voucher.
     */
    @SimplePropertyAttribute(name = "AutoBal")
    public boolean isAutoBal() {
        return autoBal;
    }

    public void setAutoBal(boolean autoBal) {
        this.autoBal = autoBal;
    }

    /**
     * The explanation (text with field placeholders) of the entry.
     */
    @SimplePropertyAttribute(name = "ExplanationSet")
    public String getExplanationSet() {
        return explanationSet;
    }

    public void setExplanationSet(String explanationSet) {
        this.explanationSet = explanationSet;
    }

    /**
     * The account setting; with source type "conditionexp" the accounts come from accountsSet
     * instead.
     */
    @ComplexPropertyAttribute(name = "AcctsSet")
    public VchTplAccts getAcctsSet() {
        return acctsSet;
    }

    public void setAcctsSet(VchTplAccts acctsSet) {
        // Null becomes a new, empty account setting rather than being stored.
        this.acctsSet = acctsSet == null ? new VchTplAccts() : acctsSet;
    }

    /**
     * The local currency amount (a bill field or a formula).
     */
    @SimplePropertyAttribute(name = "LocalAmountSet")
    public String getLocalAmountSet() {
        return localAmountSet;
    }

    public void setLocalAmountSet(String localAmountSet) {
        this.localAmountSet = localAmountSet;
    }

    /**
     * The original currency amount (a bill field or a formula).
     */
    @SimplePropertyAttribute(name = "OriAmountSet")
    public String getOriAmountSet() {
        return oriAmountSet;
    }

    public void setOriAmountSet(String oriAmountSet) {
        this.oriAmountSet = oriAmountSet;
    }

    /**
     * The dimension setting, with its item class rows and factor sources.
     */
    @ComplexPropertyAttribute(name = "Asst")
    public VchTplAsst getAsst() {
        return asst;
    }

    public void setAsst(VchTplAsst asst) {
        // Null becomes an empty dimension setting.
        this.asst = asst == null ? new VchTplAsst() : asst;
    }

    @ComplexPropertyAttribute(name = "MainAsst")
    public VchTplMainAsst getMainAsst() {
        return mainAsst;
    }

    public void setMainAsst(VchTplMainAsst mainAsst) {
        // Null becomes a new, empty object.
        this.mainAsst = mainAsst == null ? new VchTplMainAsst() : mainAsst;
    }

    /**
     * The condition a source row must meet to build this entry; an empty expression for every row.
     */
    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        // Null becomes an empty expression, so the entry then takes every source row.
        this.filterSet = filterSet == null ? new VchTplExpression() : filterSet;
    }

    /**
     * The accounts chosen by condition, for an account setting of source type "conditionexp".
     */
    @ComplexPropertyAttribute(name = "AccountsSet")
    public VchTplAcccounts getAccountsSet() {
        return accountsSet;
    }

    public void setAccountsSet(VchTplAcccounts accountsSet) {
        // Null becomes an empty setting; only read for source type "conditionexp".
        this.accountsSet = accountsSet == null ? new VchTplAcccounts() : accountsSet;
    }

    /**
     * The debit/credit direction chosen by condition.
     */
    @ComplexPropertyAttribute(name = "DcSet")
    public VchTplDcs getDcSet() {
        return dcSet;
    }

    public void setDcSet(VchTplDcs dcSet) {
        // Null becomes an empty rule list.
        this.dcSet = dcSet == null ? new VchTplDcs() : dcSet;
    }

    /**
     * The original currency (a bill field or a formula); blank for the book's currency.
     */
    @SimplePropertyAttribute(name = "CurrencySet")
    public String getCurrencySet() {
        return currencySet;
    }

    public void setCurrencySet(String currencySet) {
        this.currencySet = currencySet;
    }

    /**
     * The exchange rate (a bill field or a formula); blank for a rate calculated later.
     */
    @SimplePropertyAttribute(name = "RateSet")
    public String getRateSet() {
        return rateSet;
    }

    public void setRateSet(String rateSet) {
        this.rateSet = rateSet;
    }

    /**
     * The main and supplementary cash flow items.
     */
    @ComplexPropertyAttribute(name = "CashflowSet")
    public VchTplCashflow getCashflowSet() {
        return cashflowSet;
    }

    public void setCashflowSet(VchTplCashflow cashflowSet) {
        // Null becomes a new setting whose lists are empty and whose ids are 0.
        this.cashflowSet = cashflowSet == null ? new VchTplCashflow() : cashflowSet;
    }

    /**
     * The quantity (a bill field or a formula), for accounts kept in quantities.
     */
    @SimplePropertyAttribute(name = "QtySet")
    public String getQtySet() {
        return qtySet;
    }

    public void setQtySet(String qtySet) {
        this.qtySet = qtySet;
    }

    @SimplePropertyAttribute(name = "PriceSet")
    public String getPriceSet() {
        return priceSet;
    }

    public void setPriceSet(String priceSet) {
        this.priceSet = priceSet;
    }

    @SimplePropertyAttribute(name = "MeasureUnitSet")
    public String getMeasureUnitSet() {
        return measureUnitSet;
    }

    public void setMeasureUnitSet(String measureUnitSet) {
        this.measureUnitSet = measureUnitSet;
    }

    /**
     * The profit and loss row flag of the entry (a bill field or a formula); blank for 0.
     */
    @SimplePropertyAttribute(name = "ProfitRowFlagSet")
    public String getProfitRowFlagSet() {
        return profitRowFlagSet;
    }

    public void setProfitRowFlagSet(String profitRowFlagSet) {
        this.profitRowFlagSet = profitRowFlagSet;
    }

    /**
     * The expiry date of the entry.
     */
    @ComplexPropertyAttribute(name = "ExpireDateSet")
    public VchExpireDate getExpireDateSet() {
        return expireDateSet;
    }

    public void setExpireDateSet(VchExpireDate expireDateSet) {
        // Null becomes a new, empty expiry setting.
        this.expireDateSet = expireDateSet == null ? new VchExpireDate() : expireDateSet;
    }

    /**
     * The business number (a bill field or a text with field placeholders).
     */
    @SimplePropertyAttribute(name = "BusinessNumSet")
    public String getBusinessNumSet() {
        return businessNumSet;
    }

    public void setBusinessNumSet(String businessNumSet) {
        this.businessNumSet = businessNumSet;
    }

    /**
     * The common accounting dimensions of the entry.
     */
    @ComplexPropertyAttribute(name = "ComAssist")
    public VchTplComAssist getComAssist() {
        return comAssist;
    }

    public void setComAssist(VchTplComAssist comAssist) {
        // Null becomes an empty common dimension setting.
        this.comAssist = comAssist == null ? new VchTplComAssist() : comAssist;
    }

    /**
     * The business dimensions of the entry, for business vouchers.
     */
    @ComplexPropertyAttribute(name = "BizAssists")
    public VchTplBizAssists getBizAssists() {
        return bizAssists;
    }

    public void setBizAssists(VchTplBizAssists bizAssists) {
        // Null becomes an empty business dimension setting.
        this.bizAssists = bizAssists == null ? new VchTplBizAssists() : bizAssists;
    }

    /**
     * The extension fields of the voucher entry: per field, the formula of its value.
     */
    @SimplePropertyAttribute(name = "ExpandFieldSet")
    public Map<String, String> getExpandFieldSet() {
        return expandFieldSet;
    }

    public void setExpandFieldSet(Map<String, String> expandFieldSet) {
        // Null becomes an empty HashMap; a given map is kept, not copied, so later changes to it
        // show here.
        this.expandFieldSet = expandFieldSet == null ? new HashMap<>() : expandFieldSet;
    }
}
