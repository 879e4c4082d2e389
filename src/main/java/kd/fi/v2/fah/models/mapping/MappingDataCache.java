package kd.fi.v2.fah.models.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.dao.flex.MappingOutValueDaoImpl;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.mapping.impl.ArrayDataValueSetImpl;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * Reads published single-value mapping rows.
 * <p>
 * Input rows are grouped by their stored row hash code; output rows by org group id and then serial
 * number. The "Cache" methods load every row of a mapping type once per request and keep it for
 * later calls in the same request; the "ByDB" methods read only the rows asked for, every time.
 * All returned maps can be changed by the caller.
 */
public final class MappingDataCache {

    /**
     * Both keys get the mapping type id appended, so each type has its own entry in the request
     * cache.
     */
    private static final String Mapping_In_Cache_Key = "MappingDataCache.getMappingInCache_";

    private static final String Mapping_Out_Cache_Key = "MappingDataCache.getMappingOutCache_";

    private MappingDataCache() {
    }

    /**
     * @return row hash code -> every published input row of the mapping type
     */
    public static Map<Long, List<ArrayDataValueSetImpl<Object>>> getMappingInCache(Long mapTypeId) {
        Map<Long, List<ArrayDataValueSetImpl<Object>>> cached =
                ThreadCache.get(Mapping_In_Cache_Key + mapTypeId, () -> loadMappingIn(mapTypeId, null));
        // Each list is copied, so callers can add or remove rows without changing the cached
        // lists. The row objects themselves are shared with the cache.
        Map<Long, List<ArrayDataValueSetImpl<Object>>> copy = new HashMap<>(cached.size());
        cached.forEach((k, v) -> copy.put(k, new LinkedList<>(v)));
        return copy;
    }

    /**
     * @return row hash code -> the published input rows with that hash code, the given one only
     */
    public static Map<Long, List<ArrayDataValueSetImpl<Object>>> getMappingInByDB(Long mapTypeId, long hashCode) {
        return loadMappingIn(mapTypeId, hashCode);
    }

    /**
     * @return org group id -> serial number -> every output row of the mapping type
     */
    public static Map<Long, Map<Integer, MappingOutputValueSet>> getMappingOutCache(Long mapTypeId) {
        // Unlike getMappingInCache, this returns the cached map itself. Changes made to it are
        // seen by later calls in the same request.
        return ThreadCache.get(Mapping_Out_Cache_Key + mapTypeId, () -> loadMappingOut(mapTypeId, null, null));
    }

    /**
     * Reads the output rows with the given serial number that belong to the given org group or to
     * the mapping type's own org.
     *
     * @return org group id -> serial number -> output row
     */
    public static Map<Long, Map<Integer, MappingOutputValueSet>> getMappingOutByDB(Integer serialNo, Long orgGroupId,
                                                                                   Long mapTypeId, Long mapTypeOrgId) {
        // The set drops the type org when it equals the org group and keeps the org group first.
        Collection<Long> orgIds = new LinkedHashSet<>(2);
        if (orgGroupId != null) {
            orgIds.add(orgGroupId);
        }
        if (mapTypeOrgId != null) {
            orgIds.add(mapTypeOrgId);
        }
        // Without a serial number or an org there is nothing to ask for. Calling loadMappingOut
        // with a null serial number would read every output row instead.
        if (serialNo == null || orgIds.isEmpty()) {
            return new HashMap<>(1);
        }
        return loadMappingOut(mapTypeId, serialNo, orgIds);
    }

