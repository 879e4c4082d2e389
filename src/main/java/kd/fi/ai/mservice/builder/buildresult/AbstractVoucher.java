package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.util.ContextUtil;

/**
 * Header and entry rows shared by business and general-ledger vouchers: org, book, period, dates,
 * voucher type, source bill, totals, and the conversion to a data object of the voucher entity. A
 * subclass names its table, the columns whose names differ, and its own fields.
 *
 * @param <E> type of the entry rows
 */
public abstract class AbstractVoucher<E extends AbstractVoucherEntry> implements IVoucher<E>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entity the voucher is stored in, and the name of its entry collection.
     */
    private final String entityName;
    /**
     * Both conversions fill this collection, including when the two-argument one targets another
     * entity.
     */
    private final String entriesName;

    private long id;
    private String number;
    private Long orgId = 0L;
    private Long bookId = 0L;
    private Long bookTypeId = 0L;
    private Long periodId = 0L;
    private long vchTypeId;
    private Date bookedDate;
    private Date bizDate;
    private String sourceType;
    private String sourceBill;
    private long sourceBillId;
    private String sourceBillNo;
    private int attachment;
    private String vdescription;
    /**
     * The conversion writes the totals as they are and never sums them from the entry rows, so the
     * caller keeps them in step.
     */
    private BigDecimal debitlocamount = BigDecimal.ZERO;
    private BigDecimal creditlocamount = BigDecimal.ZERO;
    private long localCurrencyId;
    private long creatorId;
    private Date createTime;
    private boolean issubmit;
    private String tmpGuid;

    /**
     * Stored and returned by reference: rows added to the returned list, or to a list given to
     * setEntryRows, are part of the voucher.
     */
    private List<E> entryRows = new ArrayList<>();

    protected AbstractVoucher(String entityName, String entriesName) {
        this.entityName = entityName;
        this.entriesName = entriesName;
    }

    @Override
    @SimplePropertyAttribute(alias = "FId", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Voucher number; the business voucher names its own column.
     */
    @Override
    @SimplePropertyAttribute(alias = "FNumber", dbType = Types.VARCHAR)
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Accounting org.
     */
    @Override
    @SimplePropertyAttribute(alias = "FOrgId", dbType = Types.BIGINT)
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    @SimplePropertyAttribute(alias = "FBookId", dbType = Types.BIGINT)
    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    @SimplePropertyAttribute(alias = "FBookTypeId", dbType = Types.BIGINT)
    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    @Override
    @SimplePropertyAttribute(alias = "FPeriodId", dbType = Types.BIGINT)
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    @Override
    @SimplePropertyAttribute(alias = "FVoucherTypeId", dbType = Types.BIGINT)
    public long getVchTypeId() {
        return vchTypeId;
    }

    public void setVchTypeId(long vchTypeId) {
        this.vchTypeId = vchTypeId;
    }

    @Override
    @SimplePropertyAttribute(alias = "FBookedDate", dbType = Types.TIMESTAMP)
    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    @Override
    @SimplePropertyAttribute(alias = "FBizDate", dbType = Types.TIMESTAMP)
    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    @Override
    @SimplePropertyAttribute(alias = "FSourceType", dbType = Types.VARCHAR)
    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Entity number of the source bill; for merged vouchers the bill of the first voucher. The
     * business voucher names its own column.
     */
    @Override
    @SimplePropertyAttribute(alias = "FSourceBillType", dbType = Types.VARCHAR)
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    /**
     * Id of the source bill; the business voucher names its own column.
     */
    @Override
    @SimplePropertyAttribute(alias = "FSourceBill", dbType = Types.BIGINT)
    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    @Override
    @SimplePropertyAttribute(alias = "FSourceBillNo", dbType = Types.VARCHAR)
    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    /**
     * Number of attachments.
     */
    @SimplePropertyAttribute(alias = "FAttachment", dbType = Types.INTEGER)
    public int getAttachment() {
        return attachment;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    @SimplePropertyAttribute(alias = "FDescription", dbType = Types.VARCHAR)
    public String getVdescription() {
        return vdescription;
    }

    @Override
    public void setVdescription(String vdescription) {
        this.vdescription = vdescription;
    }

    /**
     * Local debit total of the voucher; of a general-ledger voucher, rows already saved included.
     */
    @SimplePropertyAttribute(alias = "FDebitLocAmount", dbType = Types.DECIMAL)
    public BigDecimal getDebitlocamount() {
        return debitlocamount;
    }

    public void setDebitlocamount(BigDecimal debitlocamount) {
        this.debitlocamount = debitlocamount;
    }

    /**
     * Local credit total of the voucher; of a general-ledger voucher, rows already saved included.
     */
    @SimplePropertyAttribute(alias = "FCreditLocAmount", dbType = Types.DECIMAL)
    public BigDecimal getCreditlocamount() {
        return creditlocamount;
    }

    public void setCreditlocamount(BigDecimal creditlocamount) {
        this.creditlocamount = creditlocamount;
    }

    @SimplePropertyAttribute(alias = "FLocalCurId", dbType = Types.BIGINT)
    public long getLocalCurrencyId() {
        return localCurrencyId;
    }

    public void setLocalCurrencyId(long localCurrencyId) {
        this.localCurrencyId = localCurrencyId;
    }

    @SimplePropertyAttribute(alias = "FCreatorId", dbType = Types.BIGINT)
    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    @SimplePropertyAttribute(alias = "FCreateTime", dbType = Types.TIMESTAMP)
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Whether the general-ledger voucher is submitted right after it is saved.
     */
    @Override
    public boolean getIssubmit() {
        return issubmit;
    }

    public void setIssubmit(boolean issubmit) {
        this.issubmit = issubmit;
    }

    /**
     * Temporary guid that links business and general-ledger vouchers during the run.
     */
    public String getTmpGuid() {
        return tmpGuid;
    }

    public void setTmpGuid(String tmpGuid) {
        this.tmpGuid = tmpGuid;
    }

    /**
     * Entry rows; the subclass names their class for the ORM.
     */
    @Override
    public List<E> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<E> entryRows) {
        this.entryRows = entryRows;
    }

    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext) {
        return toDynamicObjectVoucher(taskContext, entityName);
    }

    /**
     * Converts the voucher with its entry rows to a data object of the given entity. Book type and
     * local currency not held by the voucher come from the task's account book.
     */
    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext, String entityNumber) {
        // A null task context is allowed. An unset book type is then written as null and an unset
        // local currency as 0.
        AcctBookInfo book = taskContext == null ? null : taskContext.getBookInfo();
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        voucher.set("id", id);
        voucher.set("billno", number);
        voucher.set("org", orgId);
        voucher.set("book", bookId);
        // A null or 0 book type counts as unset and falls back to the book's type.
        voucher.set("booktype", bookTypeId != null && bookTypeId != 0L ? bookTypeId : (book == null ? null : book.getBookTypeId()));
        voucher.set("period", periodId);
        voucher.set("vouchertype", vchTypeId);
        voucher.set("bookeddate", bookedDate);
        voucher.set("bizdate", bizDate);
        voucher.set("sourcetype", sourceType);
        voucher.set("sourcebillno", sourceBillNo);
        voucher.set("attachment", attachment);
        voucher.set("description", vdescription);
        voucher.set("debitlocamount", debitlocamount);
        voucher.set("creditlocamount", creditlocamount);
        // 0 means unset, and the book currency is taken instead.
        voucher.set("localcur", localCurrencyId != 0L ? localCurrencyId : (book == null ? 0L : book.getCyId()));
        // 0 means unset, and the current user becomes the creator.
        voucher.set("creator", creatorId != 0L ? creatorId : ContextUtil.getUserId());
        // The field itself stays null, so each conversion of such a voucher stamps its own current
        // time.
        voucher.set("createtime", createTime != null ? createTime : new Date());
        // Runs after the shared header fields and before the rows, so a subclass may overwrite any
        // of those fields but sees no entries yet.
        setOwnFields(voucher);
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection(entriesName);
        // Rows are added in list order. The seq comes from the row, not from its position, so gaps
        // or duplicate seqs pass through unchanged.
        for (E row : entryRows) {
            DynamicObject entry = entries.addNew();
            entry.set("id", row.getEntryId());
            entry.set("seq", row.getSeq());
            entry.set("account", row.getAccountId());
            entry.set("assgrp", row.getAssgrpId());
            entry.set("currency", row.getOriCurrencyId());
            entry.set("localrate", row.getLocalExchangeRate());
            // The entity keeps the direction as text: 1 becomes "1" and -1 becomes "-1".
            entry.set("entrydc", Integer.toString(row.getDcDirectory()));
            // Each amount getter returns zero for the side the direction does not name, so a row
            // never fills both the debit and the credit columns.
            entry.set("debitori", row.getDebitOri());
            entry.set("creditori", row.getCreditOri());
            entry.set("debitlocal", row.getLocalDebit());
            entry.set("creditlocal", row.getLocalCredit());
            entry.set("quantity", row.getQty());
            entry.set("price", row.getPrice());
            entry.set("measureunit", row.getUnitId());
            entry.set("maincfitem", row.getMaincfitemID());
            entry.set("maincfassgrp", row.getMaincfassgrp());
            entry.set("maincfamount", row.getMaincfamount());
            entry.set("edescription", row.getDescription());
            entry.set("expiredate", row.getExpireDate());
            entry.set("businessnum", row.getBusinessNum());
            if (row.getComAssist() != null) {
                for (ComAssistData data : row.getComAssist().getResult()) {
                    // The field name is built from the seq: seq 2 writes "comassist2_id". The
                    // entity needs such a field for every seq the result holds.
                    entry.set("comassist" + data.getSeq() + "_id", data.getValue());
                }
            }
            // Called last for the row, so a subclass can overwrite any shared entry field.
            setOwnEntryFields(entry, row);
        }
        return voucher;
    }

    /**
     * Sets the header fields whose names or values differ between the voucher entities.
     */
    protected abstract void setOwnFields(DynamicObject voucher);

    /**
     * Sets the entry fields whose names differ between the voucher entities.
     */
    protected abstract void setOwnEntryFields(DynamicObject entry, E row);
}
