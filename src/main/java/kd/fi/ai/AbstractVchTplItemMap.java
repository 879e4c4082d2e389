package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * How one item class (accounting dimension) of a template entry gets its value. The sources are
 * tried in this order: a dimension mapping (asstDimMapID), a formula (exp), a conditional
 * directory (vchTplAgrss), a flex mapping (flexMappingid), and last a constant or a bill field.
 * Every dimension-like setting (dimensions, main cash-flow dimensions, business dimensions) keeps
 * its rows in this shape; the class is not abstract, so the rows read back from the template JSON
 * as they were written.
 */
@DataEntityTypeAttribute(name = "AbstractVchTplItemMap")
public class AbstractVchTplItemMap implements Serializable {

    /**
     * Instances are stored serialized, so changing this value stops earlier stored rows from
     * reading back.
     */
    private static final long serialVersionUID = 1L;

    private String itemClass;

    private String itemNumber;

    private String itemName;

    /**
     * The bill field read when the value comes from the bill rather than a constant.
     */
    private String sourceFieldKey;

    private String constType;

    private String constValue;

    private String constName;

    private String exp;

    /**
     * Primitive, so an unset mapping reads as 0, the value meaning none.
     */
    private long asstDimMapID;

    /**
     * Starts at 0, the same as none.
     */
    private Long flexMappingid = 0L;

    private String vchTplAgrssName;

    private VchTplAgrss vchTplAgrss;

    /**
     * Id of the item class (the dimension type).
     */
    @SimplePropertyAttribute(name = "ItemClass")
    public String getItemClass() {
        return itemClass;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    @SimplePropertyAttribute(name = "ItemNumber")
    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    @SimplePropertyAttribute(name = "ItemName")
    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @SimplePropertyAttribute(name = "SourceFieldKey")
    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    /**
     * Java type name of the constant; java.lang.Long makes the constant an id.
     */
    @SimplePropertyAttribute(name = "ConstType")
    public String getConstType() {
        return constType;
    }

    public void setConstType(String constType) {
        this.constType = constType;
    }

    @SimplePropertyAttribute(name = "ConstValue")
    public String getConstValue() {
        return constValue;
    }

    public void setConstValue(String constValue) {
        this.constValue = constValue;
    }

    /**
     * Text of the constant, used instead of the value for text-typed dimensions.
     */
    @SimplePropertyAttribute(name = "ConstName")
    public String getConstName() {
        return constName;
    }

    public void setConstName(String constName) {
        this.constName = constName;
    }

    @SimplePropertyAttribute(name = "Exp")
    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    /**
     * Master id of the dimension mapping (ai_asstdimmaptype); 0 when none is used.
     */
    @SimplePropertyAttribute(name = "AsstDimMapID")
    public long getAsstDimMapID() {
        return asstDimMapID;
    }

    public void setAsstDimMapID(long asstDimMapID) {
        this.asstDimMapID = asstDimMapID;
    }

    /**
     * Id of the flex value mapping; 0 when none is used.
     */
    @SimplePropertyAttribute(name = "FlexMappingid")
    public Long getFlexMappingid() {
        return flexMappingid;
    }

    public void setFlexMappingid(Long flexMappingid) {
        // Null is stored as 0, so the getter never returns null through this class and callers
        // compare with 0 only.
        this.flexMappingid = flexMappingid == null ? 0L : flexMappingid;
    }

    /**
     * Display text of the conditional directory; a blank text means no directory is set.
     */
    @SimplePropertyAttribute(name = "VchTplAgrssName")
    public String getVchTplAgrssName() {
        return vchTplAgrssName;
    }

    public void setVchTplAgrssName(String vchTplAgrssName) {
        this.vchTplAgrssName = vchTplAgrssName;
    }

    /**
     * Kept as a nested object, unlike the simple text properties above.
     */
    @ComplexPropertyAttribute(name = "VchTplAgrss")
    public VchTplAgrss getVchTplAgrss() {
        return vchTplAgrss;
    }

    public void setVchTplAgrss(VchTplAgrss vchTplAgrss) {
        this.vchTplAgrss = vchTplAgrss;
    }
}
