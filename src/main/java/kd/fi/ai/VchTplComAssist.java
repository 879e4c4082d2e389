/*
 * Holds the common dimension rows of a template entry; unlike the other item-class holders, its
 * ItemClassMaps collection carries VchComAssistEntryInfo rows, not AbstractVchTplItemMap.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Common dimension setting of a template entry: one row per common dimension.
 */
@DataEntityTypeAttribute(name = "VchTplComAssist")
public class VchTplComAssist implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<VchComAssistEntryInfo> itemClassMaps = new ArrayList<>();

    @CollectionPropertyAttribute(name = "ItemClassMaps", collectionItemPropertyType = VchComAssistEntryInfo.class)
    public List<VchComAssistEntryInfo> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<VchComAssistEntryInfo> itemClassMaps) {
        // A null list turns into a new empty list, so getItemClassMaps never yields null; any
        // other list is kept by reference.
        this.itemClassMaps = itemClassMaps == null ? new ArrayList<>() : itemClassMaps;
    }
}