    /**
     * @param hashCode null reads every row of the type, otherwise only rows with this hash code
     */
    private static Map<Long, List<ArrayDataValueSetImpl<Object>>> loadMappingIn(Long mapTypeId, Long hashCode) {
        Map<Long, List<ArrayDataValueSetImpl<Object>>> result = new HashMap<>();
        MappingStructureMeta structureMeta = MappingMetaCache.getMappingMetaCached(mapTypeId);
        // A type without structure meta has no rows.
        if (structureMeta == null) {
            return result;
        }
        IValueSetMeta inputMeta = structureMeta.getInputParamMeta();
        String[] inputFields = getDbFieldNums(inputMeta);
        MappingValueDao dao = new MappingValueDaoImpl();
        String status = StatusEnum.PUBLISHED.getCode();
        // A null hash code reads every published row of the type, otherwise only the rows with
        // that hash code.
        try (DataSet dataSet = hashCode == null
                ? dao.queryAllMappingSingleValues(mapTypeId, inputMeta, status)
                : dao.queryMappingSingleValues(mapTypeId, inputMeta, status, hashCode)) {
            for (Row row : dataSet) {
                ArrayDataValueSetImpl<Object> valueSet = new ArrayDataValueSetImpl<>();
                valueSet.setId(row.getLong("fid"));
                valueSet.setSerialNumber(row.getInteger("fserialnumber"));
                valueSet.setOrgGroupId(row.getLong("fgroupid"));
                valueSet.setOwnOrgId(row.getLong("fownorgid"));
                valueSet.setEffectDate(row.getDate("feffectdate"));
                valueSet.setExpireDate(row.getDate("fexpiredate"));
                // The queries read enabled single-value rows only.
                valueSet.setEnabled(true);
                valueSet.setHasMulValue(false);
                valueSet.setMeta(inputMeta);
                Long rowHashCode = row.getLong("fhashcode");
                valueSet.setHashCode(rowHashCode);
                valueSet.setValues(readValues(row, inputFields));
                // Rows with the same stored hash code share one list in query order. A null stored
                // hash code groups under the null key.
                result.computeIfAbsent(rowHashCode, k -> new LinkedList<>()).add(valueSet);
            }
        }
        return result;
    }

    /**
     * @param serialNo null reads every output row of the type; otherwise orgIds must not be empty
     */
    private static Map<Long, Map<Integer, MappingOutputValueSet>> loadMappingOut(Long mapTypeId, Integer serialNo,
                                                                                 Collection<Long> orgIds) {
        Map<Long, Map<Integer, MappingOutputValueSet>> result = new HashMap<>();
        MappingStructureMeta structureMeta = MappingMetaCache.getMappingMetaCached(mapTypeId);
        if (structureMeta == null) {
            return result;
        }
        IValueSetMeta outputMeta = structureMeta.getOutputParamMeta();
        String[] outputFields = getDbFieldNums(outputMeta);
        try (DataSet dataSet = new MappingOutValueDaoImpl().queryMappingOutValues(mapTypeId,
                Arrays.asList(outputFields), serialNo, orgIds)) {
            for (Row row : dataSet) {
                Integer serialNumber = row.getInteger("fserialnumber");
                Long orgGroupId = row.getLong("fgroupid");
                MappingOutputValueSet valueSet = new MappingOutputValueSet(outputMeta, readValues(row, outputFields),
                        serialNumber, orgGroupId);
                // Keeps one row per org group and serial number. A later row with the same pair
                // replaces the earlier one.
                result.computeIfAbsent(orgGroupId, k -> new HashMap<>()).put(serialNumber, valueSet);
            }
        }
        return result;
    }

    /**
     * DB columns of the meta in column order, which is the order of the values in a row.
     */
    private static String[] getDbFieldNums(IValueSetMeta meta) {
        if (meta == null) {
            return new String[0];
        }
        List<String> fields = new ArrayList<>(meta.columnCnt());
        for (int i = 0; i < meta.columnCnt(); i++) {
            // Index i is the column sequence, so field i matches value i in readValues.
            fields.add(meta.getColumnBySeq(i).getDbFieldNum());
        }
        return fields.toArray(new String[0]);
    }

    private static Object[] readValues(Row row, String[] fields) {
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i]);
        }
        return values;
    }
}
