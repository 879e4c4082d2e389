package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Conditional voucher type setting of a template: its rules are tried in order and the first one
 * whose filter holds gives the voucher type.
 */
@DataEntityTypeAttribute(name = "VchTplVoucherTypes")
public class VchTplVoucherTypes implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<VchTplVoucherType> items = new ArrayList<>();

    @CollectionPropertyAttribute(name = "Items", collectionItemPropertyType = VchTplVoucherType.class)
    public List<VchTplVoucherType> getItems() {
        return items;
    }

    public void setItems(List<VchTplVoucherType> items) {
        // Null becomes an empty list, so a setting without rules can still be looped over. A given
        // list is kept, not copied.
        this.items = items == null ? new ArrayList<>() : items;
    }
}
