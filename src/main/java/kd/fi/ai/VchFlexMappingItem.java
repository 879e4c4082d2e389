/*
 * Holds one flex value mapping setting as a serializable model: a description plus the list of
 * VchSingleFlexMapping rows that say how each input dimension is filled, with each property named
 * for the data-entity serializer by its attribute.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Flex (multi-dimension) value mapping setting of a template item: how each input dimension of the
 * mapping is filled.
 */
@DataEntityTypeAttribute(name = "VchFlexMappingItem")
public class VchFlexMappingItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String desc;

    private List<VchSingleFlexMapping> dataCol = new ArrayList<>();

    @SimplePropertyAttribute(name = "Desc")
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @CollectionPropertyAttribute(name = "DataCol", collectionItemPropertyType = VchSingleFlexMapping.class)
    public List<VchSingleFlexMapping> getDataCol() {
        return dataCol;
    }

    /**
     * A null list is replaced by an empty one, so getDataCol never returns null and callers can
     * iterate it without a null check.
     */
    public void setDataCol(List<VchSingleFlexMapping> dataCol) {
        this.dataCol = dataCol == null ? new ArrayList<>() : dataCol;
    }
}
