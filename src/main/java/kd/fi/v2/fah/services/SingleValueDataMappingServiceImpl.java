/*
 * Resolves a mapping lookup to one output value set and, from it, to an account id, an assistant
 * dimension value or a cash flow item id. Each public search first calls isMetaInValid, which
 * attaches the cached MappingStructureMeta for the mapping type to the search parameters and
 * rejects organizations not enabled for that type. searchMatchMapping then reads that meta from
 * the parameters. The match step picks an input row by hash code, data equality and validity date,
 * and prefers a row owned by the search organization over one owned by the meta's organization.
 * The chosen serial number and organization then key the output value set, which is read from
 * cache or from the database depending on the type's cache setting.
 */
package kd.fi.v2.fah.services;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.util.DateUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.DebugTrace;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.models.mapping.ISearchParamValueSet;
import kd.fi.v2.fah.models.mapping.MappingDataCache;
import kd.fi.v2.fah.models.mapping.MappingMetaCache;
import kd.fi.v2.fah.models.mapping.MappingOutputValueSet;
import kd.fi.v2.fah.models.mapping.MappingSearchParam;
import kd.fi.v2.fah.models.mapping.impl.ArrayDataValueSetImpl;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.models.mapping.impl.SearchParamValueSetCollection;
import kd.fi.v2.fah.models.valueset.IBaseValueSet;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;
import kd.fi.v2.fah.util.ValueSetAndMappingutil;
import kd.fi.v2.fah.utils.StringUtils;

public class SingleValueDataMappingServiceImpl implements IDataMappingService
{
    private static final Log logger = LogFactory.getLog(SingleValueDataMappingServiceImpl.class);

    @Override
    public IBaseValueSet searchMatchMapping(ISearchParamValueSet searchParamValueSet)
    {
        // The cache flag decided here is passed to both the input search and the output lookup, so
        // both sides come from the same source, cache or database.
        boolean inCache = ValueSetAndMappingutil.checkMapCountCacheConfig(searchParamValueSet.getMeta().getTypeId());
        PairTuple<Integer, Long> outValueSetSNAndOrg = searchMappingSingleValue(searchParamValueSet, inCache);
        // 一条都没有命中,返回空
        if (null == outValueSetSNAndOrg)
        {
            if (DebugTrace.enable())
            {
                logger.info("searchMatchMapping not found, inCache: {}, searchParamValueSet: {}"
                        , inCache, searchParamValueSet);
            }
            return null;
        }

        // The meta is cast to MappingStructureMeta, so the parameters must carry that meta type,
        // as isMetaInValid arranges. Its organization id is passed as the mapping type's own
        // organization.
        return querySingleMappingOutValueSet(outValueSetSNAndOrg.getKey(), outValueSetSNAndOrg.getValue()
                , searchParamValueSet.getMeta().getTypeId(), ((MappingStructureMeta) searchParamValueSet.getMeta()).getOrgId(), inCache);
    }

    /**
     * Returns the serial number and owning organization of the best matching input row, or null
     * when nothing matches. Candidates are grouped by the parameters' hash code, so each row is
     * compared again with isSameData to rule out hash collisions. It is then checked against the
     * query date using the row's effect and expire dates.
     */
    private PairTuple<Integer, Long> searchMappingSingleValue(ISearchParamValueSet searchParamValueSet, boolean inCache)
    {
        IValueSetMeta meta = searchParamValueSet.getMeta();

        Long mapTypeId = meta.getTypeId();
        Map<Long, List<ArrayDataValueSetImpl<Object>>> mappingInMap;
        if (inCache)
        {
            mappingInMap = MappingDataCache.getMappingInCache(mapTypeId);
        }
        else
        {
            // Without cache, the database read is narrowed by the parameters' hash code, while the
            // cached map holds all hash groups of the type.
            mappingInMap = MappingDataCache.getMappingInByDB(mapTypeId, searchParamValueSet.getHashCode());
        }

        if (mappingInMap.size() <= 0)
        {
            return null;
        }

        List<ArrayDataValueSetImpl<Object>> dataValueSetList = mappingInMap.get(searchParamValueSet.getHashCode());
        if (CollectionUtils.isEmpty(dataValueSetList))
        {
            return null;
        }

        // A row owned by the search organization becomes customData, and one owned by the meta's
        // organization becomes defaultData. When several rows qualify, the last one in the list
        // wins, and one row can fill both when the two ids are equal.
        ArrayDataValueSetImpl<Object> customData = null, defaultData = null;
        for (ArrayDataValueSetImpl<Object> dataValueSet : dataValueSetList)
        {
            // 再次以缓存中入参值对比
            if (!dataValueSet.isSameData(searchParamValueSet))
            {
                continue;
            }
            // 判断是否在有效期内
            if (!DateUtil.isAffective(searchParamValueSet.getQueryDate()
                    , dataValueSet.getEffectDate(), dataValueSet.getExpireDate()))
            {
                continue;
            }

            // 核算体系取自定义映射，若没有时取默认映射
            if (Objects.equals(searchParamValueSet.getOrgId(), dataValueSet.getOrgGroupId()))
            {
                customData = dataValueSet;
            }

            if (Objects.equals(((MappingStructureMeta) searchParamValueSet.getMeta()).getOrgId(), dataValueSet.getOrgGroupId()))
            {
                defaultData = dataValueSet;
            }
        }

        // Custom mapping takes priority. For example, if the search org is 101, the meta org is 1
        // and rows exist for both, the row of org 101 is returned.
        if (null != customData)
        {
            return new PairTuple<>(customData.getSerialNumber(), customData.getOrgGroupId());
        }
        if (null != defaultData)
        {
            return new PairTuple<>(defaultData.getSerialNumber(), defaultData.getOrgGroupId());
        }
        return null;
    }

