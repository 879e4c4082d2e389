/*
 * Validates external data entities before they are saved and before vouchers are generated from
 * them. Entities are first split by checkNewModelFromCache: those of a new model are grouped by
 * model number (and also by org for saving), and the rest are returned separately. For saving,
 * validateAndRecaliBration sends each model/org batch through one shared ExtDataSaveCtx, which
 * collects lock failures, duplicate numbers, empty data, already-vouchered data, basedata
 * conversion and required-field errors. For voucher generation, checkPreModelData rejects
 * discarded, failed and unfinished-paging entities. It then checks existing block records and
 * queries predecessor models, saving new block records for entities whose predecessor data is
 * missing or has no voucher.
 */
package kd.fi.v2.fah.validate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.enums.EventPreStatusEnum;
import kd.fi.ai.event.AiEventData;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.event.dto.AiEventBlockDto;
import kd.fi.bd.util.DebugTrace;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.dao.biz.ExtDataModelHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.utils.ExtDataSdoHelper;
import kd.fi.v2.fah.utils.SdoUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 外部数据校验工具类
 */
public class ExtDataValidateUtils {

    private static final Log logger = LogFactory.getLog(ExtDataValidateUtils.class);
    /**
     * Key of the boolean flag read from each converted object at the end of validateDataList to
     * decide whether it goes into the context's success set or its failed set.
     */
    private static final String SAVE_DEFAULT = "savedefault";

    /**
     * 1.参数检查
     * 2.数据按模型、组织分组
     */
    public static Tuple<Map<String, Map<Long, List<ExtendedDataEntity>>>, ExtendedDataEntity[]> checkModelOrg(ExtendedDataEntity[] dataEntities) {
        // 按模型、组织分组
        Map<String, Map<Long, List<ExtendedDataEntity>>> modelOrgGroup = new HashMap<>(8);
        // Entities whose model is not a new model skip grouping and are handed back as the second
        // item of the tuple.
        List<ExtendedDataEntity> oldModelData = new ArrayList<>(8);

        // A null array yields an empty map and an empty array rather than an error.
        if (null != dataEntities) {
            for (ExtendedDataEntity data : dataEntities) {
                String modelNum = data.getDataEntity().getDynamicObject("eventclass").getString("number");
                Long modelId = data.getDataEntity().getLong("eventclass_id");

                // 新模型数据按模型、组织分组，旧模型数据单独返回
                if (ExtDataModelHelper.checkNewModelFromCache(modelId)) {
                    // Two-level grouping, first by model number and then by org id, so each inner
                    // list belongs to one model and one org; validateAndRecaliBration relies on
                    // this when it points the context at each pair.
                    Map<Long, List<ExtendedDataEntity>> orgGroup = modelOrgGroup.computeIfAbsent(modelNum, k -> new HashMap<>(8));
                    orgGroup.computeIfAbsent(data.getDataEntity().getLong("org_id"), k -> new ArrayList<>(8))
                            .add(data);
                } else {
                    oldModelData.add(data);
                }
            }
        }

        return Tuple.create(modelOrgGroup, oldModelData.toArray(new ExtendedDataEntity[0]));
    }

    /**
     * 1.参数检查
     * 2.数据按模型分组
     */
    public static Tuple<Map<String, List<ExtendedDataEntity>>, ExtendedDataEntity[]> checkModel(ExtendedDataEntity[] dataEntities) {
        // 按模型分组
        Map<String, List<ExtendedDataEntity>> modelGroup = new HashMap<>(8);
        List<ExtendedDataEntity> oldModelData = new ArrayList<>(8);

        if (null != dataEntities) {
            for (ExtendedDataEntity data : dataEntities) {
                String modelNum = data.getDataEntity().getDynamicObject("eventclass").getString("number");
                Long modelId = data.getDataEntity().getLong("eventclass_id");

                // 新模型数据按模型分组，旧模型数据单独返回
                if (ExtDataModelHelper.checkNewModelFromCache(modelId)) {
                    // Lists keep the input order for each model; unlike checkModelOrg, org is not
                    // part of the key, because the predecessor checks work per model.
                    modelGroup.computeIfAbsent(modelNum, k -> new LinkedList<>())
                            .add(data);
                } else {
                    oldModelData.add(data);
                }
            }
        }

        return Tuple.create(modelGroup, oldModelData.toArray(new ExtendedDataEntity[0]));
    }

