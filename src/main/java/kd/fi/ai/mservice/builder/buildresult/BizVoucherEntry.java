package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.fi.ai.BizAssitEntry;

/**
 * Entry row of a business voucher, with the business dimensions and extension-field values of the
 * row.
 */
@DataEntityTypeAttribute(tableName = "T_AI_BizVoucherEntry", dbRouteKey = "gl")
public class BizVoucherEntry extends AbstractVoucherEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Business dimensions of the row (business vouchers only).
     */
    private BizAssitEntry bizAssist;

    /**
     * Values of the template's extension fields of the entry, by field.
     */
    private Map<String, Object> expandValues = new HashMap<>();

    /**
     * Source bill entry id; a column of the business-voucher table only.
     */
    @Override
    @SimplePropertyAttribute(alias = "FSourceBillEntryId", dbType = Types.BIGINT)
    public Long getSourceBillEntryID() {
        return super.getSourceBillEntryID();
    }

    public BizAssitEntry getBizAssist() {
        return bizAssist;
    }

    public void setBizAssist(BizAssitEntry bizAssist) {
        this.bizAssist = bizAssist;
    }

    /**
     * Returns the live map; there is no setter, so callers fill it in place.
     */
    public Map<String, Object> getExpandValues() {
        return expandValues;
    }

    /**
     * Key of the rows that may be folded into one: rows with the same account, assist
     * dimensions, currency, rate, direction, explanation, cash-flow items, expiry date and
     * business number. Rows not set to merge carry their own guid and so stay alone.
     */
    public BizVchEntryGroupKey getGroupRegion() {
        Map<String, Object> flexData = getFlexData();
        BigDecimal localExchangeRate = getLocalExchangeRate();
        BizVchEntryGroupKey key = new BizVchEntryGroupKey();
        // Empty flex data counts as null; otherwise it is copied, so later changes to the row
        // leave the key alone. The rate is stripped of trailing zeros, so 6.50 and 6.5 give the
        // same key, where BigDecimal.equals would tell them apart.
        key.add(getAccountId()).add(getAssgrpId()).add(flexData.isEmpty() ? null : new HashMap<>(flexData)).add(getOriCurrencyId())
                .add(localExchangeRate == null ? null : localExchangeRate.stripTrailingZeros()).add(getDcDirectory())
                .add(getDescription()).add(getMaincfitemID()).add(getSupcfitemID()).add(getExpireDate()).add(getBusinessNum())
                .add(getUnitId()).add(isNeedMerge() ? null : getTmpGuid());
        return key;
    }
}
