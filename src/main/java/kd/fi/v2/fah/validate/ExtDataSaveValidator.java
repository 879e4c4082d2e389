/*
 * Validates a batch of extension-data rows grouped by model and organization while holding
 * business-event locks. validate locks each (model master id, event number) pair and fills the
 * context's cache of events that already have vouchers. It then runs
 * ExtDataValidateUtils.validateAndRecaliBration, reports errors through the caller's callback and
 * saves failed rows in their own transaction. The ExtDataSaveCtx created in the constructor is the
 * shared state that receives the lock ids, the voucher cache and the failed data. Only the error
 * lock ids are released at the end, so locks of rows that passed stay in the context.
 */
package kd.fi.v2.fah.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.validator.MsgInfo;

/**
 * 扩展业务字段保存校验
 */
public class ExtDataSaveValidator {

    private static Log logger = LogFactory.getLog(ExtDataSaveValidator.class);

    // 存放模型编码和组织对应的待校验单据, {模型标识 -> {组织id -> 业务字段列表}}
    private Map<String, Map<Long, List<ExtendedDataEntity>>> modelOrgGroup;
    // 错误信息回写
    private BiConsumer<ExtendedDataEntity, String> addErrorMessageConsumer;
    /**
     * Created once per validator; every step of validate reads or writes this context.
     */
    private ExtDataSaveCtx extDataSaveCtx;

    public ExtDataSaveValidator(Map<String, Map<Long, List<ExtendedDataEntity>>> modelOrgGroup, BiConsumer<ExtendedDataEntity, String> addErrorMessageConsumer) {
        this.modelOrgGroup = modelOrgGroup;
        this.addErrorMessageConsumer = addErrorMessageConsumer;
        this.extDataSaveCtx = ExtDataSaveCtxHelper.createExtDataSaveCtx();
    }

    public void validate() {
        logger.info("ExtDataSaveValidator.validate start");
        // Stays null if acquiring the locks throws, so the finally block then releases nothing.
        Set<Object> lockIDs = null;
        try {
            //申请锁
            lockIDs = aquireLocks();

            //查询是否已经生单
            getBuildVoucher();

            // Runs after the voucher lookup has filled the context cache; the false argument is
            // passed through unchanged.
            List<Tuple<ExtendedDataEntity, String>> errorMessageList = ExtDataValidateUtils.validateAndRecaliBration(modelOrgGroup, false);
            // 输出错误信息
            addErrorMsgBack(errorMessageList);
            saveErrorData();
            //要清理的锁
            lockIDs = extDataSaveCtx.getErrorLockIds();
        } finally {
            if (CollectionUtils.isNotEmpty(lockIDs)) {
                MutexRequireUtil.batchReleaseForScheme(lockIDs, "ai_event");
                // Released ids are also dropped from the context's lock set, leaving there only
                // the locks not released here.
                extDataSaveCtx.getLockIds().removeAll(lockIDs);
            }
        }
    }

