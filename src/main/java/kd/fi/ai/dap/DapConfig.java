package kd.fi.ai.dap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The voucher-generation configuration of a bill entity (ai_dapconfig) together with what its
 * templates use: the business org fields, the business date fields and the voucher date fields of
 * the templates.
 */
public class DapConfig implements Serializable {

    /**
     * Changing this id makes copies serialized under the old one unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String billentity;

    /**
     * A primitive, so 0 when never set.
     */
    private long eventClassID;

    private boolean isdap;

    private boolean entrysum;

    private String oper;

    private String writebackplugin;

    private boolean savebizvoucherentry;

    private boolean delaybuildevent;

    /**
     * The three lists are final and never null; their getters hand out the live list, not a copy,
     * so callers fill them in place.
     */
    private final List<String> bizOrgFields = new ArrayList<>();

    private final List<String> bizDateFields = new ArrayList<>();

    private final List<String> voucherDateFields = new ArrayList<>();

    public String getBillentity() {
        return billentity;
    }

    public void setBillentity(String billentity) {
        this.billentity = billentity;
    }

    public long getEventClassID() {
        return eventClassID;
    }

    public void setEventClassID(long eventClassID) {
        this.eventClassID = eventClassID;
    }

    public boolean isIsdap() {
        return isdap;
    }

    /**
     * Whether the entity takes part in voucher generation.
     */
    public void setIsdap(boolean isdap) {
        this.isdap = isdap;
    }

    public boolean isEntrysum() {
        return entrysum;
    }

    public void setEntrysum(boolean entrysum) {
        this.entrysum = entrysum;
    }

    /**
     * The operations whose bills are released for voucher generation, comma separated.
     */
    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getWritebackplugin() {
        return writebackplugin;
    }

    public void setWritebackplugin(String writebackplugin) {
        this.writebackplugin = writebackplugin;
    }

    /**
     * Whether the business voucher entries are saved.
     */
    public boolean isSavebizvoucherentry() {
        return savebizvoucherentry;
    }

    public void setSavebizvoucherentry(boolean savebizvoucherentry) {
        this.savebizvoucherentry = savebizvoucherentry;
    }

    /**
     * Whether business vouchers are built later, from the middle table.
     */
    public boolean isDelaybuildevent() {
        return delaybuildevent;
    }

    public void setDelaybuildevent(boolean delaybuildevent) {
        this.delaybuildevent = delaybuildevent;
    }

    /**
     * Additions through the returned list change this configuration.
     */
    public List<String> getBizOrgFields() {
        return bizOrgFields;
    }

    public List<String> getBizDateFields() {
        return bizDateFields;
    }

    public List<String> getVoucherDateFields() {
        return voucherDateFields;
    }
}
