package kd.fi.v2.fah.models.valueset;

import java.util.Date;
import java.util.LinkedHashMap;

import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.modeling.base.BasePropModelCfg;
import kd.fi.v2.fah.utils.ValueSetUtil;

/**
 * One line of a value set: line properties such as number, name and validity period, and the values
 * in the order of the value set fields.
 * <p>
 * The base properties map each property key to {DB column, value}. The first entry is the value
 * set column, whose value the owning collection supplies when the line is saved. Keys of the
 * columns shown in exports ("segment", "segmentname", "description", "effectdate", "expiredate")
 * are the same as their export codes.
 */
public class SingleValueSetData extends BasePropModelCfg {

    /**
     * Transient, so the field definition is not serialized with each line.
     */
    protected transient FlexFieldGrpCfg meta;

    protected Object[] values;

    protected Date effectDate;

    protected Date expireDate;

    protected Boolean enable;

    protected Integer seq;

    public SingleValueSetData(Long id, String number, String name) {
        super(id, number, name);
    }

    public FlexFieldGrpCfg getMeta() {
        return meta;
    }

    public void setMeta(FlexFieldGrpCfg meta) {
        this.meta = meta;
    }

    public Object[] getValues() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * Built from the current values on every call.
     *
     * @return property key -> {DB column, value}
     */
    public LinkedHashMap<String, Object[]> getBaseprops() {
        // Insertion order is the parameter order of buildValueSetDataLineParams, so moving a put
        // moves its value to another column slot.
        LinkedHashMap<String, Object[]> result = new LinkedHashMap<>(12);
        // Must stay first: its null value becomes params slot 0, which the caller fills with the
        // value set.
        result.put("valuesettype", new Object[]{"fvaluesettypeid", null});
        result.put("id", new Object[]{"fid", id});
        result.put("segment", new Object[]{"fnumber", number});
        result.put("segmentname", new Object[]{"fname", name});
        result.put("description", new Object[]{"fdescription", description});
        result.put("effectdate", new Object[]{"feffectdate", effectDate});
        result.put("expiredate", new Object[]{"fexpiredate", expireDate});
        result.put("enable", new Object[]{"fenable", enable});
        result.put("seq", new Object[]{"fseq", seq});
        return result;
    }

    /**
     * @param key property key, see {@link #getBaseprops()}
     * @return the value, null for an unknown key
     */
    public Object get(String key) {
        Object[] prop = getBaseprops().get(key);
        // A known key whose value is null also returns null, so null does not tell an unknown key
        // apart.
        return prop != null ? prop[1] : null;
    }

    /**
     * Parameters of the line insert, in the column order of the base properties followed by the
     * value set fields of the meta. Slot 0 is the value set column and is left for the caller.
     * Values
     * beyond the meta's field count are dropped and missing ones stay null.
     */
    public Object[] buildValueSetDataLineParams() {
        LinkedHashMap<String, Object[]> baseprops = getBaseprops();
        String[] valueColumns = ValueSetUtil.getValueSetTypeSort(meta);
        // Example: three meta columns and five values give 9 + 3 = 12 parameters, with values 0 to
        // 2 in slots 9 to 11; without meta columns every value is kept.
        int valueCnt = valueColumns != null ? valueColumns.length : (values != null ? values.length : 0);
        Object[] params = new Object[baseprops.size() + valueCnt];
        int index = 0;
        for (Object[] prop : baseprops.values()) {
            params[index++] = prop[1];
        }
        if (values != null) {
            // Only references are copied, so a mutable value is shared between the line and the
            // parameters.
            System.arraycopy(values, 0, params, index, Math.min(values.length, valueCnt));
        }
        return params;
    }
}
