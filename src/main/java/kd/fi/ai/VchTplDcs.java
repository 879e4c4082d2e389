package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Conditional debit/credit setting of a template entry: its rules are tried in order and the first
 * one whose filter holds gives the direction.
 */
@DataEntityTypeAttribute(name = "VchTplDcs")
public class VchTplDcs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Never null; an empty list gives no direction by condition.
     */
    private List<VchTplDc> items = new ArrayList<>();

    @CollectionPropertyAttribute(name = "Items", collectionItemPropertyType = VchTplDc.class)
    public List<VchTplDc> getItems() {
        return items;
    }

    public void setItems(List<VchTplDc> items) {
        // Null becomes an empty list; a given list is kept as is.
        this.items = items == null ? new ArrayList<>() : items;
    }
}
