/*
 * Holds the entry rows of one business group of a voucher template as the VchEntrys collection,
 * filled through setVchEntrys.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * A business group of a voucher template and its entry rows.
 */
@DataEntityTypeAttribute(name = "VchTplBizGroup")
public class VchTplBizGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<VchTplEntry> vchEntrys = new ArrayList<>();

    @CollectionPropertyAttribute(name = "VchEntrys", collectionItemPropertyType = VchTplEntry.class)
    public List<VchTplEntry> getVchEntrys() {
        return vchEntrys;
    }

    public void setVchEntrys(List<VchTplEntry> vchEntrys) {
        // Null becomes an empty list, which keeps the getter non-null; any other list is stored as
        // given.
        this.vchEntrys = vchEntrys == null ? new ArrayList<>() : vchEntrys;
    }
}
