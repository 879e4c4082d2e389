package kd.fi.v2.fah.models.mapping;

import java.util.LinkedHashMap;

import kd.fi.v2.fah.models.mapping.impl.ArrayDataValueSetImpl;

/**
 * One line of a value mapping, an input line or an output line, holding the values of the input or
 * output fields.
 * <p>
 * The base properties map each property key to {DB column, value}; the first entry is the mapping
 * type column. Keys of the entry columns shown in exports ("ownorg", "effectdate", "expiredate")
 * are the same as their export codes.
 */
public class SingleLineMappingData extends ArrayDataValueSetImpl<Object> {

    /**
     * 1 for an input (source value) line, 0 for an output line
     */
    protected int mapValueType;

    protected String status;

    public SingleLineMappingData() {
    }

    public int getMapValueType() {
        return mapValueType;
    }

    public void setMapValueType(int mapValueType) {
        this.mapValueType = mapValueType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Built from the current values on every call. The row hash is the stored one, or the hash of
     * the column values when none is stored.
     *
     * @return property key -> {DB column, value}
     */
    public LinkedHashMap<String, Object[]> getBaseprops() {
        LinkedHashMap<String, Object[]> result = new LinkedHashMap<>(16);
        // A null meta gives a null mapping type id.
        result.put("maptype", new Object[]{"fmaptypeid", meta != null ? meta.getTypeId() : null});
        result.put("id", new Object[]{"fid", id});
        result.put("serialnumber", new Object[]{"fserialnumber", getSerialNumber()});
        result.put("hashcode", new Object[]{"fhashcode", hashCode != null ? hashCode : getHashCode()});
        // Flags and the mapping value type are written as the strings "1" and "0", not as booleans
        // or numbers.
        result.put("enable", new Object[]{"fenable", enabled ? "1" : "0"});
        result.put("effectdate", new Object[]{"feffectdate", effectDate});
        result.put("expiredate", new Object[]{"fexpiredate", expireDate});
        result.put("mapvaluetype", new Object[]{"fmapvaluetype", String.valueOf(mapValueType)});
        result.put("hasmulvalue", new Object[]{"fhasmulvalue", hasMulValue ? "1" : "0"});
        result.put("status", new Object[]{"fstatus", status});
        result.put("ownorg", new Object[]{"fownorgid", ownOrgId});
        result.put("group", new Object[]{"fgroupid", orgGroupId});
        result.put("pageid", new Object[]{"fpageid", getPageId()});
        result.put("changetype", new Object[]{"fchangetype", getChangeType()});
        return result;
    }

    /**
     * Properties shared by the entry rows of a multi-valued line.
     *
     * @return property key -> {DB column, value}
     */
    public LinkedHashMap<String, Object[]> getSubbaseprops() {
        // Only the line id and mapping type id, the columns the entry rows share with the line.
        LinkedHashMap<String, Object[]> result = new LinkedHashMap<>(4);
        result.put("id", new Object[]{"fid", id});
        result.put("maptype", new Object[]{"fmaptypeid", meta != null ? meta.getTypeId() : null});
        return result;
    }

    /**
     * @param key property key, see {@link #getBaseprops()}
     * @return the value, null for an unknown key
     */
    public Object get(String key) {
        // The whole property map is built on every call, so reading several keys repeats that work
        // each time.
        Object[] prop = getBaseprops().get(key);
        return prop != null ? prop[1] : null;
    }
}
