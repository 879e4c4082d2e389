package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * A voucher template (ai_vchtemplate) as a model: header settings (source bill, event class, books,
 * organization field, filter, dates, related bills, union, entry order and merge) and its business
 * groups with their entries. The model is kept as JSON text in the template's fxml field; the
 * multilingual texts are also kept per language in fxmllang. The id, the build-business-voucher flag
 * and the new entry sort are fields of the template row and are set on the model after reading.
 */
@DataEntityTypeAttribute(name = "VCHTemplate")
public class VCHTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key of the fxml text in the map serializeToString returns.
     */
    public static final String KEY_JSON = "json";

    private static final String LANG_DESCRIPTION = "Description";

    private String id;

    private boolean buildbizvoucher;

    private VchTplEntryNewSortOption entryNewSortOption;

    /**
     * Never null: the setter replaces null with an empty LocaleString, and serializeToString
     * iterates it without a null check.
     */
    private LocaleString description = new LocaleString();

    private String sourceBill;

    private boolean event;

    private long eventClassId;

    private long acctTableId;

    private List<Long> bookTypeIds = new ArrayList<>();

    private String acctOrgSet;

    private VchTplExpression filterSet;

    private String bizDateSet;

    private VchExpireDate bizDateSet2;

    private String vchDateSet;

    private VchExpireDate vchDateSet2;

    private String relationshipSourcebill;

    private List<String> relationshipSourcebillcol = new ArrayList<>();

    private String sourceField;

    private String targetField;

    private Map<String, String> sourceAndTargetFieldcol = new HashMap<>();

    private GLVoucherUnionType unionType = GLVoucherUnionType.Single;

    private VchTplEntryOrder entryOrder;

    private VchTplEntryMergeOption entryMergeOption = new VchTplEntryMergeOption();

    private List<VchTplBizGroup> bizGroups = new ArrayList<>();

    private VchTplVoucherTypes voucherTypes = new VchTplVoucherTypes();

    private String vchDescriptionSet;

    private String referenceSet;

    private String creatorSet;

    private Map<String, String> expandFieldSet = new HashMap<>();

    /**
     * Reads a template from its fxml text. langJsons, the value of fxmllang (per language the JSON
     * text of the multilingual texts), may be null; when given, its texts replace those of the
     * same language in the fxml text. Returns null for a blank text.
     */
    public static VCHTemplate deserializeFromString(String json, ILocaleValue<String> langJsons) {
        // The root of the text must be a VCHTemplate; a text whose root is another type makes this
        // cast throw ClassCastException.
        VCHTemplate template = (VCHTemplate) newSerializer().deserializeFromString(json, null);
        // The language texts are applied after the fxml text is read, so for a language found in
        // both, the fxmllang text wins. Languages found only in the fxml text keep their value.
        if (template != null && langJsons != null) {
            template.readLangJsons(langJsons);
        }
        return template;
    }

    /**
     * Writes the template: the entry KEY_JSON holds the fxml text, and one entry per language (keyed
     * by the language) holds the JSON text of that language's multilingual texts, the values of
     * fxmllang.
     */
    public Map<String, String> serializeToString() {
        Map<String, String> result = new HashMap<>(4);
        // Description is an annotated property, so it is written into this text as well as into
        // the per-language entries below.
        result.put(KEY_JSON, newSerializer().serializeToString(this, null));
        // Language keys share this map with KEY_JSON, so no language key may equal "json". With an
        // empty description the map holds only the KEY_JSON entry.
        for (Map.Entry<String, String> text : description.entrySet()) {
            Map<String, String> langTexts = new HashMap<>(2);
            // Only the description is written per language. readLangJsons reads back the same
            // LANG_DESCRIPTION key, so adding a multilingual text means changing both methods.
            langTexts.put(LANG_DESCRIPTION, text.getValue());
            result.put(text.getKey(), SerializationUtils.toJsonString(langTexts));
        }
        return result;
    }

    /**
     * Reading and writing each build their own serializer with the same binder. Text written with
     * one binder is read back only by the same binder.
     */
    private static DcJsonSerializer newSerializer() {
        return new DcJsonSerializer(new VchTplDcBinder());
    }

    private void readLangJsons(ILocaleValue<String> langJsons) {
        for (Map.Entry<String, String> langJson : langJsons.entrySet()) {
            // A blank value is skipped, so that language keeps the description read from the fxml
            // text.
            if (StringUtils.isBlank(langJson.getValue())) {
                continue;
            }
            Map<?, ?> langTexts = SerializationUtils.fromJsonString(langJson.getValue(), Map.class);
            // Keys other than Description in the language JSON are ignored.
            Object text = langTexts.get(LANG_DESCRIPTION);
            // A language JSON without Description leaves that language as it was. A non-string
            // value is stored through toString.
            if (text != null) {
                description.put(langJson.getKey(), text.toString());
            }
        }
    }

    /**
     * Id of the template row; not part of the fxml text.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Whether the template builds business vouchers; a field of the template row, not part of the
     * fxml text.
     */
    public boolean isBuildbizvoucher() {
        return buildbizvoucher;
    }

    public void setBuildbizvoucher(boolean buildbizvoucher) {
        this.buildbizvoucher = buildbizvoucher;
    }

    /**
     * The new entry sort, from the template row's newsortorder field; not part of the fxml text.
     */
    public VchTplEntryNewSortOption getEntryNewSortOption() {
        return entryNewSortOption;
    }

    public void setEntryNewSortOption(VchTplEntryNewSortOption entryNewSortOption) {
        this.entryNewSortOption = entryNewSortOption;
    }

    @SimplePropertyAttribute(name = "Description")
    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description == null ? new LocaleString() : description;
    }

    /**
     * The bill entity the template builds vouchers from.
     */
    @SimplePropertyAttribute(name = "SourceBill")
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    /**
     * Whether the template builds vouchers from accounting events of the event class.
     */
    @SimplePropertyAttribute(name = "Event")
    public boolean isEvent() {
        return event;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }

    /**
     * The event class of the source data; 0 for a plain bill.
     */
    @SimplePropertyAttribute(name = "EventClassId")
    public long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(long eventClassId) {
        this.eventClassId = eventClassId;
    }

    @SimplePropertyAttribute(name = "AcctTableId")
    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    /**
     * The book types the template applies to; empty for every book type.
     */
    @CollectionPropertyAttribute(name = "BookTypeIds", collectionItemPropertyType = Long.class)
    public List<Long> getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(List<Long> bookTypeIds) {
        // The list and map setters turn null into an empty collection, so their getters never
        // return null.
        this.bookTypeIds = bookTypeIds == null ? new ArrayList<>() : bookTypeIds;
    }

    /**
     * The bill field that gives the organization of the book.
     */
    @SimplePropertyAttribute(name = "AcctOrgSet")
    public String getAcctOrgSet() {
        return acctOrgSet;
    }

    public void setAcctOrgSet(String acctOrgSet) {
        this.acctOrgSet = acctOrgSet;
    }

    /**
     * The condition a bill must meet to use the template; null for none.
     */
    @ComplexPropertyAttribute(name = "FilterSet")
    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }

    /**
     * The business date as a bill field (or newdate/lastdate), used when bizDateSet2 is not set.
     */
    @SimplePropertyAttribute(name = "BizDateSet")
    public String getBizDateSet() {
        return bizDateSet;
    }

    public void setBizDateSet(String bizDateSet) {
        this.bizDateSet = bizDateSet;
    }

    @ComplexPropertyAttribute(name = "BizDateSet2")
    public VchExpireDate getBizDateSet2() {
        return bizDateSet2;
    }

    public void setBizDateSet2(VchExpireDate bizDateSet2) {
        this.bizDateSet2 = bizDateSet2;
    }

    /**
     * The voucher date as a bill field (or newdate/lastdate), used when vchDateSet2 is not set.
     */
    @SimplePropertyAttribute(name = "VchDateSet")
    public String getVchDateSet() {
        return vchDateSet;
    }

    public void setVchDateSet(String vchDateSet) {
        this.vchDateSet = vchDateSet;
    }

    @ComplexPropertyAttribute(name = "VchDateSet2")
    public VchExpireDate getVchDateSet2() {
        return vchDateSet2;
    }

    public void setVchDateSet2(VchExpireDate vchDateSet2) {
        this.vchDateSet2 = vchDateSet2;
    }

    /**
     * The related bill whose rows some entries read.
     */
    @SimplePropertyAttribute(name = "RelationshipSourcebill")
    public String getRelationshipSourcebill() {
        return relationshipSourcebill;
    }

    public void setRelationshipSourcebill(String relationshipSourcebill) {
        this.relationshipSourcebill = relationshipSourcebill;
    }

    /**
     * The related bills, when the template reads several.
     */
    @CollectionPropertyAttribute(name = "RelationshipSourcebillcol", collectionItemPropertyType = String.class)
    public List<String> getRelationshipSourcebillcol() {
        return relationshipSourcebillcol;
    }

    public void setRelationshipSourcebillcol(List<String> relationshipSourcebillcol) {
        this.relationshipSourcebillcol = relationshipSourcebillcol == null ? new ArrayList<>() : relationshipSourcebillcol;
    }

    /**
     * The source bill field that links to the related bill.
     */
    @SimplePropertyAttribute(name = "SourceField")
    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    /**
     * The related bill field that the source field links to.
     */
    @SimplePropertyAttribute(name = "TargetField")
    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    /**
     * The links to several related bills: per key, the JSON text of a map from bill to field.
     */
    @SimplePropertyAttribute(name = "SourceAndTargetFieldcol")
    public Map<String, String> getSourceAndTargetFieldcol() {
        return sourceAndTargetFieldcol;
    }

    public void setSourceAndTargetFieldcol(Map<String, String> sourceAndTargetFieldcol) {
        this.sourceAndTargetFieldcol = sourceAndTargetFieldcol == null ? new HashMap<>() : sourceAndTargetFieldcol;
    }

    @SimplePropertyAttribute(name = "UnionType")
    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    /**
     * Unlike the collection setters, this one keeps null as is, although the field starts as
     * Single.
     */
    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    /**
     * The built-in entry sort; null for none.
     */
    @SimplePropertyAttribute(name = "EntryOrder")
    public VchTplEntryOrder getEntryOrder() {
        return entryOrder;
    }

    public void setEntryOrder(VchTplEntryOrder entryOrder) {
        this.entryOrder = entryOrder;
    }

    @ComplexPropertyAttribute(name = "EntryMergeOption")
    public VchTplEntryMergeOption getEntryMergeOption() {
        return entryMergeOption;
    }

    public void setEntryMergeOption(VchTplEntryMergeOption entryMergeOption) {
        // Null is kept as is here, although the field starts with an empty option.
        this.entryMergeOption = entryMergeOption;
    }

    @CollectionPropertyAttribute(name = "BizGroups", collectionItemPropertyType = VchTplBizGroup.class)
    public List<VchTplBizGroup> getBizGroups() {
        return bizGroups;
    }

    public void setBizGroups(List<VchTplBizGroup> bizGroups) {
        this.bizGroups = bizGroups == null ? new ArrayList<>() : bizGroups;
    }

    /**
     * The voucher type chosen by condition.
     */
    @ComplexPropertyAttribute(name = "VoucherTypes")
    public VchTplVoucherTypes getVoucherTypes() {
        return voucherTypes;
    }

    public void setVoucherTypes(VchTplVoucherTypes voucherTypes) {
        this.voucherTypes = voucherTypes == null ? new VchTplVoucherTypes() : voucherTypes;
    }

    /**
     * The voucher description (a text with field placeholders); blank to take it from the entries.
     */
    @SimplePropertyAttribute(name = "VchDescriptionSet")
    public String getVchDescriptionSet() {
        return vchDescriptionSet;
    }

    public void setVchDescriptionSet(String vchDescriptionSet) {
        this.vchDescriptionSet = vchDescriptionSet;
    }

    /**
     * The voucher reference (a text with field placeholders).
     */
    @SimplePropertyAttribute(name = "ReferenceSet")
    public String getReferenceSet() {
        return referenceSet;
    }

    public void setReferenceSet(String referenceSet) {
        this.referenceSet = referenceSet;
    }

    /**
     * The creator of the voucher (a bill field or a formula giving a user); blank for the current
     * user.
     */
    @SimplePropertyAttribute(name = "CreatorSet")
    public String getCreatorSet() {
        return creatorSet;
    }

    public void setCreatorSet(String creatorSet) {
        this.creatorSet = creatorSet;
    }

    /**
     * The extension fields of the voucher header: per field, the formula of its value.
     */
    @SimplePropertyAttribute(name = "ExpandFieldSet")
    public Map<String, String> getExpandFieldSet() {
        return expandFieldSet;
    }

    public void setExpandFieldSet(Map<String, String> expandFieldSet) {
        this.expandFieldSet = expandFieldSet == null ? new HashMap<>() : expandFieldSet;
    }
}
