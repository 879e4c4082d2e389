/*
 * Holds the dimension setting of a template entry as data entity properties, which the template
 * JSON serializer reads and writes through the annotated getters and setters. VchTplDcBinder
 * writes the class under its type name, VchTplAsst. Both list setters turn null into an empty
 * list, so the list getters never return null, while the flex mapping item stays null until one is
 * set.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Dimension setting of a template entry: one row per item class, the factor sources the dimension
 * mappings read, and the flex mapping setting.
 */
@DataEntityTypeAttribute(name = "VchTplAsst")
public class VchTplAsst implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();

    private List<VchTplAsstDimFactorSource> asstFactors = new ArrayList<>();

    private VchFlexMappingItem flexMappingItem;

    /**
     * Each row is typed as AbstractVchTplItemMap, the item type this collection declares.
     */
    @CollectionPropertyAttribute(name = "ItemClassMaps", collectionItemPropertyType = AbstractVchTplItemMap.class)
    public List<AbstractVchTplItemMap> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        // The list passed in is kept itself, not copied, so the caller's later changes show here;
        // null becomes a fresh empty list.
        this.itemClassMaps = itemClassMaps == null ? new ArrayList<>() : itemClassMaps;
    }

    @CollectionPropertyAttribute(name = "AsstFactors", collectionItemPropertyType = VchTplAsstDimFactorSource.class)
    public List<VchTplAsstDimFactorSource> getAsstFactors() {
        return asstFactors;
    }

    public void setAsstFactors(List<VchTplAsstDimFactorSource> asstFactors) {
        this.asstFactors = asstFactors == null ? new ArrayList<>() : asstFactors;
    }

    /**
     * Unlike the lists, this may be null: the setter stores null as given and no default is ever
     * created.
     */
    @ComplexPropertyAttribute(name = "FlexMappingItem")
    public VchFlexMappingItem getFlexMappingItem() {
        return flexMappingItem;
    }

    public void setFlexMappingItem(VchFlexMappingItem flexMappingItem) {
        this.flexMappingItem = flexMappingItem;
    }
}
