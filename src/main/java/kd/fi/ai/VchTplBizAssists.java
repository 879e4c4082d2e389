/*
 * Wraps the business dimension rows of a template entry in one collection property, ItemClassMaps,
 * written to JSON under the type name VchTplBizAssists.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Business dimension setting of a template entry: one row per item class.
 */
@DataEntityTypeAttribute(name = "VchTplBizAssists")
public class VchTplBizAssists implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();

    @CollectionPropertyAttribute(name = "ItemClassMaps", collectionItemPropertyType = AbstractVchTplItemMap.class)
    public List<AbstractVchTplItemMap> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        // A null list is replaced by a new empty one, so getItemClassMaps never returns null; any
        // other list is kept by reference, not copied.
        this.itemClassMaps = itemClassMaps == null ? new ArrayList<>() : itemClassMaps;
    }
}