    /**
     * Looks up the output value set by owning organization and then by serial number. A missing
     * organization resolves to an empty map, so the result is null instead of an exception.
     */
    private IBaseValueSet querySingleMappingOutValueSet(Integer outValueSetSN, Long outValueSetOrg, Long mapTypeId
            , Long mapTypeOrgId, boolean inCache)
    {
        Map<Long, Map<Integer, MappingOutputValueSet>> mappingOutMap;
        if (inCache)
        {
            mappingOutMap = MappingDataCache.getMappingOutCache(mapTypeId);
        }
        else
        {
            mappingOutMap = MappingDataCache.getMappingOutByDB(outValueSetSN, outValueSetOrg, mapTypeId, mapTypeOrgId);
        }

        return mappingOutMap.computeIfAbsent(outValueSetOrg, k -> Collections.emptyMap()).get(outValueSetSN);

    }

    @Override
    public Map<ISearchParamValueSet, IBaseValueSet> searchMatchMapping(Long mappingType, SearchParamValueSetCollection source)
    {
        return null;
    }

    @Override
    public Long searchAcctMapping(Date bookDate, long mappingType, long acctTableId, ISearchParamValueSet searchParams)
    {
        if (DebugTrace.enable())
        {
            logger.info("searchAcctMapping params, bookDate: {}, mappingType: {}, acctTableId: {}, searchParams: {}"
                , bookDate, mappingType, acctTableId, searchParams);
        }
        // Must run before searchMatchMapping, because it sets the meta that the match step reads
        // and casts.
        if (isMetaInValid(mappingType, searchParams))
        {
            return null;
        }

        MappingStructureMeta mappingMeta = MappingMetaCache.getMappingMetaCached(mappingType);
        IBaseValueSet iBaseValueSet = searchMatchMapping(searchParams);
        if (DebugTrace.enable())
        {
            logger.info("searchAcctMapping res1: {}", iBaseValueSet);
        }
        if (iBaseValueSet == null)
        {
            return null;
        }
        // The output column is chosen by the referenced entity type and the account table id. A
        // null or negative index means this mapping type has no account output for that table.
        Integer outPutColumnIndex = mappingMeta.searchOutputColumnIndexByRefType("bd_accountview", acctTableId);
        if (outPutColumnIndex == null || outPutColumnIndex < 0)
        {
            logger.info("searchAcctMapping map data not found bd_accountview, mappingType:{}, acctTableId:{}"
                    , mappingType, acctTableId);
            return null;
        }

        // 查询BD会计科目
        Object accountNumValue = iBaseValueSet.get(outPutColumnIndex);
        if (StringUtils.isEmpty(accountNumValue))
        {
            return null;
        }
        // The mapped value is an account number, not an id, so it is resolved against
        // bd_accountview below. The cast assumes the column holds a String.
        String accountNum = (String) accountNumValue;
        List<QFilter> qFilters = new LinkedList<>();
        qFilters.add(new QFilter("accounttable", "=", acctTableId));
        qFilters.add(new QFilter("number", "=", accountNum));
        // The start date is inclusive and the end date exclusive, so a book date equal to an
        // account's end date does not match that account version.
        qFilters.add(new QFilter("startdate", "<=", bookDate));
        qFilters.add(new QFilter("enddate", ">", bookDate));
        // 主组织为groupId时
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", searchParams.getOrgId());
        // Adds the base data filter for the search organization, so the query returns only
        // accounts for that organization.
        qFilters.add(baseDataFilter);
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "id"
            , qFilters.toArray(new QFilter[0]));

