/*
 * Declares the data access contract for value mapping. It covers reading mapping values for a
 * mapping type and value-set metadata as DataSets, in multi-value, single-value, paged and
 * duplicate-by-hashcode forms. It also covers updating the usage status of types and of values per
 * type, serial number or org, and saving and reading the org records of a type. The remaining
 * methods count records, map org ids to name and number pairs, and scan a named temporary table
 * for invalid time, date, number or empty values, returned as org id to a set of located serial
 * numbers. The DataSet-returning methods hand back a closeable result, as the try-with-resources
 * use in the flex search code shows.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * @Description 取值映射数据访问接口
 */
public interface MappingValueDao {

    /**
     * 查询取值映射多值数据
     *
     * @param multiValueMap 查询关联参数
     */
    DataSet queryMappingMultiValues(Long mappingType, IValueSetMeta valueSetMeta, Map<Integer, Set<Object>> multiValueMap, String groupFieldNum);

    /**
     * 查询取值映射多值数据
     */
    DataSet queryAllMappingMultiValues(Long mappingType, IValueSetMeta valueSetMeta, String groupFieldNum);

    /**
     * 查询取值映射单值数据
     */
    DataSet queryAllMappingSingleValues(Long mappingType, IValueSetMeta valueSetMeta, String groupFieldNum);

    /**
     * 根据取值映射类型id查询取值映射值集
     *
     * @param mappingType   取值映射类型id
     * @param valueSetMeta  输出值集元数据
     * @param fieldNum      需要DataSet多值集中查询单值的字段
     */
    DataSet queryMappingSingleValues(Long mappingType, IValueSetMeta valueSetMeta, String fieldNum, Long groupId);

    /**
     * 查询取值映射值集
     *
     * @param valueSetMeta 结构值集信息
     * @param filter       过滤条件
     */
    DataSet queryMappingValues(IValueSetMeta valueSetMeta, String filter, String numList, int pageNumber, int pageSize,
                               Map<Integer, Set<Object>> multiValueMap);

    /**
     * 更新取值映射类型状态
     */
    void updateValMapTypeStatus(Long typeid, String status);

    /**
     * 更新组织的数据使用状态
     */
    void updateValMapValueStatusByTypeId(Long typeid, List<Long> enableOrgIds);

    /**
     * Unlike the neighbouring status updates, this one takes both a single Long serial number and
     * a set of Integer serial numbers, together with a list of org ids, and returns nothing.
     */
    void updateValMapValueStatus(Long typeId, Long fserialnumber, Set<Integer> serialNumbers, List<Long> orgIds);

    /**
     * 查询取值映射类型状态
     */
    DataSet queryMapType(Long fid);

    /**
     * 保存取值映射组织
     */
    void saveValMapOrg(List<MappingValueTypeOrg> mappingValueTypeOrg,Long typeId);

    /**
     * 通过类型ID查询取值映射对应的组织记录
     */
    List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId);

    /**
     * 通过类型ID和组织ID查询是否存在记录
     */
    boolean isExistDataByOrgId(Long typeId, Long orgId);

    /**
     * 获取取值映射的记录数
     */
    int getCount(Long typeId);

    /**
     * 查询组织全局标识和ID的映射关系
     */
    Map<Long, PairTuple<String, String>> queryOrgNameNumberMap(Set<Long> orgIds);

    /**
     * 查询存在非法时间的取值映射组织的非法标识记录，key-组织、value-非法数据对应的定位序列号
     */
    Map<Long, Set<Integer>> queryTimeIllegalTempData(Long typeId, String tableName);

    /**
     * 查询存在非法日期、数字的取值映射组织的非法标识记录
     */
    Map<Long, Set<Integer>> queryNullIllegalTempData(Long typeId, List<String> inputAndOutputFields, String tableName);

    /**
     * 根据hashcode和组织进行重复记录查询
     */
    DataSet queryRepeatedRecordsByHashcodeAndGroupId(Long mappingType, IValueSetMeta valueSetMeta);

    /**
     * 根据组织更新组织的数据使用状态
     */
    void updateValMapValueStatusByOrgId(Long typeId, Set<Long> orgIds);

    /**
     * 查询重复取值映射
     */
    DynamicObjectCollection queryDuplicateRecord(List<MappingValueTypeOrg> dos, Long typeId, Long orgId);
}