    /**
     * 校验外部数据
     */
    public static List<Tuple<ExtendedDataEntity, String>> validateAndRecaliBration(Map<String, Map<Long, List<ExtendedDataEntity>>> modelOrgGroup, boolean isRecaliBration) {
        // One context is fetched once and reused for every model/org pair; initCtx points it at
        // the current pair, so it must run before validateDataList for that pair.
        ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.getExtDataSaveCtx();
        List<Tuple<ExtendedDataEntity, String>> errorMessage = new ArrayList<>();
        for (Map.Entry<String, Map<Long, List<ExtendedDataEntity>>> model : modelOrgGroup.entrySet()) {
            String modelNum = model.getKey();

            Map<Long, List<ExtendedDataEntity>> orgGroup = model.getValue();
            for (Map.Entry<Long, List<ExtendedDataEntity>> org : orgGroup.entrySet()) {
                Long orgId = org.getKey();

                extDataSaveCtx.initCtx(modelNum, orgId);

                List<ExtendedDataEntity> dataList = org.getValue();
                // Errors from all batches are concatenated in hash-map iteration order, which need
                // not match the input order.
                errorMessage.addAll(validateDataList(dataList, extDataSaveCtx, isRecaliBration));
            }
        }
        return errorMessage;
    }

    /**
     * 校验外部数据（一个模型一个组织一批数据）
     */
    private static List<Tuple<ExtendedDataEntity, String>> validateDataList(List<ExtendedDataEntity> dataList, ExtDataSaveCtx extDataSaveCtx, boolean isRecaliBration) {
        // Returning on an empty batch also keeps checkRequied from calling dataList.get(0) on an
        // empty list.
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }

        // 转动态实体
        List<SimpleDynamicObject> sdoList = new ArrayList<>(dataList.size());
        ExtDataSdoHelper extDataSdoHelper = extDataSaveCtx.getExtDataSdoHelper();
        List<Tuple<ExtendedDataEntity, String>> errorMessage = new ArrayList<>(dataList.size());

        for (ExtendedDataEntity entity : dataList) {
            Long modelMasterId = entity.getDataEntity().getDynamicObject("eventclass").getLong("masterid");
            String extDataNum = entity.getDataEntity().getString("number");
            String data_tag = entity.getDataEntity().getString("data_tag");
            //加锁标记
            String modelIdAndDataNum = modelMasterId + extDataNum;

            // Recalibration only registers the entity, skips every check in the else branch and
            // goes straight to conversion.
            if (isRecaliBration) {
                extDataSaveCtx.addExtData(extDataNum, entity);
            } else {
                // 检查加锁状态
                boolean locked = checkLock(entity, extDataSaveCtx);
                // A missing lock only marks a head error; unlike the later failures, it does not
                // add the key to the error lock ids.
                if (!locked) {
                    extDataSaveCtx.addHeadError(modelIdAndDataNum);
                    errorMessage.add(Tuple.create(entity, ResManager.loadKDString("有外部数据类型和编码相同的数据正在导入或者正在生成凭证。", "ExtDataValidateUtils_0", "fi-ai-opplugin")));
                    continue;
                }

                // 校验编码重复
                if (extDataSaveCtx.getExtDataMap().containsKey(extDataNum)) {
                    extDataSaveCtx.addHeadError(modelIdAndDataNum);
                    extDataSaveCtx.addErrorLockId(modelIdAndDataNum);
                    errorMessage.add(Tuple.create(entity, ResManager.loadKDString("编码重复", "ExtDataValidateUtils_1", "fi-ai-opplugin")));
                    continue;
                }
                extDataSaveCtx.addExtData(extDataNum, entity);

                // data_tag holds the JSON payload, and a null or empty map means nothing was
                // entered; an entity failing here is already registered in the ext data map.
                Map<String, Object> eventdata = SerializationUtils.fromJsonString(data_tag, Map.class);
                if (eventdata == null || eventdata.isEmpty()) {
                    extDataSaveCtx.addHeadError(modelIdAndDataNum);
                    extDataSaveCtx.addErrorLockId(modelIdAndDataNum);
                    errorMessage.add(Tuple.create(entity, ResManager.loadKDString("没有录入数据", "ExtDataValidateUtils_2", "fi-ai-opplugin")));
                    continue;
                }

                // 校验是否已生成凭证
                if (extDataSaveCtx.getHasVoucherEvts() != null && !extDataSaveCtx.getHasVoucherEvts().isEmpty()) {
                    Set<String> hasVchEvtIdSet = extDataSaveCtx.getHasVoucherEvts().get(modelMasterId);
                    if (hasVchEvtIdSet != null && hasVchEvtIdSet.contains(entity.getDataEntity().getString("number"))) {
                        extDataSaveCtx.addHeadError(modelIdAndDataNum);
                        extDataSaveCtx.addErrorLockId(modelIdAndDataNum);
                        errorMessage.add(Tuple.create(entity, ResManager.loadKDString("外部数据已生成凭证", "ExtDataValidateUtils_3", "fi-ai-opplugin")));
                        continue;
                    }
                }

            }
            // Only entities that pass every check reach this point. create uses the model number
            // set by initCtx, the system fields are copied first, and then the payload fields are
            // parsed into the same object.
            SimpleDynamicObject sdo = extDataSdoHelper.create(extDataSaveCtx.getCurrentModelNum());
            setSysFields(sdo, entity.getDataEntity());
            extDataSdoHelper.parseFromJsonString(sdo, data_tag);
            sdoList.add(sdo);
        }

