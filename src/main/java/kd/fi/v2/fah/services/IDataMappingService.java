package kd.fi.v2.fah.services;

import java.util.Date;
import java.util.Map;

import kd.fi.v2.fah.models.mapping.ISearchParamValueSet;
import kd.fi.v2.fah.models.mapping.impl.SearchParamValueSetCollection;
import kd.fi.v2.fah.models.valueset.IBaseValueSet;

/**
 * 数据映射服务功能
 */
public interface IDataMappingService {
    /**
     * 根据输入查询映射数据。输入和映射元数据要匹配，包括类型和字段个数。
     * 根据输入查找映射数据，只匹配有效期正确，业务发生日期落在有效期内的记录
     *
     * @param searchParam 查询输入
     * @return 匹配的映射
     */
    IBaseValueSet searchMatchMapping(ISearchParamValueSet searchParam);


    /**
     * 批量查询映射数据
     *
     * @param mapTypeId    映射类型，要求所有{@link ISearchParamValueSet}需要和该映射类型元数据相同。
     * @param inputCollect 查询的批量数据
     * @return 批量查询输入 - 输出 映射数据对照
     */
    Map<ISearchParamValueSet, IBaseValueSet> searchMatchMapping(Long mapTypeId, SearchParamValueSetCollection inputCollect);


    Long searchAcctMapping(Date usedate, long orgId, long bookTypeId, ISearchParamValueSet searchParamValueSets);

    /**
     * 辅助资料维值映射
     *
     * @param accountingOrgId  财务组织
     * @param assistAccountId  会计科目
     * @param businessDate     业务日期
     * @param parameterValues  映射的参数信息
     * @return 映射出来的辅助资料维值
     */
    Object searchAsstDimMapping(Date businessDate, long accountingOrgId, Long assistAccountId,ISearchParamValueSet parameterValues);

    Long searchCashFlowItemMapping(Date businessDate, long accountingOrgId, ISearchParamValueSet parameterValues);
}
