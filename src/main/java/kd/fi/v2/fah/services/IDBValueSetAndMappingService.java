/*
 * Declares the persistence operations for value-set types, value-set data, mapping data and
 * mapping types, with one query, one insert and one update for each of these four kinds. Every
 * insert and update returns a boolean except insertMappingData, which returns a Long. Queries take
 * a single Long id and return the matching type, data collection or flex field group
 * configuration.
 */
package kd.fi.v2.fah.services;

import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.MappingDataCollection;
import kd.fi.v2.fah.models.valueset.ValueSetDataCollection;
import kd.fi.v2.fah.models.valueset.ValueSetTypeCollectionMeta;

/**
 * 操作数值集和映射数据
 */
public interface IDBValueSetAndMappingService {

    /**
     * Looks up a value-set type configuration by its id.
     */
    ValueSetTypeCollectionMeta queryValueSetType(Long valueSetTypeId);

    ValueSetDataCollection queryValueSetData(Long valueSetId);

    MappingDataCollection queryMappingData(Long mappingId);

    /**
     * Mapping types are represented by flex field group configurations.
     */
    FlexFieldGrpCfg queryMappingType(Long mappingTypeId);

    /**
     * 插入数值集配置信息
     * @param valueSetTypeCollection
     * @return
     */
    boolean insertValueSetType(ValueSetTypeCollectionMeta valueSetTypeCollection);
    /**
     * 插入数值集对应的数据信息
     * @param valueSetDataCollection
     * @return
     */
    boolean insertValueSetData(ValueSetDataCollection valueSetDataCollection);

    /**
     * 插入映射数据
     * @param mappingDataCollection
     * @return
     */
    Long insertMappingData(MappingDataCollection mappingDataCollection);

    /**
     * 插入映射类型信息
     * @param flexFieldGrpCfg
     * @return
     */
    boolean insertMappingType(FlexFieldGrpCfg flexFieldGrpCfg);

    /**
     * 更新数值集配置信息
     * @param valueSetTypeCollection
     * @return
     */
    boolean updateValueSetType(ValueSetTypeCollectionMeta valueSetTypeCollection);

    /**
     * 更新数值集具体数据信息
     * @param valueSetDataCollection
     * @return
     */
    boolean updateValueSetData(ValueSetDataCollection valueSetDataCollection);

    /**
     * 更新映射
     * @param mappingDataCollection
     * @return
     */
    boolean updateMappingData(MappingDataCollection mappingDataCollection);


    /**
     * 更新映射数据的映射类型
     * @param flexFieldGrpCfg
     * @return
     */
    boolean updateMappingType(FlexFieldGrpCfg flexFieldGrpCfg);



}
