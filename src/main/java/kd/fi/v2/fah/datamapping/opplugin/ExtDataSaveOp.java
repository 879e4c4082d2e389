/*
 * Runs the steps after extension data has passed validation, and each step reads the context
 * returned by ExtDataSaveCtxHelper.getExtDataSaveCtx. saveSuccessExtData expires earlier rows for
 * the same business events and then batch-saves the successful data per extension model.
 * releaseLockedIds frees the business-event locks still recorded in the context.
 * triggerBizEventForBuildVoucher runs a "savedata" operation on the business entities behind each
 * extension model.
 */
package kd.fi.v2.fah.datamapping.opplugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;

/**
 * 保存扩展业务字段
 */
public class ExtDataSaveOp {
    private static final Log logger = LogFactory.getLog(ExtDataSaveOp.class);
    /**
     * 先将相同业务事件id的已有数据置为失效，然后再执行保存
     */
    public static void saveSuccessExtData() {
        ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.getExtDataSaveCtx();
        Map<String, List<SimpleDynamicObject>> allSuccessExtDataSdoMap = extDataSaveCtx.getAllSuccessExtDataSdoMap();
        // 获取扩展表和实体表对应关系 Map<扩展实体编码,实体编码>
        Map<String, String> modelTables = extDataSaveCtx.getModelTables();
        // 检查重复业务事件，将重复业务事件id的DB中的数据置为失效
        ExtDataSaveHelper.checkRepeatDataAndUpdateToExpired(allSuccessExtDataSdoMap,modelTables);
        // One batch save per extension model key, after the expiry has run once across all models;
        // an empty map saves nothing.
        for (List<SimpleDynamicObject> sdoList : allSuccessExtDataSdoMap.values()) {
            // 批量保存
            ExtDataSaveHelper.saveExtDataBatch(sdoList);
        }
    }

    /**
     * 释放业务事件锁
     */
    public static void releaseLockedIds() {
        ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.getExtDataSaveCtx();
        Set<Object> lockIds = extDataSaveCtx.getLockIds();
        // Returns early on a null or empty set, so no release call is made when nothing is locked.
        if (CollectionUtils.isEmpty(lockIds)) {
            return;
        }
        MutexRequireUtil.batchReleaseForScheme(lockIds, "ai_event");
        // Drops the released ids from the set held by the context.
        extDataSaveCtx.getLockIds().removeAll(lockIds);
    }

    /**
     * 触发生单
     */
    public static void triggerBizEventForBuildVoucher() {
        Map<String, List<SimpleDynamicObject>> allSuccessExtDataSdoMap = ExtDataSaveCtxHelper.getExtDataSaveCtx().getAllSuccessExtDataSdoMap();
        Map<String, String> modelTables = ExtDataSaveCtxHelper.getExtDataSaveCtx().getModelTables();
        for (Map.Entry<String, List<SimpleDynamicObject>> entry : allSuccessExtDataSdoMap.entrySet()) {
            String modelNum = entry.getKey();
            List<SimpleDynamicObject> extDatas = entry.getValue();
            // 获取ID
            Object[] ids = extDatas.stream().map(SimpleDynamicObject::getPkValue).toArray();
            // 获取扩展实体对应的业务实体编码
            String metaEntityNum = modelTables.get(modelNum);
            // The extension model key is mapped to its business entity number through modelTables,
            // and all primary keys of that model go into one operation call; for example, two rows
            // with keys 11 and 12 under one model give ids {11, 12}. A failed result is only
            // logged, not thrown.
            OperationResult result = OperationServiceHelper.executeOperate("savedata", metaEntityNum, ids);
            logger.info("trigger extdata do nothing op, for build voucher by biz event, metaEntityNum: {}, ids: {}, result: {}", metaEntityNum, ids, result.isSuccess());
        }
    }
}
