package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Cash-flow setting of a template entry, for the main item and the supplementary item. The source
 * type ("fix", "mapping", "exp", or none with a flex mapping) applies to both; the main item uses
 * the plain properties and the supplementary item the ones prefixed with sup/suppcf.
 */
@DataEntityTypeAttribute(name = "VchTplCashflow")
public class VchTplCashflow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by the main and supplementary item; a blank value leaves only the flex mappings to
     * apply.
     */
    private String sourcetype;

    // main item
    private String sourcefield;

    private long constid;

    /**
     * Fixed rules of the main item for source type "fix"; when empty, constid is used.
     */
    private List<VchTplCashflowConst> vchFixData = new ArrayList<>();

    private long fieldmappingid;

    /**
     * Mapping rows of the main item mapping given by fieldmappingid; without them or exp,
     * sourcefield is read.
     */
    private List<VchMainDataMapping> vchMainDataMapping = new ArrayList<>();

    /**
     * Formula of the main item, for source type "exp".
     */
    private String exp;

    private String description;

    private long flexMainMappingid;

    /**
     * May be null even when flexMainMappingid is set, since its setter keeps null.
     */
    private VchFlexMappingItem mainFlexMapping;

    // supplementary item
    private long suppcfitemid;

    private String supsourcefield;

    private long suppcfid;

    /**
     * Fixed rules of the supplementary item; when empty, suppcfid is used.
     */
    private List<VchTplSuppcfitem> vchFixSuppcfData = new ArrayList<>();

    private long supmappingid;

    /**
     * Mapping rows of the supplementary item mapping given by supmappingid.
     */
    private List<VchSupDataMapping> vchSupDataMapping = new ArrayList<>();

    /**
     * Formula of the supplementary item, for source type "exp".
     */
    private String supexp;

    private String supdescription;

    private long flexSupMappingid;

    /**
     * May be null, like mainFlexMapping.
     */
    private VchFlexMappingItem supFlexMapping;

    @SimplePropertyAttribute(name = "Sourcetype")
    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    /**
     * Bill field of the main item, read for a mapping without mapping rows or expression.
     */
    @SimplePropertyAttribute(name = "Sourcefield")
    public String getSourcefield() {
        return sourcefield;
    }

    public void setSourcefield(String sourcefield) {
        this.sourcefield = sourcefield;
    }

    /**
     * Fixed main item used when there are no fixed rules; 0 when none is set.
     */
    @SimplePropertyAttribute(name = "Constid")
    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    @CollectionPropertyAttribute(name = "VchFixData", collectionItemPropertyType = VchTplCashflowConst.class)
    public List<VchTplCashflowConst> getVchFixData() {
        return vchFixData;
    }

    public void setVchFixData(List<VchTplCashflowConst> vchFixData) {
        // Null becomes an empty list so the rules can be iterated without a check.
        this.vchFixData = vchFixData == null ? new ArrayList<>() : vchFixData;
    }

    /**
     * Id of the main item mapping.
     */
    @SimplePropertyAttribute(name = "Fieldmappingid")
    public long getFieldmappingid() {
        return fieldmappingid;
    }

    public void setFieldmappingid(long fieldmappingid) {
        this.fieldmappingid = fieldmappingid;
    }

    @CollectionPropertyAttribute(name = "VchMainDataMapping", collectionItemPropertyType = VchMainDataMapping.class)
    public List<VchMainDataMapping> getVchMainDataMapping() {
        return vchMainDataMapping;
    }

    public void setVchMainDataMapping(List<VchMainDataMapping> vchMainDataMapping) {
        // Null becomes an empty list; a given list is kept, not copied.
        this.vchMainDataMapping = vchMainDataMapping == null ? new ArrayList<>() : vchMainDataMapping;
    }

    @SimplePropertyAttribute(name = "Exp")
    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    @SimplePropertyAttribute(name = "Description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Id of the flex value mapping of the main item; 0 when none is used.
     */
    @SimplePropertyAttribute(name = "FlexMainMappingid")
    public long getFlexMainMappingid() {
        return flexMainMappingid;
    }

    public void setFlexMainMappingid(long flexMainMappingid) {
        this.flexMainMappingid = flexMainMappingid;
    }

    @ComplexPropertyAttribute(name = "MainFlexMapping")
    public VchFlexMappingItem getMainFlexMapping() {
        return mainFlexMapping;
    }

    public void setMainFlexMapping(VchFlexMappingItem mainFlexMapping) {
        this.mainFlexMapping = mainFlexMapping;
    }

    /**
     * The supplementary item set directly on the entry; 0 when none is set.
     */
    @SimplePropertyAttribute(name = "Suppcfitemid")
    public long getSuppcfitemid() {
        return suppcfitemid;
    }

    /**
     * Not the same as suppcfid, which is the fixed item for source type "fix".
     */
    public void setSuppcfitemid(long suppcfitemid) {
        this.suppcfitemid = suppcfitemid;
    }

    @SimplePropertyAttribute(name = "Supsourcefield")
    public String getSupsourcefield() {
        return supsourcefield;
    }

    public void setSupsourcefield(String supsourcefield) {
        this.supsourcefield = supsourcefield;
    }

    /**
     * Fixed supplementary item used when there are no fixed rules; 0 when none is set.
     */
    @SimplePropertyAttribute(name = "Suppcfid")
    public long getSuppcfid() {
        return suppcfid;
    }

    public void setSuppcfid(long suppcfid) {
        this.suppcfid = suppcfid;
    }

    @CollectionPropertyAttribute(name = "VchFixSuppcfData", collectionItemPropertyType = VchTplSuppcfitem.class)
    public List<VchTplSuppcfitem> getVchFixSuppcfData() {
        return vchFixSuppcfData;
    }

    public void setVchFixSuppcfData(List<VchTplSuppcfitem> vchFixSuppcfData) {
        // Null becomes an empty list, as for the main item's fixed rules.
        this.vchFixSuppcfData = vchFixSuppcfData == null ? new ArrayList<>() : vchFixSuppcfData;
    }

    /**
     * Id of the supplementary item mapping.
     */
    @SimplePropertyAttribute(name = "Supmappingid")
    public long getSupmappingid() {
        return supmappingid;
    }

    public void setSupmappingid(long supmappingid) {
        this.supmappingid = supmappingid;
    }

    @CollectionPropertyAttribute(name = "VchSupDataMapping", collectionItemPropertyType = VchSupDataMapping.class)
    public List<VchSupDataMapping> getVchSupDataMapping() {
        return vchSupDataMapping;
    }

    public void setVchSupDataMapping(List<VchSupDataMapping> vchSupDataMapping) {
        // Null becomes an empty list; a given list is kept, not copied.
        this.vchSupDataMapping = vchSupDataMapping == null ? new ArrayList<>() : vchSupDataMapping;
    }

    @SimplePropertyAttribute(name = "Supexp")
    public String getSupexp() {
        return supexp;
    }

    public void setSupexp(String supexp) {
        this.supexp = supexp;
    }

    @SimplePropertyAttribute(name = "Supdescription")
    public String getSupdescription() {
        return supdescription;
    }

    public void setSupdescription(String supdescription) {
        this.supdescription = supdescription;
    }

    /**
     * Id of the flex value mapping of the supplementary item; 0 when none is used.
     */
    @SimplePropertyAttribute(name = "FlexSupMappingid")
    public long getFlexSupMappingid() {
        return flexSupMappingid;
    }

    public void setFlexSupMappingid(long flexSupMappingid) {
        this.flexSupMappingid = flexSupMappingid;
    }

    @ComplexPropertyAttribute(name = "SupFlexMapping")
    public VchFlexMappingItem getSupFlexMapping() {
        return supFlexMapping;
    }

    public void setSupFlexMapping(VchFlexMappingItem supFlexMapping) {
        this.supFlexMapping = supFlexMapping;
    }
}
