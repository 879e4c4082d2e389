/*
 * Finds duplicate mapping input values in two ways. The map-type check reads at most 50000 rows of
 * repeated records and groups consecutive rows that share groupid and hashcode into runs. Within
 * each run it compares input values and dates, collecting the serial numbers of matching rows per
 * group. The consumer-based entry pages through unpublished mapping values, checks each batch
 * against itself and then against all published single-value and multi-value records, and hands
 * each batch's result map to the consumer. The run grouping depends on rows arriving sorted by
 * hashcode and groupid.
 */
package kd.fi.v2.fah.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.dao.DaoFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.models.context.DuplicateMappingCheckerContextV2;
import kd.fi.v2.fah.models.context.ValueSetDuplicateCheckResultV2;
import kd.fi.v2.fah.models.mapping.IMapInput;
import kd.fi.v2.fah.models.mapping.MappingMetaCache;
import kd.fi.v2.fah.models.mapping.dupcheck.DupCheckPojo;
import kd.fi.v2.fah.models.mapping.impl.MapInput;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;
import kd.fi.v2.fah.services.dto.MappingData;
import kd.fi.v2.fah.services.dto.MixedValueMappingDataCollection;
import kd.fi.v2.fah.services.dto.MultiValueMappingDataCollection;
import kd.fi.v2.fah.services.dto.SingleValueMappingDataCollection;

/**
 * 判断维值是否存在重复数据
 * 要求：数据是按照 fhashcode，fgroupid进行排序的
 */
public class DuplicateMappingChecker {
    /**
     * One DAO instance serves every query made by this checker.
     */
    private final MappingValueDao daoInstance = DaoFactory.getInstance(MappingValueDao.class);


    /**
     * 返回同一个分组里，重复的维值serialnum
     *
     * @param mapTypeId
     * @return key为groupid,value为相同的serialNum集合的列表
     */
    public PairTuple<Map<Long, List<Set<Integer>>>, List<Long>> checkSingleValueDuplicate(Long mapTypeId) {
        MappingStructureMeta mappingMetaCached = MappingMetaCache.getMappingMetaCached(mapTypeId);

        IValueSetMeta inputParamMeta = mappingMetaCached.getInputParamMeta();

        DataSet dataSet = daoInstance.queryRepeatedRecordsByHashcodeAndGroupId(mapTypeId, inputParamMeta);
        // Only the first 50000 rows are kept; the source set is closed at once, and the limited
        // set is closed at the end of checkDuplicate.
        DataSet limit = dataSet.limit(0, 50000);
        dataSet.close();
        return checkDuplicate(limit, inputParamMeta);
    }

    private PairTuple<Map<Long, List<Set<Integer>>>, List<Long>> checkDuplicate(DataSet dataSet, IValueSetMeta inputParamMeta) {

        Map<Long, List<Set<Integer>>> result = new HashMap<>();

        // Holds the key of the current run and the rows already seen in that run.
        PairTuple<String, List<DupCheckPojo>> cache = new PairTuple<>(null, new LinkedList<>());

        // A TreeSet keeps the serial numbers sorted and unique; a new set is started after each
        // run that produced duplicates.
        Set<Integer> serialNumsCache = new TreeSet<>();

        List<Long> ids = new ArrayList<>(50000);
        // Group id of the current run, used as the result key when that run ends.
        Long last_groupid = 0L;

        int count = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            count++;
            ids.add(row.getLong("fid"));
            Long groupid = row.getLong("fgroupid");
            Long hashcode = row.getLong("fhashcode");


            // The key changes whenever either groupid or hashcode differs from the previous row,
            // and that change ends the run.
            String key = groupid + "" + hashcode;
            // The first row opens the first run.
            if (cache.getKey() == null) {
                last_groupid = groupid;
                cache.setKey(key);
            }

            DupCheckPojo currentObj = generateDupCheckPojo(row, inputParamMeta);
            if (key.equals(cache.getKey())) {
                if (!cache.getValue().isEmpty()) {
                    // The new row is compared with earlier rows in the run until the first match,
                    // and both serial numbers are recorded; with serials 4, 7 and 9 where 9 equals
                    // 4, the set becomes {4, 9}.
                    hasDupValue(currentObj, cache.getValue(), serialNumsCache);
                }
                //插入缓存
                cache.getValue().add(currentObj);
            } else {

                // A run has ended, so its duplicate set is stored under the previous group id; one
                // group can collect several sets, one per hashcode run.
                if (!serialNumsCache.isEmpty()) {
                    //如有重复值收集
                    result.computeIfAbsent(last_groupid, k -> new LinkedList<>())
                            .add(serialNumsCache);
                    serialNumsCache = new TreeSet<>();
                }

                last_groupid = groupid;
                cache.setKey(key);
                cache.setValue(new LinkedList<>());
                cache.getValue().add(currentObj);
            }


        }

