package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * General-ledger voucher put together from the business vouchers of one or more bills: the header,
 * how it was put together (union type, group key), the totals of rows saved ahead of it, and its
 * entry rows. It is stored as a voucher of the general ledger (entity gl_voucher).
 */
@DataEntityTypeAttribute(tableName = "T_GL_Voucher", dbRouteKey = "gl")
public class GLVoucher extends AbstractVoucher<GLVoucherEntry> {

    private static final long serialVersionUID = 1L;

    /**
     * Entity that stores general-ledger vouchers.
     */
    public static final String ENTITY_NAME = "gl_voucher";

    /**
     * 0 until a template is set.
     */
    private Long templateId = 0L;
    /**
     * New vouchers start as saved (A).
     */
    private String billStatus = "A";
    /**
     * Both totals start at zero, not null, for a voucher with no rows saved ahead.
     */
    private BigDecimal debitlocamount_saved = BigDecimal.ZERO;
    private BigDecimal creditlocamount_saved = BigDecimal.ZERO;
    private boolean preSaveEntry;
    /**
     * Single until set.
     */
    private GLVoucherUnionType unionType = GLVoucherUnionType.Single;
    /**
     * Null until set.
     */
    private GLVoucherGroupKey groupKey;

    public GLVoucher() {
        super(ENTITY_NAME, "entries");
    }

    /**
     * Id of the template the voucher was built with.
     */
    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Bill status; "A" saved, "B" submitted.
     */
    @SimplePropertyAttribute(alias = "FBillStatus", dbType = Types.VARCHAR)
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /**
     * Local debit total of the rows saved ahead of the voucher and cleared from it.
     */
    public BigDecimal getDebitlocamount_saved() {
        return debitlocamount_saved;
    }

    public void setDebitlocamount_saved(BigDecimal debitlocamount_saved) {
        this.debitlocamount_saved = debitlocamount_saved;
    }

    /**
     * Local credit total of the rows saved ahead of the voucher and cleared from it.
     */
    public BigDecimal getCreditlocamount_saved() {
        return creditlocamount_saved;
    }

    public void setCreditlocamount_saved(BigDecimal creditlocamount_saved) {
        this.creditlocamount_saved = creditlocamount_saved;
    }

    /**
     * Whether rows of the voucher were saved ahead of it.
     */
    public boolean isPreSaveEntry() {
        return preSaveEntry;
    }

    public void setPreSaveEntry(boolean preSaveEntry) {
        this.preSaveEntry = preSaveEntry;
    }

    /**
     * How the vouchers of the task's bills are put together.
     */
    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    /**
     * Key under which vouchers are merged.
     */
    public GLVoucherGroupKey getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(GLVoucherGroupKey groupKey) {
        this.groupKey = groupKey;
    }

    @Override
    @CollectionPropertyAttribute(collectionItemPropertyType = GLVoucherEntry.class)
    public List<GLVoucherEntry> getEntryRows() {
        return super.getEntryRows();
    }

    @Override
    protected void setOwnFields(DynamicObject voucher) {
        // Status comes from the field, unlike the business voucher, which always writes A.
        voucher.set("billstatus", billStatus);
        // Here sourcebill holds the bill id and sourcebilltype the entity number, where the
        // business voucher writes the entity number to sourcebill.
        voucher.set("sourcebill", getSourceBillId());
        voucher.set("sourcebilltype", getSourceBill());
    }

    @Override
    protected void setOwnEntryFields(DynamicObject entry, GLVoucherEntry row) {
        // The general-ledger entry names these supplementcfitem and supcfamount; the business
        // voucher uses supcfitem and supfamount.
        entry.set("supplementcfitem", row.getSupcfitemID());
        entry.set("supcfamount", row.getSupcfamount());
    }
}
