package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The entry sort of a voucher template set field by field; kept as JSON text in the template's
 * newsortorder field and taking precedence over the entry order of the template.
 */
public class VchTplEntryNewSortOption implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Never null: both lists start empty and both setters turn null into a new empty list, so
     * callers can iterate without a null check.
     */
    private List<String> sortFields = new ArrayList<>();

    private List<String> descFields = new ArrayList<>();

    /**
     * Voucher entry fields to sort by, the first one first, e.g. "dc" or "account.number".
     */
    public List<String> getSortFields() {
        return sortFields;
    }

    public void setSortFields(List<String> sortFields) {
        this.sortFields = sortFields == null ? new ArrayList<>() : sortFields;
    }

    /**
     * The sort fields that sort in descending order; the others sort in ascending order.
     */
    public List<String> getDescFields() {
        return descFields;
    }

    public void setDescFields(List<String> descFields) {
        // The given list is kept as it is, so later changes to it show in this option.
        this.descFields = descFields == null ? new ArrayList<>() : descFields;
    }
}