        if (null == account)
        {
            return null;
        }
        // Returns the id of the single account row found. No match yields null.
        Long accountId = account.getLong("id");
        return accountId;
    }

    @Override
    public Object searchAsstDimMapping(Date bookDate, long mappingType, Long asstDimId, ISearchParamValueSet searchParams)
    {
        if (DebugTrace.enable())
        {
            logger.info("searchAsstDimMapping params, bookDate: {}, mappingType: {}, asstDimId: {}, searchParams: {}"
                    , bookDate, mappingType, asstDimId, searchParams);
        }
        if (isMetaInValid(mappingType, searchParams))
        {
            return null;
        }

        MappingStructureMeta mappingMeta = MappingMetaCache.getMappingMetaCached(mappingType);
        IBaseValueSet result = searchMatchMapping(searchParams);
        if (null == result)
        {
            return null;
        }

        // Unlike the account and cash flow lookups, the raw output column value is returned as is,
        // without resolving it to a record id.
        Integer outPutColumnIndex = mappingMeta.searchOutputColumnIndexByRefType("bd_asstacttype", asstDimId);
        if (outPutColumnIndex == null || outPutColumnIndex < 0)
        {
            if (DebugTrace.enable())
            {
                logger.info("searchAsstDimMapping map data not found bd_asstacttype, mappingType:{}, asstDimId:{}"
                        , mappingType, asstDimId);
            }
            return null;
        }
        if (DebugTrace.enable())
        {
            logger.info("searchAsstDimMapping res, outPutColumnIndex:{}, result:{}", outPutColumnIndex, result);
        }
        return result.get(outPutColumnIndex);
    }

    @Override
    public Long searchCashFlowItemMapping(Date bookDate, long mappingType, ISearchParamValueSet searchParams)
    {
        if (DebugTrace.enable())
        {
            logger.info("searchCashFlowItemMapping params, bookDate: {}, mappingType: {}, searchParams: {}"
                    , bookDate, mappingType, searchParams);
        }
        if (isMetaInValid(mappingType, searchParams))
        {
            return null;
        }

        MappingStructureMeta mappingMeta = MappingMetaCache.getMappingMetaCached(mappingType);
        IBaseValueSet result = searchMatchMapping(searchParams);
        if (null == result)
        {
            return null;
        }
        // The cash flow item column is located by referenced entity only, with no further type id.
        Integer outPutColumnIndex = mappingMeta.searchOutputColumnIndexByRefEntity("gl_cashflowitem");
        if (outPutColumnIndex == null || outPutColumnIndex < 0)
        {
            if (DebugTrace.enable())
            {
                logger.info("searchCashFlowItemMapping map data not found gl_cashflowitem, mappingType:{}"
                        , mappingType);
            }
            return null;
        }
        // The mapped value is used as the cash flow item number and combined with the
        // organization's base data filter to find its id.
        QFilter qFilter = new QFilter("number", "=", result.get(outPutColumnIndex));
        // 主组织为groupId的过滤
        QFilter baseDataFilter = SysBasePropDataDaoImpl.getBaseDataFilter("gl_cashflowitem", searchParams.getOrgId());
        DynamicObject cashItem = QueryServiceHelper.queryOne("gl_cashflowitem", "id"
            , new QFilter[]{qFilter, baseDataFilter});
        if (DebugTrace.enable())
        {
            logger.info("searchCashFlowItemMapping res, outPutColumnIndex:{}, result:{}, cashItem:{}"
                    , outPutColumnIndex, result, cashItem);
        }
        return null == cashItem ? null : cashItem.getLong("id");
    }

    /**
     * Returns true when the search organization is not in the mapping type's enabled organization
     * list. It also sets the cached meta on the parameters, which must therefore be a
     * MappingSearchParam, and it does so even when the result is true.
     */
    private boolean isMetaInValid(long mappingType, ISearchParamValueSet searchParams)
    {
        MappingStructureMeta mappingMetaCached = MappingMetaCache.getMappingMetaCached(mappingType);
        ((MappingSearchParam) searchParams).setMeta(mappingMetaCached);
        // 核算体系不在mappingType启用的组织范围内时视为无效
        return !mappingMetaCached.getEnabledOrgIdList().contains(searchParams.getOrgId());
    }


}