        // 结束收集待转换的基础资料
        extDataSaveCtx.getConverterHelper().finishCollect();

        // 转换基础资料
        for (SimpleDynamicObject sdo : sdoList) {
            extDataSdoHelper.convertBasedata(sdo);
        }

        // 校验必录
        checkRequied(dataList, sdoList, extDataSaveCtx);

        for (SimpleDynamicObject sdo : sdoList) {
            // Each object is sorted by its savedefault flag into the context's success set or its
            // failed set.
            extDataSaveCtx.addSuccessOrFailedExtDataSdo(sdo, sdo.getBoolean(SAVE_DEFAULT));
        }

        return errorMessage;
    }

    /**
     * 校验必录
     */
    private static void checkRequied(List<ExtendedDataEntity> dataList, List<SimpleDynamicObject> sdoList, ExtDataSaveCtx extDataSaveCtx) {
        // Indexes the converted objects by number. Collectors.toMap throws IllegalStateException
        // on a repeated key, so numbers must be unique; outside recalibration, the duplicate check
        // in validateDataList keeps them unique.
        Map<String, SimpleDynamicObject> sdoMap = sdoList.stream()
                .collect(Collectors.toMap(e -> e.getString("number"), e -> e));
        // All entities in a batch share one model and one org, so the first entity supplies both;
        // the caller guarantees that the list is non-empty.
        ExtendedDataEntity entity = dataList.get(0);
        long eventclassId = entity.getDataEntity().getLong("eventclass_id");
        long orgId = entity.getDataEntity().getLong("org_id");
        try {
            List<AiEventData> aiEventDataList = new LinkedList<>();
            for (ExtendedDataEntity data : dataList) {
                //加锁标记
                long modelMasterId = data.getDataEntity().getLong("eventclass.masterid");
                String extDataNum = data.getDataEntity().getString("number"); //外部数据编码
                String modelIdAndDataNum = modelMasterId + extDataNum;
                // Entities that failed a head check, or that produced no converted object, are
                // left out of the required check.
                if (extDataSaveCtx.getHeadErrorList().contains(modelIdAndDataNum) || null == sdoMap.get(extDataNum)) {
                    continue;
                }

                // The converted object, after basedata conversion, is serialized back to JSON, so
                // the validator sees the converted values.
                String dataTag = JSON.toJSONString(SdoUtil.toMap(sdoMap.get(extDataNum)));
                AiEventData aiEventData = new AiEventData();
                aiEventData.setNumber(extDataNum);
                aiEventData.setOrgId(orgId);
                aiEventData.setData_tag(dataTag);
                aiEventDataList.add(aiEventData);
            }

            if (CollectionUtils.isEmpty(aiEventDataList)) {
                return;
            }

            // The result maps a data number to a pair of field number and message; a null result
            // means there is nothing to report.
            Map<String, Tuple<String, String>> resMap = FieldRequiredValidatorHepler.validateRequired(eventclassId, aiEventDataList, extDataSaveCtx.getFieldCfgMap(), extDataSaveCtx.getRequiredFields());
            if (null == resMap) {
                return;
            }
            for (Map.Entry<String, Tuple<String, String>> res : resMap.entrySet()) {
                String extDataNum = res.getKey();
                String fieldNum = res.getValue().item1;
                String msg = res.getValue().item2;
                DataModelFieldCfg fieldCfg = extDataSaveCtx.getFieldCfg(fieldNum);

                // Looks the entity up by number in the context, so the lock key can be rebuilt the
                // same way as in validateDataList.
                ExtendedDataEntity extendedDataEntity = extDataSaveCtx.getExtDataMap().get(extDataNum);
                long modelMasterId = extendedDataEntity.getDataEntity().getLong("eventclass.masterid");
                String modelIdAndDataNum = modelMasterId + extDataNum;

                extDataSaveCtx.addErrorMsg(msg, fieldCfg, sdoMap.get(extDataNum), null);
                extDataSaveCtx.addErrorLockId(modelIdAndDataNum);
            }
        } catch (Exception e) {
            logger.error("校验必录异常, modelNum: {}, DataNums: {}, msg:", extDataSaveCtx.getCurrentModelNum(), sdoMap.keySet(), e);
            throw e;
        }
    }

    /**
     * 设置实体系统字段
     */
    private static void setSysFields(SimpleDynamicObject dest, DynamicObject src) {
        dest.set("id", src.get("id"));
        dest.set("number", src.get("number"));
        dest.set("versionnum", src.get("versionnum"));
        dest.set("org_id", src.get("org_id"));
        dest.set("sourcesys", src.get("sourcesys"));
        dest.set("description", src.get("description"));
        // 分录数据未提交完成时标记为分页
        dest.set("paging", !EventPagingEnum.COMMIT.getStatus().equalsIgnoreCase(src.getString("paging")));
        dest.set("billstatus", "C");
    }

    /**
     * 检查锁
     */
    private static boolean checkLock(ExtendedDataEntity data, ExtDataSaveCtx extDataSaveCtx) {
        Long masterId = data.getDataEntity().getLong("eventclass.masterid");
        String number = data.getDataEntity().getString("number");
        Object lockId = masterId + number;

        // Returns true only when the context's lock set holds this model/number key. A false
        // result makes validateDataList report that the same data is being imported or used for a
        // voucher.
        return extDataSaveCtx.getLockIds().contains(lockId);
    }

    /**
     * 校验前置外部数据
     */
    public static List<Tuple<ExtendedDataEntity, String>> checkPreModelData(Map<String, List<ExtendedDataEntity>> modelGroup) {
        List<Tuple<ExtendedDataEntity, String>> errorMessage = new ArrayList<>();
        for (Map.Entry<String, List<ExtendedDataEntity>> model : modelGroup.entrySet()) {
            String modelNum = model.getKey();
            List<ExtendedDataEntity> dataList = model.getValue();
            errorMessage.addAll(checkPreModelDataList(modelNum, dataList));
        }

        return errorMessage;
    }

    /**
     * 校验前置外部数据
     */
    private static List<Tuple<ExtendedDataEntity, String>> checkPreModelDataList(String modelNum, List<ExtendedDataEntity> dataList) {
        List<Tuple<ExtendedDataEntity, String>> errorMessage = new ArrayList<>(dataList.size());
        LinkedList<Long> ids = new LinkedList<>();
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(dataList.size());
        // Status checks run in order and the first match wins: 2 means discarded, 3 means failed
        // validation, then unfinished paging is checked; only entities passing all three reach the
        // predecessor checks.
        for (ExtendedDataEntity entity : dataList) {
            String status = entity.getDataEntity().getString("status");
            if ("2".equals(status)) {//已废弃无法生成凭证
                errorMessage.add(Tuple.create(entity,
                        ResManager.loadKDString("已废弃的外部数据不能生成凭证。", "ExtDataValidateUtils_4", "fi-ai-opplugin")));
                continue;
            }
            if ("3".equals(status)) {//校验失败无法生成凭证
                errorMessage.add(Tuple.create(entity,
                        ResManager.loadKDString("校验失败的外部数据不能生成凭证。", "ExtDataValidateUtils_5", "fi-ai-opplugin")));
                continue;
            }

            String paging = entity.getDataEntity().getString("paging");
            // paging is trimmed before it is compared with the not-committed status.
            if (EventPagingEnum.NO_COMMIT.getStatus().equals(paging.trim())) {
                errorMessage.add(Tuple.create(entity, ResManager.loadKDString("分录数据导入未完成的外部数据不能生成凭证。", "ExtDataValidateUtils_6", "fi-ai-opplugin")));
                continue;
            }
            Long id = entity.getDataEntity().getLong("id");
            ids.add(id);
            dataMap.put(id, entity);
        }

        if (CollectionUtils.isNotEmpty(ids)) {
            Map<Long, String> errorMsgMap = checkPreModelDataByIds(modelNum, ids, dataMap);
            // Messages are collected in the order of ids, and ids with an empty message are
            // skipped.
            for (Long id : ids) {
                String errorMsg = errorMsgMap.get(id);
                if (StringUtils.isEmpty(errorMsg)) {
                    continue;
                }
                errorMessage.add(Tuple.create(dataMap.get(id), errorMsg));
            }
        }
        return errorMessage;
    }

    /**
     * 校验前置外部数据
     */
    private static Map<Long, String> checkPreModelDataByIds(String modelNum, List<Long> ids, Map<Long, ExtendedDataEntity> dataMap) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        // Existing block records are checked first; an id with any recorded status gets a message
        // at once and is not queried against predecessors.
        Map<Long, String> blockStatusMap = checkEventIfBlockV2(ids);

        Map<Long, String> errorMsgMap = new HashMap<>(8);
        List<Long> checkedBlockIds = new LinkedList<>();
        for (Long id : ids) {
            String blockStatus = blockStatusMap.get(id);
            if (!StringUtils.isEmpty(blockStatus)) {
                String dataNum = dataMap.get(id).getDataEntity().getString("number");
                String msg = getErrorMsg(blockStatus, dataNum);
                errorMsgMap.put(id, msg);
            } else {
                // 事件没有阻塞字段，准备后面判断前置数据模型是否生成凭证
                checkedBlockIds.add(id);
            }
        }
        if (CollectionUtils.isEmpty(checkedBlockIds)) {
            return errorMsgMap;
        }
        // The model master id comes from the first id's entity, which holds because all ids belong
        // to one model.
        ExtendedDataEntity dataEntity = dataMap.get(ids.get(0));
        Long modelMasterId = dataEntity.getDataEntity().getLong("eventclass.masterid");

        String tableName = DataModelDaoImpl.getTableName(modelNum);
        DynamicObject[] relations = DataModelDaoImpl.getModelRelations(modelMasterId);
        // With no predecessor relations there is nothing more to check, and only the block-record
        // messages are returned.
        if (null == relations || relations.length == 0) {
            return errorMsgMap;
        }

        //按前置数据模型分组
        Map<ModelKey, List<Tuple<String, String>>> relationMap = groupByPreModel(relations);
        List<AiEventBlockDto> blockDtoList = new ArrayList<>();
        for (Map.Entry<ModelKey, List<Tuple<String, String>>> relation : relationMap.entrySet()) {
            // Every candidate starts as failing for this predecessor and turns true only when a
            // matching row is found.
            Map<Long, Boolean> resMap = new HashMap<>(checkedBlockIds.size());
            checkedBlockIds.forEach(id -> resMap.put(id, false));

            ModelKey modelKey = relation.getKey();

            String preModelNum = modelKey.preModelNum;
            String preModelStatus = modelKey.preModelStatus;
            // With status VOUCHER the predecessor record must also have a voucher; with any other
            // status, a matching predecessor record is enough.
            boolean genVch = EventPreStatusEnum.VOUCHER.getValue().equals(preModelStatus);
            String preTableName = DataModelDaoImpl.getMetaEntityNumber(preModelNum);

            List<Tuple<String, String>> fieldPairList = relation.getValue();
            SqlBuilder sqlBuilder = createSql(tableName, preTableName, fieldPairList, genVch, checkedBlockIds);
            int rows = 0;
            Map<Long, Map<String, String>> fieldValueMap = new HashMap<>(checkedBlockIds.size());
            try (DataSet dataSet = queryDataSet("ExtDataValidateUtils.checkPreModelData",
                    DBRoute.of("ai"), sqlBuilder)) {
                while (dataSet.hasNext()) {
                    rows++;
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    // In voucher mode the voucher id from the tracker join decides, otherwise the
                    // predecessor id; null or 0 means the left join found nothing. One id can
                    // return several rows, and any single passing row marks it valid.
                    Long checkField = genVch ? row.getLong("vid") : row.getLong("preid");
                    if (null != checkField && 0 != checkField) {
                        resMap.put(id, true);
                    }
                    // Only the first row for an id supplies the local field values that are later
                    // stored in block records.
                    fieldValueMap.computeIfAbsent(id, k -> {
                        Map<String, String> valueMap = new HashMap<>(fieldPairList.size());
                        for (Tuple<String, String> fieldPair : fieldPairList) {
                            valueMap.put(fieldPair.item1, row.getString(fieldPair.item1));
                        }
                        return valueMap;
                    });
                }
            }
            if (DebugTrace.enable()) {
                logger.info("modelNum: {}, preModelNum: {}, preModelStatus: {}, fieldPairList: {}, check rows: {}, idCnt: {}, checkedBlockIds: {}"
                        , modelNum, preModelNum, preModelStatus, fieldPairList.stream().map(e -> e.item1 + ":" + e.item2).collect(Collectors.toList()), rows, checkedBlockIds.size(), checkedBlockIds);
            }

            // Ids still false are blocked by this predecessor.
            List<Long> invalidIds = resMap.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(invalidIds)) {
                continue;
            }

            for (Long id : invalidIds) {
                Map<String, String> valueMap = fieldValueMap.get(id);
                for (Tuple<String, String> fieldPair : fieldPairList) {
                    // One block record is made per field pair, holding the predecessor master id,
                    // the status, the predecessor field name and the local value. If several
                    // predecessors block the same id, the message from the last group processed
                    // wins.
                    AiEventBlockDto blockDto = createBlockDto(id, modelKey.preModelMasterId, preModelStatus, fieldPair.item2, valueMap.get(fieldPair.item1));
                    blockDtoList.add(blockDto);
                }
                errorMsgMap.put(id, getErrorMsg(preModelStatus, dataMap.get(id).getDataEntity().getString("number")));
            }
        }
        // Block records from all groups are saved in one call after the loop.
        AiEventUtil.saveEventBlock(blockDtoList);

        return errorMsgMap;
    }

    /**
     * The returned data set is closed by the caller's try-with-resources.
     */
    private static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sqlBuilder) {
        return DB.queryDataSet(algoKey, dbRoute, sqlBuilder);
    }

    /**
     * 按前置模型分组
     */
    private static Map<ModelKey, List<Tuple<String, String>>> groupByPreModel(DynamicObject[] relations) {
        // ModelKey equality uses only the predecessor master id, so computeIfAbsent keeps the
        // first relation's key. Its number and status then serve the whole group, even if a later
        // relation with the same master id carries a different status.
        Map<ModelKey, List<Tuple<String, String>>> relationMap = new HashMap<>(relations.length);
        for (DynamicObject relation : relations) {
            ModelKey preModelKey = new ModelKey();
            preModelKey.preModelMasterId = relation.getLong("predatamodel_id");
            preModelKey.preModelNum = relation.getString("predatamodel.number");
            preModelKey.preModelStatus = relation.getString("prestatus");

            relationMap.computeIfAbsent(preModelKey, k -> new LinkedList<>())
                    .add(Tuple.create(relation.getString("datafield"), relation.getString("predatafield")));
        }

        return relationMap;
    }

    private static AiEventBlockDto createBlockDto(Long id, Long preModelMasterId, String preModelStatus
            , String fieldNum, String fieldValue) {
        AiEventBlockDto blockDto = new AiEventBlockDto();
        blockDto.setEventClassId(preModelMasterId);
        blockDto.setFieldName(fieldNum);
        blockDto.setEventId(id);
        blockDto.setPreStatus(preModelStatus);
        blockDto.setFieldValue(fieldValue);

        return blockDto;
    }

    /**
     * 生成sql
     */
    private static SqlBuilder createSql(String tableName, String preTableName, List<Tuple<String, String>> fieldPairList, boolean genVch, List<Long> checkedBlockIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // a is this model's table and b the predecessor's; the left joins keep every requested id
        // even when no predecessor row matches, so that id can be reported.
        sqlBuilder.append("select a.fid id, b.fid preid", new Object[0]);
        for (Tuple<String, String> fieldPair : fieldPairList) {
            sqlBuilder.append(",a.f" + fieldPair.item1, new Object[0]).append(fieldPair.item1, new Object[0]);
        }
        if (genVch) {
            sqlBuilder.append(",c.fid dapid,c.fvoucherid vid ", new Object[0]);
        }

        sqlBuilder.append(" from ", new Object[0]).append(tableName, new Object[0]).append(" a ", new Object[0]);

        sqlBuilder.append(" left join ", new Object[0]).append(preTableName, new Object[0]).append(" b ", new Object[0])
                .append(" on ", new Object[0]);
        // Only predecessor rows with bill status C can match.
        sqlBuilder.append(" b.fbillstatus='C' ", new Object[0]);

        for (Tuple<String, String> fieldPair : fieldPairList) {
            // Column names are the field numbers prefixed with f; for the pair (code, precode),
            // the condition reads a.fcode= b.fprecode.
            sqlBuilder.append(" and a.f" + fieldPair.item1, new Object[0]).append("=", new Object[0])
                    .append(" b.f" + fieldPair.item2, new Object[0]);
        }

        if (genVch) {
            // Tracker rows link a predecessor record to its voucher through fvoucherid, with the
            // predecessor entity number used as the bill type.
            sqlBuilder.append(" left join t_ai_daptracker c on c.fsourcebillid=b.fid and c.fbilltype='" + preTableName + "'", new Object[0]);
        }

        // Restricts the query to the ids that are not already blocked.
        sqlBuilder.appendIn(" where a.fid", checkedBlockIds.toArray());

        if (DebugTrace.enable()) {
            logger.info("sql: {}", sqlBuilder);
        }
        return sqlBuilder;
    }


    private static String getErrorMsg(String blockStatus, String dataNum) {
        StringBuilder sbMsg = new StringBuilder(ResManager.loadKDString("外部数据编码：", "ExtDataValidateUtils_7",
                "fi-ai-opplugin"));

        sbMsg.append(dataNum);

        // oldData marks a block record with no status text (see checkEventIfBlockV2), and VOUCHER
        // means no voucher yet; any other value is reported as missing predecessor data.
        if ("oldData".equals(blockStatus)) {
            sbMsg.append(ResManager.loadKDString("存在阻塞事件，请检查！", "ExtDataValidateUtils_8", "fi-ai-opplugin"));
        } else if (EventPreStatusEnum.VOUCHER.getValue().equals(blockStatus)) {
            sbMsg.append(ResManager.loadKDString("存在前置外部数据模型未生成凭证，请检查。", "ExtDataValidateUtils_9", "fi-ai-opplugin"));
        } else {
            sbMsg.append(ResManager.loadKDString("存在前置外部数据模型未产生外部数据，请检查。", "ExtDataValidateUtils_10", "fi-ai-opplugin"));
        }

        return sbMsg.toString();
    }


    /**
     * 查询事件阻塞记录
     */
    private static Map<Long, String> checkEventIfBlockV2(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }

        // Reads existing block records for the candidate events from ai_eventblock.
        QFilter idFilter = new QFilter("eventid", "in", ids);
        DynamicObjectCollection blockStatusList = QueryServiceHelper.query("ai_eventblock", "eventid,textfield", new QFilter[]{idFilter});
        if (CollectionUtils.isEmpty(blockStatusList)) {
            return Collections.emptyMap();
        }

        Map<Long, String> resMap = new HashMap<>(8);
        for (DynamicObject blockStatus : blockStatusList) {
            String status = blockStatus.getString("textfield");
            // An empty textfield is mapped to oldData; if an event has several records, the last
            // one read wins.
            status = StringUtils.isEmpty(status) ? "oldData" : status;
            resMap.put(blockStatus.getLong("eventid"), status);
        }

        return resMap;
    }

    /**
     * Grouping key for relations by predecessor model; equals and hashCode use only
     * preModelMasterId, and the other two fields just carry data for the group.
     */
    private static class ModelKey {
        private String preModelNum;
        private String preModelStatus;
        private Long preModelMasterId;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ModelKey modelKey = (ModelKey) o;
            return Objects.equals(preModelMasterId, modelKey.preModelMasterId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(preModelMasterId);
        }
    }

}
