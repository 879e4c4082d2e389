/*
 * Holds one period as a serializable bean whose fields are only set and read, with no check that
 * begindate comes before enddate.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.Date;

/**
 * An accounting period (bd_period): its name and first and last day.
 */
public class Period implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so a period whose id was never set reads id 0.
     */
    private long id;

    private String name;

    private Date begindate;

    private Date enddate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBegindate() {
        return begindate;
    }

    public void setBegindate(Date begindate) {
        this.begindate = begindate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }
}