        // The last run is never closed by a key change, so its duplicates are collected after the
        // loop.
        if (!serialNumsCache.isEmpty()) {
            //如有重复值收集
            result.computeIfAbsent(last_groupid, k -> new LinkedList<>())
                    .add(serialNumsCache);
        }
        dataSet.close();

        // The id list is returned only when exactly 50000 rows were read, which means the cap was
        // reached; otherwise the second element is null.
        if (count == 50000) {
            return new PairTuple<>(result, ids);
        } else {
            return new PairTuple<>(result, null);
        }
    }

    private boolean hasDupValue(DupCheckPojo currentObj, List<DupCheckPojo> values, Set<Integer> serialNumsCache) {

        for (DupCheckPojo dupCheckPojo : values) {
            if (currentObj.isEqual(dupCheckPojo)) {
                serialNumsCache.add(currentObj.getSerialNum());
                serialNumsCache.add(dupCheckPojo.getSerialNum());
                return true;
            }
        }

        return false;
    }

    /**
     * 从dataset的row中生成一个重复校验对象
     *
     * @param row
     * @param inputParamMeta
     * @return
     */
    private DupCheckPojo generateDupCheckPojo(Row row, IValueSetMeta inputParamMeta) {
        DupCheckPojo dupCheckPojo = new DupCheckPojo();
        dupCheckPojo.setEffectdate(row.getDate("feffectdate"));
        dupCheckPojo.setExpiredate(row.getDate("fexpiredate"));

        dupCheckPojo.setSerialNum(row.getInteger("fserialnumber"));

        List<Object> values = new ArrayList<>(inputParamMeta.columnCnt());
        for (int columnIndex = 0; columnIndex < inputParamMeta.columnCnt(); columnIndex++) {
            // Columns are read in meta sequence order by their database field number, so values
            // line up by position across all rows.
            Object value = row.get(inputParamMeta.getColumnBySeq(columnIndex).getDbFieldNum());
            values.add(value);
        }
        dupCheckPojo.setValues(values);

        return dupCheckPojo;
    }


    /**
     * 校验入口
     *
     * @param mapTypeId
     * @param consumer
     */
    public void checkDuplicate(Long mapTypeId, Consumer<Map<Long, ValueSetDuplicateCheckResultV2>> consumer) {

        MappingStructureMeta mappingMetaCached = MappingMetaCache.getMappingMetaCached(mapTypeId);
        IValueSetMeta inputParamMeta = mappingMetaCached.getInputParamMeta();
        // Passed to each query as the start serial number and replaced by the batch context's
        // serial number after every batch; the loop ends only when a query returns no rows.
        int startSN = -1;
        while (true) {
            try (DataSet dataSet = queryMixMappingDataSet(inputParamMeta, startSN)) {


                if (dataSet.hasNext()) {
                    // The inner loop keeps going while the collection reports more data, and each
                    // pass checks what its iterator yields.
                    MixedValueMappingDataCollection mixedValueMappingDataCollection = new MixedValueMappingDataCollection(inputParamMeta, dataSet);
                    DuplicateMappingCheckerContextV2 checkerContextV2;

                    while (mixedValueMappingDataCollection.hasNext()) {
                        checkerContextV2 = checkDuplicateBatch(mixedValueMappingDataCollection);
                        consumer.accept(checkerContextV2.getDuplicateResultMap());

                        startSN = checkerContextV2.getSerialNumber();
                    }
                } else {
                    break;
                }

            }
        }

    }

    // 根据配置获取需要的mapping数据
    private DataSet queryMixMappingDataSet(IValueSetMeta inputParamMeta, int startSN) {
        String batchSizeStr = SysParamConfig.getFromDB("DuplicateMappingChecker.batchSize");
        // Read from the database on every query, defaulting to 1000 when the value is absent; a
        // non-numeric value throws NumberFormatException.
        int batchSize = Integer.parseInt(Optional.ofNullable(batchSizeStr).orElse("1000"));

        return daoInstance.queryMappingValues(inputParamMeta, StatusEnum.UNPUBLISHED.getCode(), null, startSN, batchSize, null);

    }

    public DuplicateMappingCheckerContextV2 checkDuplicateBatch(MixedValueMappingDataCollection toCheckDataCollection) {

        IValueSetMeta inputMeta = toCheckDataCollection.getInputMeta();

        // The context is sized by input column count. Unpublished rows are added first, then
        // published single-value rows and then published multi-value rows are checked against
        // them.
        DuplicateMappingCheckerContextV2 checkerContextV2 = new DuplicateMappingCheckerContextV2(inputMeta.columnCnt());
        Iterator<IMapInput> unPublishedIterator = toCheckDataCollection.iterator();
        while (unPublishedIterator.hasNext()) {
            IMapInput dataValueSet = unPublishedIterator.next();
            checkerContextV2.addAndCheckSingleValue(dataValueSet);
        }

        // Only published records are loaded here; try-with-resources closes each DataSet even if a
        // check throws.
        try (DataSet dataSet = daoInstance.queryAllMappingSingleValues(inputMeta.getTypeId(), inputMeta, StatusEnum.PUBLISHED.getCode())) {
            SingleValueMappingDataCollection mappingDataCollection = new SingleValueMappingDataCollection(inputMeta, dataSet);
            for (IMapInput dataValueSetFromDB : mappingDataCollection) {
                checkerContextV2.checkSingleFromDBValue(dataValueSetFromDB);
            }
        }

        try (DataSet dataSet = daoInstance.queryAllMappingMultiValues(inputMeta.getTypeId(), inputMeta, StatusEnum.PUBLISHED.getCode())) {
            MultiValueMappingDataCollection mappingDataCollection = new MultiValueMappingDataCollection(inputMeta, dataSet);
            for (MappingData mappingData : mappingDataCollection) {
                IMapInput dataValueSetFromDB = transToDataValueSet(mappingData, inputMeta);

                checkerContextV2.checkSingleFromDBValue(dataValueSetFromDB);
            }
        }


        return checkerContextV2;
    }

    private IMapInput transToDataValueSet(MappingData mappingData, IValueSetMeta inputMeta) {
        MapInput<Set<Object>> dataValueSet = new MapInput<>();
        dataValueSet.setMeta(inputMeta);

        // One set per input column, taken from the multi-value record in column order.
        Set<Object> values[] = new Set[inputMeta.columnCnt()];
        for (int columnIndex = 0; columnIndex < inputMeta.columnCnt(); columnIndex++) {
            values[columnIndex] = mappingData.getMultiFieldValues(columnIndex);
        }
        dataValueSet.setValues(values);
        dataValueSet.setEffectDate(mappingData.getEffectDate());
        dataValueSet.setExpireDate(mappingData.getExpireDate());
        // Marked multi-valued because each column holds a set rather than a single value.
        dataValueSet.setHasMulValue(true);

        dataValueSet.setId(mappingData.getMappingId());
        dataValueSet.setSerialNumber(mappingData.getSerialNumber());
        dataValueSet.setStatus(mappingData.getStatus());

        return dataValueSet;
    }

}
