package kd.fi.ai.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.dap.DapConfig;

/**
 * A source bill entity of a generation run: its number and name, the event class when the bills
 * are external data, its application, the bills to build, the templates to build them with, its
 * DAP configuration, how its GL vouchers are combined, and the build plug-ins registered for it.
 */
public class SourceBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private LocaleString billName;

    private long eventClassID;

    private String bizAppId;

    private String bizAppName;

    /**
     * setBillIds stores the given set itself, not a copy, so later changes the caller makes to
     * that set show here; null is accepted.
     */
    private Set<Object> billIds = new HashSet<>();

    /**
     * Has no setter. Callers fill it through the getter, and the LinkedHashMap keeps templates in
     * the order they were added.
     */
    private final Map<String, VCHTemplate> vchTemplates = new LinkedHashMap<>();

    /**
     * Stays UnKnown until setCyType is called.
     */
    private SourceBillCyType cyType = SourceBillCyType.UnKnown;

    private boolean ignoreBillNetControl;

    private boolean hsCalculate;

    private boolean ignorebillstatus;

    /**
     * Null until set; nothing here supplies a default union type.
     */
    private GLVoucherUnionType unionType;

    private String unionFields;

    private DapConfig config;

    private boolean multiDap;

    private boolean ignoreTemplateUnique;

    private String mergeCode;

    private Plugin vchExtPluginDefine;

    /**
     * Has no setter. Callers add plug-in definitions through the getter, and the list keeps their
     * insertion order.
     */
    private final List<Plugin> pluginDefines = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public LocaleString getBillName() {
        return billName;
    }

    public void setBillName(LocaleString billName) {
        this.billName = billName;
    }

    /**
     * The event class of external data bills, 0 for ordinary bills.
     */
    public long getEventClassID() {
        return eventClassID;
    }

    public void setEventClassID(long eventClassID) {
        this.eventClassID = eventClassID;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppName() {
        return bizAppName;
    }

    public void setBizAppName(String bizAppName) {
        this.bizAppName = bizAppName;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    /**
     * The templates of the run for this entity, by template id.
     */
    public Map<String, VCHTemplate> getVchTemplates() {
        // Returns the live map, so puts and removes made by a caller change this entity's
        // templates.
        return vchTemplates;
    }

    public SourceBillCyType getCyType() {
        return cyType;
    }

    public void setCyType(SourceBillCyType cyType) {
        this.cyType = cyType;
    }

    public boolean isIgnoreBillNetControl() {
        return ignoreBillNetControl;
    }

    public void setIgnoreBillNetControl(boolean ignoreBillNetControl) {
        this.ignoreBillNetControl = ignoreBillNetControl;
    }

    public boolean isHsCalculate() {
        return hsCalculate;
    }

    public void setHsCalculate(boolean hsCalculate) {
        this.hsCalculate = hsCalculate;
    }

    /**
     * Whether the bills are built whatever their status.
     */
    public boolean isIgnorebillstatus() {
        return ignorebillstatus;
    }

    public void setIgnorebillstatus(boolean ignorebillstatus) {
        this.ignorebillstatus = ignorebillstatus;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public String getUnionFields() {
        return unionFields;
    }

    public void setUnionFields(String unionFields) {
        this.unionFields = unionFields;
    }

    public DapConfig getConfig() {
        return config;
    }

    public void setConfig(DapConfig config) {
        this.config = config;
    }

    /**
     * Whether a bill may get several vouchers (one per template).
     */
    public boolean isMultiDap() {
        return multiDap;
    }

    public void setMultiDap(boolean multiDap) {
        this.multiDap = multiDap;
    }

    public boolean isIgnoreTemplateUnique() {
        return ignoreTemplateUnique;
    }

    public void setIgnoreTemplateUnique(boolean ignoreTemplateUnique) {
        this.ignoreTemplateUnique = ignoreTemplateUnique;
    }

    public String getMergeCode() {
        return mergeCode;
    }

    public void setMergeCode(String mergeCode) {
        this.mergeCode = mergeCode;
    }

    /**
     * The voucher plug-in of the entity (numbering, saving and deleting GL vouchers).
     */
    public Plugin getVchExtPluginDefine() {
        return vchExtPluginDefine;
    }

    public void setVchExtPluginDefine(Plugin vchExtPluginDefine) {
        this.vchExtPluginDefine = vchExtPluginDefine;
    }

    /**
     * The build plug-ins of the entity, in the order they run.
     */
    public List<Plugin> getPluginDefines() {
        // Returns the live list that BuildVchPlugProxy is built from; its order is the order the
        // events fire in.
        return pluginDefines;
    }
}