    private void saveErrorData() {
        // 失败数据在新事务中单独保存
        try(TXHandle tx = TX.requiresNew()) {
            try {
                List<ExtendedDataEntity> allFailedExtData = extDataSaveCtx.getAllFailedExtData();
                if (CollectionUtils.isEmpty(allFailedExtData)) {
                    return;
                }
                // 预置模型的重复数据也是需要更新状态的
                ExtDataSaveHelper.updateRepeatEventData(allFailedExtData.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new));
                // 检查重复业务事件,将重复数据置为失效
                ExtDataSaveHelper.checkRepeatDataAndUpdateToExpired(extDataSaveCtx.getAllFailedExtDataSdoMap(), extDataSaveCtx.getModelTables());
                // 1.保存数据
                ExtDataSaveHelper.saveFalseData(allFailedExtData);
                // 2.保存extdata
                Map<String, List<SimpleDynamicObject>> allFailedExtDataSdoMap = extDataSaveCtx.getAllFailedExtDataSdoMap();
                for (List<SimpleDynamicObject> sdoList : allFailedExtDataSdoMap.values()) {
                    // 批量保存
                    ExtDataSaveHelper.saveExtDataBatch(sdoList);
                }
                // 3.保存错误信息
                List<MsgInfo> allErrorMsgInfo = extDataSaveCtx.getAllErrorMsgInfoNeedSave();
                ExtDataSaveHelper.saveErrorMsg(allErrorMsgInfo);
            } catch (Exception e) {
                // Any failure rolls back every write of this transaction, and the rethrow lets
                // validate's finally block release all acquired locks.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 输出错误信息
     *
     * @param errorMessageList 校验数据时发生的错误
     */
    private void addErrorMsgBack(List<Tuple<ExtendedDataEntity, String>> errorMessageList) {
        // 校验数据时发生的错误提示
        for (Tuple<ExtendedDataEntity, String> errorMessage : errorMessageList) {
            addErrorMessage(errorMessage.item1, errorMessage.item2);
        }
        // 校验逻辑错误提示
        List<MsgInfo> allErrorMsgInfo = extDataSaveCtx.getAllErrorMsgInfo();
        for (MsgInfo msgInfo : allErrorMsgInfo) {
            // Each context message is mapped back to its entity by model number, organization id
            // and extension data number.
            addErrorMessage(extDataSaveCtx.getExtDataEntity(msgInfo.getModelNum(), msgInfo.getOrgId(), msgInfo.getExtDataNum()), msgInfo.getMsg());
        }
    }

    /**
     * Builds one key per row by joining the model master id and the event number as text, e.g.
     * master id 100 and number "E01" give "100E01". The set collapses duplicates, so two rows of
     * the same event ask for one lock. The granted ids are stored in the context before they are
     * returned.
     */
    private Set<Object> aquireLocks() {
        ExtendedDataEntity[] entities = getDataEntities();
        Set<String> keys = new HashSet<>(8);
        Set<Object> lockIDs = new HashSet<>(8);

        for (ExtendedDataEntity entity : entities) {
            Long modelMasterId = entity.getDataEntity().getDynamicObject("eventclass").getLong("masterid");
            String number = entity.getDataEntity().getString("number");
            String key = modelMasterId + number;
            keys.add(key);
        }
        lockIDs = MutexRequireUtil.eventRequireMutex("ai_event",keys);
        extDataSaveCtx.setLockIds(lockIDs);
        return lockIDs;
    }

    /**
     * 记录失败消息
     *
     * @param entity 出错的数据
     * @param content 错误信息
     */
    public void addErrorMessage(ExtendedDataEntity entity, String content) {
        addErrorMessageConsumer.accept(entity, content);
    }

    /**
     * 获取全部数据
     * @return 所有模型、组织下的待校验数据
     */
    private ExtendedDataEntity[] getDataEntities() {
        // Flattens the model -> organization -> list grouping into one array, in the maps'
        // iteration order.
        return modelOrgGroup.values().stream().flatMap((e) -> {
            return e.values().stream();
        }).flatMap(Collection::stream).toArray(ExtendedDataEntity[]::new);
    }


    public void getBuildVoucher() {
        Map<Object, Set<String>> hasVoucherEvtsCache = extDataSaveCtx.getHasVoucherEvts();
        // Runs the lookup once per context: a non-null cache, even an empty one, means the lookup
        // has already been done.
        if(null != hasVoucherEvtsCache) return;
        ExtendedDataEntity[] entities = getDataEntities();
        Map<Object, Set<String>> evtMap = new HashMap<>();
        for (ExtendedDataEntity entity : entities) {
            Long modelMasterId = entity.getDataEntity().getDynamicObject("eventclass").getLong("masterid");
            String number = entity.getDataEntity().getString("number");
            // Groups event numbers by model master id; for example, two rows of model 100 numbered
            // E01 and E02 give {100 -> {E01, E02}}.
            evtMap.computeIfAbsent(modelMasterId, k -> new HashSet(8)).add(number);
        }
        Map<Object, Set<String>> hasVoucherEvts = getBuildVoucher(evtMap);
        // A null result is stored as an empty map so the cache check above treats the cache as
        // filled.
        extDataSaveCtx.setHasVoucher(hasVoucherEvts == null ? Collections.emptyMap() : hasVoucherEvts);
    }

    /**
     * For each model master id, loads the matching events with status '1' and looks their ids up
     * in ai_daptracker to find which have a tracker record. It returns model master id -> those
     * event numbers. A model with no matching events gets no entry, while one whose events have no
     * tracker rows gets an empty set. Two queries are issued per model.
     */
    private Map<Object, Set<String>> getBuildVoucher(Map<Object, Set<String>> eventNumberMap) {
        Map<Object, Set<String>> evtMap = new HashMap<>(8);

        // Reused for every model and cleared before each continue and each new query, so no filter
        // carries over between models.
        List<QFilter> qFilters = new ArrayList<>(eventNumberMap.size());
        Map<Object, String> idNumMap = new HashMap<>(8);

        for (Map.Entry<Object, Set<String>> entry : eventNumberMap.entrySet()) {
            qFilters.add(new QFilter("eventclass.masterid", "=", entry.getKey()));
            qFilters.add(new QFilter("number", "in", entry.getValue()));
            qFilters.add(new QFilter("status", "=", '1'));

            DynamicObjectCollection dyns = QueryServiceHelper.query("ai_event",
                    "id,number,eventclass.number modelnum,eventclass.appversion appversion ",
                    qFilters.toArray(new QFilter[0]));

            if (CollectionUtils.isEmpty(dyns)) {
                qFilters.clear();
                continue;
            }

            List<Object> idList = new ArrayList<>(dyns.size());
            String billType = null;

            for (DynamicObject dyn : dyns) {
                idList.add(dyn.get("id"));
                // The bill type comes from the first returned event only and applies to every id
                // of this model. New-app models use the entity number from DataModelDaoImpl; all
                // others use ai_event.
                if (null == billType) {
                    if (String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(dyn.getString("appversion"))) {
                        billType = DataModelDaoImpl.getMetaEntityNumber(dyn.getString("modelnum"));
                    } else {
                        billType = "ai_event";
                    }
                }
                // Maps an event id back to its number, so tracker rows, which carry only
                // sourcebillid, can be turned into event numbers.
                idNumMap.put(dyn.get("id"), dyn.getString("number"));
            }

            qFilters.clear();
            qFilters.add(new QFilter("billtype.number", "=", billType));
            qFilters.add(new QFilter("sourcebillid", "in", idList));
            DynamicObjectCollection traColl = QueryServiceHelper.query("ai_daptracker",
                    "sourcebillid", qFilters.toArray(new QFilter[0]));

            Set<String> evtNumberSet = evtMap.computeIfAbsent(entry.getKey(), key -> new HashSet<>(8));
            for (DynamicObject tra : traColl) {
                evtNumberSet.add(idNumMap.get(tra.getLong("sourcebillid")));
            }

            qFilters.clear();
            // Cleared per model so ids of one model cannot resolve numbers for another.
            idNumMap.clear();
        }
        return evtMap;
    }



}
