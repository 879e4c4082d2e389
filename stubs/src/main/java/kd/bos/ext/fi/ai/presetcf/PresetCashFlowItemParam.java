// Stand-in for the host platform: a request for the preset cash flow item of an account, its
// dimensions, direction and item type.
package kd.bos.ext.fi.ai.presetcf;

public class PresetCashFlowItemParam {
    private Long acctId;
    private String acctLongnumber;
    private Long assgrp;
    private String dc;
    private String itemType;

    public Long getAcctId() {
        return acctId;
    }

    public void setAcctId(Long acctId) {
        this.acctId = acctId;
    }

    public String getAcctLongnumber() {
        return acctLongnumber;
    }

    public void setAcctLongnumber(String acctLongnumber) {
        this.acctLongnumber = acctLongnumber;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
