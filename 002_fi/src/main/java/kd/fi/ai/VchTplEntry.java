package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One entry row of a voucher template: which source entity feeds it, whether it is used, merged
 * and balanced automatically, and how its explanation, account, amounts and dimensions are taken.
 */
@DataEntityTypeAttribute(name = "VchTplEntry")
public class VchTplEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private int seq;

    private boolean isuse = true;

    private String belongSource;

    private String belongSources;

    private String vchEntryTypeName;

    private boolean needMerge;

    private boolean autoBal;

    private String explanationSet;

    private VchTplAccts acctsSet = new VchTplAccts();

    private String localAmountSet;

    private String oriAmountSet;

    private VchTplAsst asst = new VchTplAsst();

    private VchTplMainAsst mainAsst = new VchTplMainAsst();

    @SimplePropertyAttribute(name = "Id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Row number of the entry in the template, shown in messages.
     */
    @SimplePropertyAttribute(name = "Seq")
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Entries not in use build no voucher entry.
     */
    @SimplePropertyAttribute(name = "Isuse")
    public boolean getIsuse() {
        return isuse;
    }

    public void setIsuse(boolean isuse) {
        this.isuse = isuse;
    }

    /**
     * The bill the entry's rows come from; blank, like belongSources, for the template's own source
     * bill.
     */
    @SimplePropertyAttribute(name = "BelongSource")
    public String getBelongSource() {
        return belongSource;
    }

    public void setBelongSource(String belongSource) {
        this.belongSource = belongSource;
    }

    /**
     * The related bill the entry's rows come from, when the template has several related bills.
     */
    @SimplePropertyAttribute(name = "BelongSources")
    public String getBelongSources() {
        return belongSources;
    }

    public void setBelongSources(String belongSources) {
        this.belongSources = belongSources;
    }

    /**
     * Display name of the source entity (header or entry) the rows are read from.
     */
    @SimplePropertyAttribute(name = "VchEntryTypeName")
    public String getVchEntryTypeName() {
        return vchEntryTypeName;
    }

    public void setVchEntryTypeName(String vchEntryTypeName) {
        this.vchEntryTypeName = vchEntryTypeName;
    }

    @SimplePropertyAttribute(name = "NeedMerge")
    public boolean isNeedMerge() {
        return needMerge;
    }

    public void setNeedMerge(boolean needMerge) {
        this.needMerge = needMerge;
    }

    /**
     * Whether the entry takes the difference that balances the voucher.
     */
    @SimplePropertyAttribute(name = "AutoBal")
    public boolean isAutoBal() {
        return autoBal;
    }

    public void setAutoBal(boolean autoBal) {
        this.autoBal = autoBal;
    }

    /**
     * The explanation (text with field placeholders) of the entry.
     */
    @SimplePropertyAttribute(name = "ExplanationSet")
    public String getExplanationSet() {
        return explanationSet;
    }

    public void setExplanationSet(String explanationSet) {
        this.explanationSet = explanationSet;
    }

    @ComplexPropertyAttribute(name = "AcctsSet")
    public VchTplAccts getAcctsSet() {
        return acctsSet;
    }

    public void setAcctsSet(VchTplAccts acctsSet) {
        this.acctsSet = acctsSet == null ? new VchTplAccts() : acctsSet;
    }

    /**
     * The local currency amount (a bill field or a formula).
     */
    @SimplePropertyAttribute(name = "LocalAmountSet")
    public String getLocalAmountSet() {
        return localAmountSet;
    }

    public void setLocalAmountSet(String localAmountSet) {
        this.localAmountSet = localAmountSet;
    }

    /**
     * The original currency amount (a bill field or a formula).
     */
    @SimplePropertyAttribute(name = "OriAmountSet")
    public String getOriAmountSet() {
        return oriAmountSet;
    }

    public void setOriAmountSet(String oriAmountSet) {
        this.oriAmountSet = oriAmountSet;
    }

    @ComplexPropertyAttribute(name = "Asst")
    public VchTplAsst getAsst() {
        return asst;
    }

    public void setAsst(VchTplAsst asst) {
        this.asst = asst == null ? new VchTplAsst() : asst;
    }

    @ComplexPropertyAttribute(name = "MainAsst")
    public VchTplMainAsst getMainAsst() {
        return mainAsst;
    }

    public void setMainAsst(VchTplMainAsst mainAsst) {
        this.mainAsst = mainAsst == null ? new VchTplMainAsst() : mainAsst;
    }
}
