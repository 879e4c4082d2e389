/*
 * Holds one detail row of a user permission as a plain mutable bean, with no checks, defaults or
 * conversions: each value set through a setter is returned unchanged by its getter, and every
 * field is null until set.
 */
package kd.fi.ai;

/**
 * One detail row of a user permission (perm_userperm) as the permission upgrade reads it.
 */
public class permUserperm {
    private String id;
    private Long dimid;
    private String dimtype;
    /**
     * Kept as text rather than a boolean, so whatever string is stored is returned as is.
     */
    private String includesub;
    private Long userfield;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getDimid() {
        return dimid;
    }

    public void setDimid(Long dimid) {
        this.dimid = dimid;
    }

    public String getDimtype() {
        return dimtype;
    }

    public void setDimtype(String dimtype) {
        this.dimtype = dimtype;
    }

    public String getIncludesub() {
        return includesub;
    }

    public void setIncludesub(String includesub) {
        this.includesub = includesub;
    }

    public Long getUserfield() {
        return userfield;
    }

    public void setUserfield(Long userfield) {
        this.userfield = userfield;
    }
}
