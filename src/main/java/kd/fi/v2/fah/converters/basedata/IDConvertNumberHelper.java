/*
 * Looks up the number text for a set of record ids and returns a map from id to number. Plain base
 * data is read through SysBasePropDataDaoImpl.queryBaseData with an entity name and an
 * organization. Assistant data is read from bos_assistantdata_detail, limited to one group and to
 * enabled rows. getAsstDimTypeByEntryId first reads a bd_asstacttype record and uses its value
 * type to choose which of the two lookups to run.
 */
package kd.fi.v2.fah.converters.basedata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

public class IDConvertNumberHelper {

    /**
     * Ids with no matching row are simply absent from the returned map, so callers must expect
     * fewer entries than ids.
     */
    public static Map<Long, String> queryBaseDataNumbers(String entityNumber, Set<Long> ids, Long orgId) {


        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection dynamicObjects = SysBasePropDataDaoImpl.queryBaseData(entityNumber, orgId, "id,number", filter);

        Map<Long, String> idAndNumberMap = new HashMap<>(ids.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            idAndNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        return idAndNumberMap;
    }

    public static Map<Long, String> queryAssistantIds(Long groupId, Set<Long> ids) {

        Map<Long, String> idAndNumberMap = new HashMap<>(ids.size());
        QFilter groupFilter = new QFilter("group.id", "=", groupId);
        QFilter numberFilter = new QFilter("id", "in", ids);
        // Disabled details are left out, so their ids are also missing from the result.
        QFilter statusFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection dynamicObjects = SysBasePropDataDaoImpl.queryBaseData("bos_assistantdata_detail", null, "id,number",
                groupFilter, numberFilter, statusFilter);
        for (DynamicObject dynamicObject : dynamicObjects) {
            idAndNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        return idAndNumberMap;
    }

    public static Map<Long, String> getAsstDimTypeByEntryId(Long assistantId, Set<Long> ids, Long orgId) {
        String sql = "valuetype,valuesource.number,assistanttype.id";
        DynamicObject dynamic = QueryServiceHelper.queryOne("bd_asstacttype", sql,
                new QFilter("id", "=", assistantId).toArray());
        if (null != dynamic) {
            String valueType = dynamic.getString("valuetype");
            // Value type "1" names a base data entity in valuesource.number, and "2" points to an
            // assistant data group in assistanttype.id. Any other value type, or no record for
            // assistantId, falls through to Collections.emptyMap, which is immutable, so callers
            // cannot add to it.
            if ("1".equals(valueType)) {
                String type = dynamic.getString("valuesource.number");
                return queryBaseDataNumbers(type, ids, orgId);
            } else if ("2".equals(valueType)) {
                Long assistantTypeId = dynamic.getLong("assistanttype.id");
                return queryAssistantIds(assistantTypeId, ids);
            }
        }
        return Collections.emptyMap();
    }
}
