package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Conditional account setting of a template entry: its rules are tried in order and the first
 * one whose filter holds gives the account.
 */
@DataEntityTypeAttribute(name = "VchTplAcccounts")
public class VchTplAcccounts implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * List order is the order in which rules are tried. A rule with an empty filter always holds,
     * so no rule after it is ever reached.
     */
    private List<VchTplAccount> items = new ArrayList<>();

    @CollectionPropertyAttribute(name = "Items", collectionItemPropertyType = VchTplAccount.class)
    public List<VchTplAccount> getItems() {
        return items;
    }

    public void setItems(List<VchTplAccount> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }
}
