/*
 * Reads master data through platform services: base data, assistant data, accounts and org units.
 * The collection query is the base for the consumer variants, which dump each row into a
 * property-name map with dumpDynamicObject and return how many rows were handed on; the
 * PkAndNumber variants only fix which fields are selected. queryBaseDataObjects first collects
 * primary keys through that consumer path, then loads full objects with an in filter, and
 * queryBaseDataMap indexes those objects by key. The filter builders decide which assistant data
 * an org may see, and queryOrgUnit narrows org units by org duty views.
 */
package kd.fi.v2.fah.dao.sys;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import kd.fi.v2.fah.constant.SysParamConfigKey;

/**
 * Base Basic Data DAO.
 *
 */
@SuppressWarnings("unused")
public class SysBasePropDataDaoImpl
{
    // region Constants
    private static final String AssistantData_SelectField = "group, id, number, group.number";
    private static final String AccountView_SelectField = "accounttable.id, id, number";
    // endregion

    // region Basic Entity
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, String selectFields,
                                                        QFilter... filter) {
        // The varargs filters are merged into one filter by QFilterBuilder; a null array passes no
        // filter at all.
        return BaseDataServiceHelper.queryBaseData(entityName, orgId, (filter == null ? null
                : QFilterBuilder.create(filter).buildSingleFilter()), selectFields);
    }

    public static int queryBaseData(String entityName, Long orgId, String selectFields,
                                    Consumer<Map<String, Object>> dataConsumer, QFilter... filter) {
        DynamicObjectCollection res = queryBaseData(entityName, orgId, selectFields, filter);
        int cnt = 0;
        // dataConsumer is required once any row is returned; null rows are skipped and not
        // counted, so the result is the number of maps handed over.
        if(res != null && !res.isEmpty()) {
            for(DynamicObject dyn : res) {
                if(dyn == null)
                    continue;

                dataConsumer.accept(dumpDynamicObject(dyn));
                cnt++;
            }
        }

        return cnt;
    }

    public static int queryBaseDataPkAndNumber(String entityName, Long orgId, Consumer<Map<String, Object>> dataConsumer,
                                               QFilter... filter) {
        String pkName = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        // The primary key is aliased as id, so consumer maps carry the key under id whatever the
        // entity's primary key property is called.
        String selectFields = pkName + " id, number";
        return queryBaseData(entityName, orgId, selectFields, dataConsumer, filter);
    }

    //endregion

    // region Assist Entity
    public static int queryAssistantPkAndNumber(Consumer<Map<String, Object>> dataConsumer, QFilter... filter) {
        // Selects group, id, number and group number of the assist-property entity, passing a null
        // org id.
        return queryBaseData(MasterDataGroupTypeEnum.Assist_Prop.getDefaultEntityName(), null,
                AssistantData_SelectField, dataConsumer, filter);
    }
    //endregion

    // region Account Entity
    public static int queryAccountPkAndNumber(Long orgId, Consumer<Map<String, Object>> dataConsumer, QFilter... filter) {
        return queryBaseData(MasterDataGroupTypeEnum.GL_Account.getDefaultEntityName(), orgId,
                AccountView_SelectField, dataConsumer, filter);
    }
    //endregion

    //region Batch Util
    public static Map<Object, DynamicObject> queryBaseDataMap(String entityName, Long orgId,String selectFields,
                                                              QFilter... filter) {
        DynamicObject[] res = queryBaseDataObjects(entityName, orgId, selectFields, filter);
        // The empty result is the shared immutable map, so callers must not add to it.
        if(res == null || res.length == 0)
            return Collections.EMPTY_MAP;

        Map<Object, DynamicObject> resultMap = new HashMap<Object, DynamicObject>(res.length);
        for(DynamicObject dyn : res) {
            if(dyn == null)
                continue;

            // Rows are keyed by primary key value; a repeated key keeps the last row.
            resultMap.put(dyn.getPkValue(), dyn);
        }

        return resultMap;
    }

    public static DynamicObject[] queryBaseDataObjects(String entityName, Long orgId,String selectFields,
                                                       QFilter... filter) {
        // Two steps: the org-aware base-data query yields only primary keys, then
        // BusinessDataServiceHelper.load fetches the requested fields for exactly those keys.
        String pkName = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        List<Object> ids = new LinkedList<>();
        queryBaseData(entityName, orgId, pkName, (valMap) -> {
            // No alias is used here, so each map holds the key under the primary key's own name.
            ids.add(valMap.get(pkName));
        }, (filter == null ? null : QFilterBuilder.create(filter).buildSingleFilter()));

        // With no keys nothing is loaded and an empty array is returned, which avoids an in filter
        // over an empty list.
        if(!ids.isEmpty())
            return BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{new QFilter(pkName, "in", ids)});

        return new DynamicObject[0];
    }
    //endregion

    // region Dynamic Object Dumper
    /**
     * Dump attribute's key-value pairs to map object.
     *
     * @param srcDyn Source dynamic object.
     * @return Key(property name)-Value(property value) map,
     * or <code>Collections.emptyMap()</code> if param is null or empty attribute.
     */
    public static Map<String, Object> dumpDynamicObject(DynamicObject srcDyn) {
        // A null object, a missing type, or a type with no properties yields the immutable empty
        // map.
        if(srcDyn == null || srcDyn.getDataEntityType() == null
                || srcDyn.getDataEntityType().getProperties().isEmpty())
            return Collections.emptyMap();

        // LinkedHashMap keeps the property order of the entity type.
        Map<String, Object> rowData = new LinkedHashMap<>(srcDyn.getDataEntityType().getProperties().size());
        Object valBuf;
        for (IDataEntityProperty prop : srcDyn.getDataEntityType().getProperties()) {
            // Properties whose value is null are left out, so a missing key means a null value.
            if ((valBuf = prop.getValueFast(srcDyn)) == null) {
                continue;
            }

            String key = prop.getName();
            // Properties of a DynamicObject type are dumped as nested maps, e.g. a group reference
            // becomes a map of its own properties.
            if (DynamicObject.class.isAssignableFrom(prop.getPropertyType())) {
                // dump nested dynamic object recursively
                rowData.put(key, dumpDynamicObject((DynamicObject) valBuf));
            } else {
                rowData.put(key, valBuf);
            }
        }
        return rowData;
    }
    // endregion


    public static QFilter getBaseDataFilter(String entityID, Long orgID) {
        return BaseDataServiceHelper.getBaseDataFilter(entityID, orgID);
    }
    public static QFilter getAssistantDataFilter(Long typeId, Long orgId) {
        DynamicObject group = QueryServiceHelper.queryOne(
                "bos_assistantdatagroup",
                "createorg.id",
                new QFilter[] { new QFilter("id", "=", typeId)});
        // A missing group returns the condition 1 = 0, which matches no rows.
        if (null == group) {
            return new QFilter("1", "=", 0);
        }
        Long groupCreateOrgId=group.getLong("createorg.id");
        String ctrlStrategy = AssistantDataServiceHelper.getAssistantDataCtrlstrategy(typeId);
        String viewNumber = AssistantDataServiceHelper.getAssistantDataCtrlView(typeId);
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        // Superior orgs are resolved in the view named by the group's control view number.
        List<Long> superiorIds = orgService.getAllSuperiorOrgs(viewNumber, orgId);
        // The org may see the group's data only if it created the group itself or the group's
        // creating org is among its superiors; otherwise the filter matches nothing.
        if(!Objects.equals(orgId, groupCreateOrgId)&&!superiorIds.contains(groupCreateOrgId)){
            return new QFilter("1", "=", 0);
        }
        // Strategy 5 selects rows whose ctrlstrategy is 5 regardless of org, and 7 selects only
        // rows created by this org. Any other strategy selects rows created by the org or any of
        // its superiors, e.g. superiors [1, 2] for org 3 give createorg.id in [1, 2, 3].
        switch (ctrlStrategy) {
            case "5":
                return new QFilter("ctrlstrategy", "=", "5");
            case "7":
                return new QFilter("createorg.id", "=", orgId);
            default:
                superiorIds.add(orgId);
                return new QFilter("createorg.id", "in", superiorIds);
        }
    }
    public static QFilter getBaseDataFilter(String entityID, List<Long> orgIdList) {
        return BaseDataServiceHelper.getBaseDataFilter(entityID, orgIdList,true);
    }
    public static QFilter getAssistantDataFilter(Long typeId, List<Long> orgIdList) {
        DynamicObject group = QueryServiceHelper.queryOne(
                "bos_assistantdatagroup",
                "createorg.id",
                new QFilter[] { new QFilter("id", "=", typeId)});
        if (null == group) {
            return new QFilter("1", "=", 0);
        }
        Long groupCreateOrgId=group.getLong("createorg.id");
        String ctrlStrategy = AssistantDataServiceHelper.getAssistantDataCtrlstrategy(typeId);
        String viewNumber = AssistantDataServiceHelper.getAssistantDataCtrlView(typeId);
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        Map<Long,List<Long>> superiorIdsMap = orgService.getAllSuperiorOrgs(viewNumber, orgIdList);
        // Superiors of all listed orgs are flattened into one list, so the group is visible when
        // its creator is any listed org or a superior of any of them.
        List<Long> allSupOrgList = superiorIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        if(!orgIdList.contains(groupCreateOrgId)&&!allSupOrgList.contains(groupCreateOrgId)){
            return new QFilter("1", "=", 0);
        }
        switch (ctrlStrategy) {
            case "5":
                return new QFilter("ctrlstrategy", "=", "5");
            case "7":
                // Strategy 7 accepts rows created by any listed org; the default accepts the
                // listed orgs and all their superiors, possibly with repeated ids.
                return new QFilter("createorg.id", "in", orgIdList);
            default:
                allSupOrgList.addAll(orgIdList);
                return new QFilter("createorg.id", "in", allSupOrgList);
        }
    }

    public static  DynamicObjectCollection queryOrgUnit(String entityName, Long orgId, String select, QFilter filter) {
        // Only bos_org and bos_adminorg are handled; any other entity name gives an empty
        // collection.
        if(!"bos_org".equalsIgnoreCase(entityName) && !"bos_adminorg".equalsIgnoreCase(entityName)){
            return new DynamicObjectCollection();
        }
        // The tree type id chosen here, 15 for bos_org and 1 for bos_adminorg, drives both the
        // view lookup and the fallback filter.
        long orgDutyType = "bos_org".equalsIgnoreCase(entityName) ? 15L : 1L;
        // The system parameter defaults to true. When it is true, rows come from the base-data
        // query and are then narrowed by org duty; otherwise a view tree-type condition is added
        // to the query.
        if (Boolean.parseBoolean(SysParamConfig.get(SysParamConfigKey.ORG_UNIT_QUERY_BY_BOS,"true"))) {
            DynamicObjectCollection orgIdNumbers = queryBaseData(entityName, orgId, select, filter);
            // An empty or null result is returned unchanged.
            if (CollectionUtils.isEmpty(orgIdNumbers)) {
                return orgIdNumbers;
            }
            DynamicObjectCollection filterOrgDutyRes = new DynamicObjectCollection();
            List<Long> orgIds = orgIdNumbers.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            List<String> orgViewNumberList = getOrgViewNumberList(orgDutyType);
            // Views are checked one by one. An org that passes in several views is added only once.
            Set<DynamicObject> addedRows = Collections.newSetFromMap(new IdentityHashMap<>());
            // A row is kept when its id passes filterOrgDuty in at least one view, and output
            // order follows the views first, then the queried rows; if no view schema has this
            // tree type, the result is empty.
            for (String orgViewNumber : orgViewNumberList) {
                List<Long> filteredOrgIds = OrgUnitServiceHelper.filterOrgDuty(orgIds, orgViewNumber);
                if (CollectionUtils.isNotEmpty(filteredOrgIds)) {
                    for (DynamicObject orgIdNumDyn: orgIdNumbers) {
                        // Identity comparison is used because the same row object is what may
                        // match in several views.
                        if (filteredOrgIds.contains(orgIdNumDyn.getLong("id")) && addedRows.add(orgIdNumDyn)) {
                            filterOrgDutyRes.add(orgIdNumDyn);
                        }
                    }
                }
            }
            return filterOrgDutyRes;
        }
        // filter must be non-null on this path because and is called on it.
        filter.and("structure.view.treetypeid", "=", orgDutyType);
        return queryBaseData(entityName, orgId, select, filter);
    }

    private static List<String> getOrgViewNumberList(long orgDutyType) {
        // Reads the numbers of view schemas with this tree type from the sys database, in
        // result-set order, with the tree type bound as a query parameter.
        return DB.query(DBRoute.of("sys"),"select fnumber from t_org_viewschema where ftreetypeid = ? ",
                new Object[]{orgDutyType}, (rs) -> {
                    List<String> orgViewNumberList = new LinkedList<>();
                    while (rs.next()) {
                        orgViewNumberList.add(rs.getString("fnumber"));
                    }
                    return orgViewNumberList;
                });
    }
}
