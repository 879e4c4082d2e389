package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Account setting of a template entry. The source type says where the account comes from: "fix"
 * (a fixed account, by id or, for hand input, by number), "mapping" (an account mapping with its
 * factor maps), "exp" (a formula), "conditionexp" (conditional rules) or "commonmapping" (a flex
 * value mapping).
 */
@DataEntityTypeAttribute(name = "VchTplAccts")
public class VchTplAccts implements Serializable {

    /**
     * Fixed stream id: instances serialized earlier stay readable only while it stays 1 and the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String sourcetype;

    /**
     * "0" when the fixed account is chosen by id; otherwise its number is typed in.
     */
    private String handinput;

    /**
     * Account id for source type "fix" when handinput is "0".
     */
    private long constid;

    /**
     * Typed-in account number for source type "fix" when handinput is not "0".
     */
    private String acctNumber;

    /**
     * Formula giving the account for source type "exp".
     */
    private String exp;

    /**
     * Master id of the account mapping type (ai_accountmaptype).
     */
    private long mappingid;

    /**
     * Factor maps of the account mapping given by mappingid; never null, since the setter replaces
     * null.
     */
    private List<VchTplAcctFactorMap> factorMaps = new ArrayList<>();

    private long flexMappingId;

    /**
     * Details of the flex mapping given by flexMappingId; may be null, as its setter keeps null.
     */
    private VchFlexMappingItem flexMappingItem;

    @SimplePropertyAttribute(name = "Sourcetype")
    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    @SimplePropertyAttribute(name = "Handinput")
    public String getHandinput() {
        return handinput;
    }

    public void setHandinput(String handinput) {
        this.handinput = handinput;
    }

    @SimplePropertyAttribute(name = "Constid")
    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    @SimplePropertyAttribute(name = "AcctNumber")
    public String getAcctNumber() {
        return acctNumber;
    }

    public void setAcctNumber(String acctNumber) {
        this.acctNumber = acctNumber;
    }

    @SimplePropertyAttribute(name = "Exp")
    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    @SimplePropertyAttribute(name = "Mappingid")
    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    @CollectionPropertyAttribute(name = "FactorMaps", collectionItemPropertyType = VchTplAcctFactorMap.class)
    public List<VchTplAcctFactorMap> getFactorMaps() {
        return factorMaps;
    }

    public void setFactorMaps(List<VchTplAcctFactorMap> factorMaps) {
        // Null becomes an empty list so callers can iterate without a check; a given list is kept,
        // not copied.
        this.factorMaps = factorMaps == null ? new ArrayList<>() : factorMaps;
    }

    /**
     * Id of the flex value mapping; a nonzero id takes precedence over the source type.
     */
    @SimplePropertyAttribute(name = "FlexMappingId")
    public long getFlexMappingId() {
        return flexMappingId;
    }

    public void setFlexMappingId(long flexMappingId) {
        this.flexMappingId = flexMappingId;
    }

    @ComplexPropertyAttribute(name = "FlexMappingItem")
    public VchFlexMappingItem getFlexMappingItem() {
        return flexMappingItem;
    }

    public void setFlexMappingItem(VchFlexMappingItem flexMappingItem) {
        this.flexMappingItem = flexMappingItem;
    }
}
