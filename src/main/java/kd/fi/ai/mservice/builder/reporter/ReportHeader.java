/*
 * Holds one voucher-build report header as a plain bean that the ORM annotations map to table
 * T_AI_BuildReport, routed by the key "gl". Each annotated getter binds one field to a column
 * alias and SQL type, with FId as the primary key, while the setters carry no annotations and only
 * store values. Detail rows hang off the header through entryRows, which is declared as a
 * collection property whose element type is ReportEntry.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * @Description ：凭证生成报告表单实体
 */
@DataEntityTypeAttribute(tableName = "T_AI_BuildReport", dbRouteKey = "gl")
public class ReportHeader {

    /**
     * Primary key, read through getId; like every other long field here it stays 0 until a setter
     * is called.
     */
    private long id;
    /**
     * Stored as free text in FTransId; nothing in this class checks or formats it.
     */
    private String transId;
    private long creatorId;
    private Date createTime;
    private String sourceSys;
    private String sourceBill;
    private String sourceBillNo;
    /**
     * The source bill id is kept twice, as a number here in FSourceBillId and as text in
     * strSourceBillId in FStrSourceBillId; the two setters are independent, so a caller must fill
     * both when both columns are wanted.
     */
    private long sourceBillId;
    private String strSourceBillId;
    /**
     * Ids and numbers of the business voucher and of the general-ledger voucher are separate
     * fields, each with its own column.
     */
    private long bizVoucherId;
    private long glVoucherId;
    private String glVoucherNo;
    private String bizVoucherNo;
    private long bookId;
    private long periodId;
    private long orgId;
    /**
     * These state and type values are plain strings; the class applies no list of allowed values
     * to them.
     */
    private String buildState;
    private String vchTemplateID;
    private String buildType;
    private String buildVouchertype;

    /**
     * Starts as an empty ArrayList, so getEntryRows returns a usable list with no null check
     * unless setEntryRows has been given null.
     */
    private List<ReportEntry> entryRows = new ArrayList<>();

    /**
     * isPrimaryKey marks FId as the row identity, and Types.BIGINT matches the long field.
     */
    @SimplePropertyAttribute(alias = "FId", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FTransId", dbType = Types.VARCHAR)
    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    @SimplePropertyAttribute(alias = "FCreatorId", dbType = Types.BIGINT)
    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    @SimplePropertyAttribute(alias = "FOrgId", dbType = Types.BIGINT)
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    @SimplePropertyAttribute(alias = "FCreateTime", dbType = Types.DATE)
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @SimplePropertyAttribute(alias = "FSourceSys", dbType = Types.VARCHAR)
    public String getSourceSys() {
        return sourceSys;
    }

    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }

    @SimplePropertyAttribute(alias = "FSourceBill", dbType = Types.VARCHAR)
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    @SimplePropertyAttribute(alias = "FSourceBillNo", dbType = Types.VARCHAR)
    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    @SimplePropertyAttribute(alias = "FSourceBillId", dbType = Types.BIGINT)
    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    @SimplePropertyAttribute(alias = "FStrSourceBillId", dbType = Types.VARCHAR)
    public String getStrSourceBillId() {
        return strSourceBillId;
    }

    public void setStrSourceBillId(String strSourceBillId) {
        this.strSourceBillId = strSourceBillId;
    }

    @SimplePropertyAttribute(alias = "FBizVoucherId", dbType = Types.BIGINT)
    public long getBizVoucherId() {
        return bizVoucherId;
    }

    public void setBizVoucherId(long bizVoucherId) {
        this.bizVoucherId = bizVoucherId;
    }

    @SimplePropertyAttribute(alias = "FGLVoucherId", dbType = Types.BIGINT)
    public long getGlVoucherId() {
        return glVoucherId;
    }

    public void setGlVoucherId(long glVoucherId) {
        this.glVoucherId = glVoucherId;
    }

    @SimplePropertyAttribute(alias = "fglvoucherno", dbType = Types.VARCHAR)
    public String getGlVoucherNo() {
        return glVoucherNo;
    }

    public void setGlVoucherNo(String glVoucherNo) {
        this.glVoucherNo = glVoucherNo;
    }

    @SimplePropertyAttribute(alias = "fbizvoucherno", dbType = Types.VARCHAR)
    public String getBizVoucherNo() {
        return bizVoucherNo;
    }

    public void setBizVoucherNo(String bizVoucherNo) {
        this.bizVoucherNo = bizVoucherNo;
    }

    @SimplePropertyAttribute(alias = "FBookId", dbType = Types.BIGINT)
    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) { this.bookId = bookId;}

    @SimplePropertyAttribute(alias = "FPeriodId", dbType = Types.BIGINT)
    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {this.periodId = periodId;}

    /**
     * Unlike the simple properties, this getter has no alias or dbType; the collection annotation
     * only names ReportEntry as the element type of the child rows.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = ReportEntry.class)
    public List<ReportEntry> getEntryRows() {
        return entryRows;
    }

    /**
     * Stores the list reference itself rather than copying it, so later changes made through the
     * caller's list also show in this header.
     */
    public void setEntryRows(List<ReportEntry> entryRows) {
        this.entryRows = entryRows;
    }

    @SimplePropertyAttribute(alias = "FBuildState", dbType = Types.VARCHAR)
    public String getBuildState() {
        return buildState;
    }

    public void setBuildState(String buildState) {
        this.buildState = buildState;
    }

    @SimplePropertyAttribute(alias = "FTemplateId", dbType = Types.BIGINT)
    public String getVchTemplateID() {
        return vchTemplateID;
    }

    public void setVchTemplateID(String vchTemplateID) {
        this.vchTemplateID = vchTemplateID;
    }

    @SimplePropertyAttribute(alias = "FBuildType", dbType = Types.VARCHAR)
    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    @SimplePropertyAttribute(alias = "FBuildvoucherType", dbType = Types.VARCHAR)
    public String getBuildVouchertype() {
        return buildVouchertype;
    }

    public void setBuildVouchertype(String buildVouchertype) {
        this.buildVouchertype = buildVouchertype;
    }
}
