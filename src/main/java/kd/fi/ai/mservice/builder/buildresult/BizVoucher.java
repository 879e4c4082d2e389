package kd.fi.ai.mservice.builder.buildresult;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.fi.ai.BizAssit;

/**
 * Business voucher built from one source bill with one template: the header (org, book, period,
 * dates, voucher type, source bill, template, link to the general-ledger voucher) and its entry
 * rows. It is stored in the event library (entity ai_bizvoucher).
 */
@DataEntityTypeAttribute(tableName = "T_AI_BizVoucher", dbRouteKey = "gl")
public class BizVoucher extends AbstractVoucher<BizVoucherEntry> {

    private static final long serialVersionUID = 1L;

    /**
     * Entity that stores business vouchers.
     */
    public static final String ENTITY_NAME = "ai_bizvoucher";

    private String templateId;
    /**
     * Starts at 0, the value for no general-ledger voucher, so a new voucher writes 0 rather than
     * null.
     */
    private Long glVoucherId = 0L;
    private boolean buildGlVoucher;
    private boolean error;

    /**
     * Reference text of the voucher.
     */
    private String reference;

    /**
     * Values of the template's extension fields of the header, by field.
     */
    private Map<String, Object> expandValues = new HashMap<>();

    public BizVoucher() {
        super(ENTITY_NAME, "entryentity");
    }

    /**
     * Voucher number; this and the source bill getters below name the columns of the
     * business-voucher table.
     */
    @Override
    @SimplePropertyAttribute(alias = "FBillNo", dbType = Types.VARCHAR)
    public String getNumber() {
        return super.getNumber();
    }

    /**
     * Entity number of the source bill.
     */
    @Override
    @SimplePropertyAttribute(alias = "FSourceBill", dbType = Types.VARCHAR)
    public String getSourceBill() {
        return super.getSourceBill();
    }

    @Override
    @SimplePropertyAttribute(alias = "FSourceBillId", dbType = Types.BIGINT)
    public long getSourceBillId() {
        return super.getSourceBillId();
    }

    /**
     * Id of the template the voucher was built with.
     */
    @SimplePropertyAttribute(alias = "FTemplateId", dbType = Types.VARCHAR)
    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Id of the general-ledger voucher built from this voucher, 0 when none.
     */
    @SimplePropertyAttribute(alias = "FGLVoucherId", dbType = Types.BIGINT)
    public Long getGlVoucherId() {
        return glVoucherId;
    }

    public void setGlVoucherId(Long glVoucherId) {
        this.glVoucherId = glVoucherId;
    }

    /**
     * The flag is stored in a CHAR column.
     */
    @SimplePropertyAttribute(alias = "FBuildGLVoucher", dbType = Types.CHAR)
    public boolean isBuildGlVoucher() {
        return buildGlVoucher;
    }

    public void setBuildGlVoucher(boolean buildGlVoucher) {
        this.buildGlVoucher = buildGlVoucher;
    }

    /**
     * Whether building the voucher failed.
     */
    public boolean isError() {
        // Not annotated, so not a column of T_AI_BizVoucher.
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Returns the live map; there is no setter, so callers fill it in place.
     */
    public Map<String, Object> getExpandValues() {
        return expandValues;
    }

    @Override
    @CollectionPropertyAttribute(collectionItemPropertyType = BizVoucherEntry.class)
    public List<BizVoucherEntry> getEntryRows() {
        return super.getEntryRows();
    }

    @Override
    protected void setOwnFields(DynamicObject voucher) {
        // A business voucher is always written with status A, whatever else it holds.
        voucher.set("billstatus", "A");
        voucher.set("sourcebill", getSourceBill());
        voucher.set("sourcebillid", getSourceBillId());
        voucher.set("templateid", templateId);
        voucher.set("glvoucherid", glVoucherId);
        voucher.set("buildglvoucher", buildGlVoucher);
        // Written only when set and only if the entity has the field, so an entity without it is
        // left alone.
        if (reference != null && voucher.containsProperty("reference")) {
            voucher.set("reference", reference);
        }
        // Extension values go last, so one named like a standard field overwrites the value set
        // above.
        setExpandValues(voucher, expandValues);
    }

    @Override
    protected void setOwnEntryFields(DynamicObject entry, BizVoucherEntry row) {
        entry.set("supcfitem", row.getSupcfitemID());
        entry.set("supfamount", row.getSupcfamount());
        entry.set("sourcebillentryid", row.getSourceBillEntryID());
        // Rows without business dimensions get no sub-entries; each dimension adds one sub-entry,
        // in list order.
        if (row.getBizAssist() != null) {
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            for (BizAssit bizAssit : row.getBizAssist().getBizAssits()) {
                DynamicObject subEntry = subEntries.addNew();
                subEntry.set("asstype", bizAssit.getAsstype());
                subEntry.set("assval", bizAssit.getAssval());
            }
        }
        // Also last, so extension values overwrite the standard entry fields of the same name.
        setExpandValues(entry, row.getExpandValues());
    }

    /**
     * Extension fields are fields added to the voucher entity; a value whose field the entity does
     * not have is left out.
     */
    private static void setExpandValues(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (obj.containsProperty(value.getKey())) {
                obj.set(value.getKey(), value.getValue());
            }
        }
    }
}
