// Stand-in for the host platform: a voucher as voucher events carry it.
package kd.bos.ext.fi.ai;

public class Voucher {
    private long id;
    private String voucherNo;
    private String reoper;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }
}
