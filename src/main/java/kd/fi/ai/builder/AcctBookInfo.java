package kd.fi.ai.builder;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * An accounting book of a generation run: the book and its type, its accounting org and the
 * business org the bills belong to, its account table, currencies and exchange rate table, the
 * period and dates the vouchers are built in, the book's current period, what is built for it,
 * and the source bills built into it.
 */
public class AcctBookInfo implements Serializable {

    /**
     * A field change that breaks already serialized copies needs a new serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    private long bookId;

    private LocaleString bookName;

    /**
     * Boxed but never null: it starts at 0 and its setter takes a primitive long.
     */
    private Long bookTypeId = 0L;

    private long acctOrgId;

    /**
     * Starts at 0, and the setter turns null into 0, so getBizOrgId never returns null.
     */
    private Long bizOrgId = 0L;

    private long accountTableId;

    private long cyId;

    private long acctPolicyCyId;

    /**
     * Primitive, so a null table id given to the setter is stored as 0.
     */
    private long exchangeTableID;

    private long periodTypeId;

    private long selectPeriodId;

    private Date selectDateStart;

    private Date selectDateEnd;

    private long currentPeriodId;

    private Date currentPeriodBeginDate;

    private Date currentPeriodEndDate;

    private BuildVoucherType buildVoucherType;

    private boolean coverGLVoucher;

    private boolean enable;

    private boolean budget;

    private boolean need_del_cashFlowItem;

    /**
     * Final and created empty, so the map is never null. LinkedHashMap keeps the order in which
     * source bills were added.
     */
    private final Map<String, SourceBillInfo> sourceBills = new LinkedHashMap<>();

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public LocaleString getBookName() {
        return bookName;
    }

    public void setBookName(LocaleString bookName) {
        this.bookName = bookName;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    /**
     * Takes a primitive, so passing a null Long throws NullPointerException on unboxing.
     */
    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    /**
     * The business org of the bills built into the book.
     */
    public Long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(Long bizOrgId) {
        this.bizOrgId = bizOrgId == null ? 0L : bizOrgId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    /**
     * The book's base currency.
     */
    public long getCyId() {
        return cyId;
    }

    public void setCyId(long cyId) {
        this.cyId = cyId;
    }

    public long getAcctPolicyCyId() {
        return acctPolicyCyId;
    }

    public void setAcctPolicyCyId(long acctPolicyCyId) {
        this.acctPolicyCyId = acctPolicyCyId;
    }

    public long getExchangeTableID() {
        return exchangeTableID;
    }

    public void setExchangeTableID(Long exchangeTableID) {
        this.exchangeTableID = exchangeTableID == null ? 0L : exchangeTableID;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /**
     * The period the vouchers are built in.
     */
    public long getSelectPeriodId() {
        return selectPeriodId;
    }

    public void setSelectPeriodId(long selectPeriodId) {
        this.selectPeriodId = selectPeriodId;
    }

    public Date getSelectDateStart() {
        return selectDateStart;
    }

    public void setSelectDateStart(Date selectDateStart) {
        this.selectDateStart = selectDateStart;
    }

    public Date getSelectDateEnd() {
        return selectDateEnd;
    }

    public void setSelectDateEnd(Date selectDateEnd) {
        this.selectDateEnd = selectDateEnd;
    }

    public long getCurrentPeriodId() {
        return currentPeriodId;
    }

    /**
     * Takes the book's current period: its id, and its dates when the object carries them.
     */
    public void setCurrentPeriod(DynamicObject currentPeriod) {
        // A null period resets the id to 0 but leaves the begin and end dates as they were.
        if (currentPeriod == null) {
            this.currentPeriodId = 0L;
            return;
        }
        Object pk = currentPeriod.getPkValue();
        // A key that is not a number is stored as 0.
        this.currentPeriodId = pk instanceof Number ? ((Number) pk).longValue() : 0L;
        // Each date is read only when the object has that property. A missing or null date keeps
        // the earlier value rather than clearing it.
        if (currentPeriod.containsProperty("begindate") && currentPeriod.getDate("begindate") != null) {
            this.currentPeriodBeginDate = currentPeriod.getDate("begindate");
        }
        if (currentPeriod.containsProperty("enddate") && currentPeriod.getDate("enddate") != null) {
            this.currentPeriodEndDate = currentPeriod.getDate("enddate");
        }
    }

    public Date getCurrentPeriodBeginDate() {
        return currentPeriodBeginDate;
    }

    public void setCurrentPeriodBeginDate(Date currentPeriodBeginDate) {
        this.currentPeriodBeginDate = currentPeriodBeginDate;
    }

    public Date getCurrentPeriodEndDate() {
        return currentPeriodEndDate;
    }

    public void setCurrentPeriodEndDate(Date currentPeriodEndDate) {
        this.currentPeriodEndDate = currentPeriodEndDate;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    /**
     * Whether GL vouchers already built for the bills are replaced.
     */
    public boolean isCoverGLVoucher() {
        return coverGLVoucher;
    }

    public void setCoverGLVoucher(boolean coverGLVoucher) {
        this.coverGLVoucher = coverGLVoucher;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Whether the book is a budget accounting book.
     */
    public boolean isBudget() {
        return budget;
    }

    public void setBudget(boolean budget) {
        this.budget = budget;
    }

    /**
     * Whether the main cash flow items of the entries are removed instead of set (the book's cash
     * flow items are set elsewhere).
     */
    public boolean isNeed_del_cashFlowItem() {
        return need_del_cashFlowItem;
    }

    public void setNeed_del_cashFlowItem(boolean need_del_cashFlowItem) {
        this.need_del_cashFlowItem = need_del_cashFlowItem;
    }

    /**
     * The source bill entities built into the book, by entity number.
     */
    public Map<String, SourceBillInfo> getSourceBills() {
        // Returns the live map with no copy; callers add source bills through it.
        return sourceBills;
    }
}
