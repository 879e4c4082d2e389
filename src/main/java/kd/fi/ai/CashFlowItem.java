package kd.fi.ai;

import java.io.Serializable;

/**
 * A cash flow item (gl_cashflowitem): whether it is a supplementary item and its direction ("i"
 * inflow, "o" outflow).
 */
public class CashFlowItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so the id reads 0 until it is set.
     */
    private long id;

    private String number;

    private boolean supItem;

    /**
     * Any string is accepted here. Nothing limits it to "i" or "o".
     */
    private String direction;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isSupItem() {
        return supItem;
    }

    public void setSupItem(boolean supItem) {
        this.supItem = supItem;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
