package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.util.ContextUtil;

/**
 * General-ledger voucher put together from the business vouchers of one or more bills: the header,
 * how it was put together (union type, group key), the totals of rows saved ahead of it, and its
 * entry rows. It is stored as a voucher of the general ledger (entity gl_voucher).
 */
@DataEntityTypeAttribute(tableName = "T_GL_Voucher", dbRouteKey = "gl")
public class GLVoucher implements IVoucher<GLVoucherEntry>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entity that stores general-ledger vouchers.
     */
    public static final String ENTITY_NAME = "gl_voucher";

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
    private Long templateId = 0L;
    private String billStatus = "A";
    private int attachment;
    private String vdescription;
    private BigDecimal debitlocamount = BigDecimal.ZERO;
    private BigDecimal creditlocamount = BigDecimal.ZERO;
    private long localCurrencyId;
    private long creatorId;
    private Date createTime;
    private BigDecimal debitlocamount_saved = BigDecimal.ZERO;
    private BigDecimal creditlocamount_saved = BigDecimal.ZERO;
    private boolean preSaveEntry;
    private boolean issubmit;
    private GLVoucherUnionType unionType = GLVoucherUnionType.Single;
    private GLVoucherGroupKey groupKey;
    private String tmpGuid;

    private List<GLVoucherEntry> entryRows = new ArrayList<>();

    @Override
    @SimplePropertyAttribute(alias = "FId", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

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
     * Entity number of the source bill; for merged vouchers the bill of the first voucher.
     */
    @Override
    @SimplePropertyAttribute(alias = "FSourceBillType", dbType = Types.VARCHAR)
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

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
     * Id of the template the voucher was built with.
     */
    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Bill status; "A" saved, "B" submitted.
     */
    @SimplePropertyAttribute(alias = "FBillStatus", dbType = Types.VARCHAR)
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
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
     * Local debit total of the voucher, rows already saved included.
     */
    @SimplePropertyAttribute(alias = "FDebitLocAmount", dbType = Types.DECIMAL)
    public BigDecimal getDebitlocamount() {
        return debitlocamount;
    }

    public void setDebitlocamount(BigDecimal debitlocamount) {
        this.debitlocamount = debitlocamount;
    }

    /**
     * Local credit total of the voucher, rows already saved included.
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
     * Local debit total of the rows saved ahead of the voucher and cleared from it.
     */
    public BigDecimal getDebitlocamount_saved() {
        return debitlocamount_saved;
    }

    public void setDebitlocamount_saved(BigDecimal debitlocamount_saved) {
        this.debitlocamount_saved = debitlocamount_saved;
    }

    /**
     * Local credit total of the rows saved ahead of the voucher and cleared from it.
     */
    public BigDecimal getCreditlocamount_saved() {
        return creditlocamount_saved;
    }

    public void setCreditlocamount_saved(BigDecimal creditlocamount_saved) {
        this.creditlocamount_saved = creditlocamount_saved;
    }

    /**
     * Whether rows of the voucher were saved ahead of it.
     */
    public boolean isPreSaveEntry() {
        return preSaveEntry;
    }

    public void setPreSaveEntry(boolean preSaveEntry) {
        this.preSaveEntry = preSaveEntry;
    }

    /**
     * Whether the voucher is submitted right after it is saved.
     */
    @Override
    public boolean getIssubmit() {
        return issubmit;
    }

    public void setIssubmit(boolean issubmit) {
        this.issubmit = issubmit;
    }

    /**
     * How the vouchers of the task's bills are put together.
     */
    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    /**
     * Key under which vouchers are merged.
     */
    public GLVoucherGroupKey getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(GLVoucherGroupKey groupKey) {
        this.groupKey = groupKey;
    }

    /**
     * Temporary guid that links the voucher to its business vouchers during the run.
     */
    public String getTmpGuid() {
        return tmpGuid;
    }

    public void setTmpGuid(String tmpGuid) {
        this.tmpGuid = tmpGuid;
    }

    @Override
    @CollectionPropertyAttribute(collectionItemPropertyType = GLVoucherEntry.class)
    public List<GLVoucherEntry> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<GLVoucherEntry> entryRows) {
        this.entryRows = entryRows;
    }

    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext) {
        return toDynamicObjectVoucher(taskContext, ENTITY_NAME);
    }

    /**
     * Converts the voucher with its entry rows to a data object of the given entity. Book type and
     * local currency not held by the voucher come from the task's account book.
     */
    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext, String entityNumber) {
        AcctBookInfo book = taskContext == null ? null : taskContext.getBookInfo();
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        voucher.set("id", id);
        voucher.set("billno", number);
        voucher.set("billstatus", billStatus);
        voucher.set("org", orgId);
        voucher.set("book", bookId);
        voucher.set("booktype", bookTypeId != null && bookTypeId != 0L ? bookTypeId : (book == null ? null : book.getBookTypeId()));
        voucher.set("period", periodId);
        voucher.set("vouchertype", vchTypeId);
        voucher.set("bookeddate", bookedDate);
        voucher.set("bizdate", bizDate);
        voucher.set("sourcetype", sourceType);
        voucher.set("sourcebill", sourceBillId);
        voucher.set("sourcebilltype", sourceBill);
        voucher.set("sourcebillno", sourceBillNo);
        voucher.set("attachment", attachment);
        voucher.set("description", vdescription);
        voucher.set("debitlocamount", debitlocamount);
        voucher.set("creditlocamount", creditlocamount);
        voucher.set("localcur", localCurrencyId != 0L ? localCurrencyId : (book == null ? 0L : book.getCyId()));
        voucher.set("creator", creatorId != 0L ? creatorId : ContextUtil.getUserId());
        voucher.set("createtime", createTime != null ? createTime : new Date());
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        for (GLVoucherEntry row : entryRows) {
            DynamicObject entry = entries.addNew();
            entry.set("id", row.getEntryId());
            entry.set("seq", row.getSeq());
            entry.set("account", row.getAccountId());
            entry.set("assgrp", row.getAssgrpId());
            entry.set("currency", row.getOriCurrencyId());
            entry.set("localrate", row.getLocalExchangeRate());
            entry.set("entrydc", Integer.toString(row.getDcDirectory()));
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
            entry.set("supplementcfitem", row.getSupcfitemID());
            entry.set("supcfamount", row.getSupcfamount());
            entry.set("edescription", row.getDescription());
            entry.set("expiredate", row.getExpireDate());
            entry.set("businessnum", row.getBusinessNum());
            if (row.getComAssist() != null) {
                for (ComAssistData data : row.getComAssist().getResult()) {
                    entry.set("comassist" + data.getSeq() + "_id", data.getValue());
                }
            }
        }
        return voucher;
    }
}
