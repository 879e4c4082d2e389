package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * A conditional formula: its rules are tried in order and the first one whose filter holds gives
 * the value.
 */
@DataEntityTypeAttribute(name = "VchFormulaFilterset")
public class VchFormulaFilterset implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * List order is the order in which rules are tried, so a rule with an empty filter hides every
     * rule after it.
     */
    private List<VchFormulaFilterSetRow> items = new ArrayList<>();

    @CollectionPropertyAttribute(name = "Items", collectionItemPropertyType = VchFormulaFilterSetRow.class)
    public List<VchFormulaFilterSetRow> getItems() {
        return items;
    }

    public void setItems(List<VchFormulaFilterSetRow> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }
}
