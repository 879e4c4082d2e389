/*
 * Holds a voucher type's values in a serializable bean whose getters and setters store and return
 * its four fields unchanged, with no checks or conversion.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * A GL voucher type (bd_vouchertype): number, name and the org that created it.
 */
public class VoucherType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until set, unlike orgid, which reads 0 when never set.
     */
    private Long id;

    private String number;

    private String name;

    private long orgid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }
}
