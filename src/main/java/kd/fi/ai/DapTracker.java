/*
 * Holds one DAP link row as a plain serializable bean whose fields are set one at a time through
 * setters and read back through getters, with no checks or derived values. The only conversion is
 * on the source bill id, which is stored as a primitive while the other ids stay nullable.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.Date;

/**
 * The link between a source bill and the voucher built from it (one row of ai_daptracker): the
 * bill, the template, the accounting org, book type and period, the operations the voucher was
 * built by, and the voucher once saved.
 */
public class DapTracker implements Serializable {

    /**
     * Fixed version id for Java serialization; changing the fields without changing it can break
     * reading copies serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private String billtype;

    /**
     * Primitive, so a link whose bill id was never set or was set to null reads as 0 rather than
     * null.
     */
    private long sourcebillid;

    private String vchtemplateid;

    private Long orgid;

    private Long booktypeid;

    private Long periodid;

    private Date createdate;

    private String oper;

    private String reoper;

    private String customkey;

    /**
     * Boxed, so unlike sourcebillid it can stay null.
     */
    private Long voucherid;

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public long getSourcebillid() {
        return sourcebillid;
    }

    /**
     * Accepts a boxed id but stores a primitive: setSourcebillid(null) followed by
     * getSourcebillid() gives 0.
     */
    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid == null ? 0L : sourcebillid;
    }

    public String getVchtemplateid() {
        return vchtemplateid;
    }

    public void setVchtemplateid(String vchtemplateid) {
        this.vchtemplateid = vchtemplateid;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Long getBooktypeid() {
        return booktypeid;
    }

    public void setBooktypeid(Long booktypeid) {
        this.booktypeid = booktypeid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }

    public String getCustomkey() {
        return customkey;
    }

    public void setCustomkey(String customkey) {
        this.customkey = customkey;
    }

    public Long getVoucherid() {
        return voucherid;
    }

    public void setVoucherid(Long voucherid) {
        this.voucherid = voucherid;
    }
}
