package kd.fi.ai;

/**
 * The head of a business (event library) voucher as read from t_ai_bizvoucher: its id, the
 * source bill entity and id, and the GL voucher built from it (0 when none).
 */
public class BusVoucher {

    /**
     * Each field is boxed and starts as null, so any getter returns null until its setter is
     * called.
     */
    private Long id;

    private String sourcebill;

    private Long sourcebillid;

    private Long glvoucherid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSourcebill() {
        return sourcebill;
    }

    public void setSourcebill(String sourcebill) {
        this.sourcebill = sourcebill;
    }

    public Long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public Long getGlvoucherid() {
        return glvoucherid;
    }

    public void setGlvoucherid(Long glvoucherid) {
        this.glvoucherid = glvoucherid;
    }
}
