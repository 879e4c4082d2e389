package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Conditional dimension setting: its rules are tried in order and the first one whose filter
 * holds gives the item. Besides the template JSON it is also stored as plain JSON text (the
 * directory setting of a common dimension).
 */
@DataEntityTypeAttribute(name = "VchTplAgrss")
public class VchTplAgrss implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Order matters: the first rule whose filter holds wins, so an unconditional rule hides every
     * rule after it.
     */
    private List<VchTplAgrs> items = new ArrayList<>();

    @CollectionPropertyAttribute(name = "Items", collectionItemPropertyType = VchTplAgrs.class)
    public List<VchTplAgrs> getItems() {
        return items;
    }

    public void setItems(List<VchTplAgrs> items) {
        // Null becomes an empty list; a given list is kept as is.
        this.items = items == null ? new ArrayList<>() : items;
    }
}
