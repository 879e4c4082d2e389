/*
 * Carries one middle-table row as a plain bean with setters and getters only, with no checks or
 * defaults. The ids mix boxed and primitive types: sourcebillid, bookTypeId, periodId and
 * voucherid may be null, while orgId and bizvoucherid are primitives that read 0 until set.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * One row of the business voucher middle table (ai_midlebizvoucher): a GL voucher saved for a
 * bill whose business (event library) voucher is built later, with what is needed to build it.
 */
public class MidleBizVoucher {

    private Long sourcebillid;

    private String billtype;

    private String vchtemplateid;

    private Long bookTypeId;

    /**
     * Stored by reference, so the setter, the getter and the caller share one Date object, and
     * changing that object later changes this row too.
     */
    private Date createTime;

    /**
     * Primitive long, so setOrgId needs a real value; passing a null Long fails with a
     * NullPointerException on unboxing.
     */
    private long orgId;

    private Long periodId;

    private String opr;

    private String reoper;

    private String sourcebillno;

    private Long voucherid;

    private long bizvoucherid;

    public Long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public String getVchtemplateid() {
        return vchtemplateid;
    }

    public void setVchtemplateid(String vchtemplateid) {
        this.vchtemplateid = vchtemplateid;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }

    public String getSourcebillno() {
        return sourcebillno;
    }

    public void setSourcebillno(String sourcebillno) {
        this.sourcebillno = sourcebillno;
    }

    public Long getVoucherid() {
        return voucherid;
    }

    public void setVoucherid(Long voucherid) {
        this.voucherid = voucherid;
    }

    public long getBizvoucherid() {
        return bizvoucherid;
    }

    /**
     * Passing a null Long here fails on unboxing, unlike setVoucherid, which keeps null.
     */
    public void setBizvoucherid(long bizvoucherid) {
        this.bizvoucherid = bizvoucherid;
    }
}
