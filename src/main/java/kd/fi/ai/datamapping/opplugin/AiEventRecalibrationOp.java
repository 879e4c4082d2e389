/*
 * Revalidates external data records. The validator adds an error for each old-model record. It
 * groups new-model records by a string key and a Long key, keeps only records with status "3", and
 * reruns validation and recalibration on those groups. Results collected in an ExtDataSaveCtx are
 * then written in one new transaction: old data is deleted, failed and successful data are saved
 * again, repeat checks run and error logs are stored. Finally, the context's error messages are
 * attached to the matching records.
 */
package kd.fi.ai.datamapping.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.validate.ExtDataValidateUtils;
import kd.fi.v2.fah.validator.MsgInfo;

public class AiEventRecalibrationOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AiEventRecalibrationValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are read by the validator and by checkModelOrg; createtime, paging and
        // data_tag are not read in this file.
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("eventclass.number");
        e.getFieldKeys().add("eventclass_id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("versionnum");
        e.getFieldKeys().add("description");
        e.getFieldKeys().add("paging");
        e.getFieldKeys().add("sourcesys");
        e.getFieldKeys().add("data_tag");
        e.getFieldKeys().add("org_id");
        e.getFieldKeys().add("createtime");
    }

    public static class AiEventRecalibrationValidator extends AbstractValidator {

        @Override
        public void validate() {
            // item2 holds the old-model records; item1 holds the new-model records, grouped by a
            // String key and then a Long key.
            Tuple<Map<String, Map<Long, List<ExtendedDataEntity>>>,ExtendedDataEntity[]> newAndOldData =
                    ExtDataValidateUtils.checkModelOrg(this.getDataEntities());
            // 1.拿到老模型数据,并提示错误信息
            ExtendedDataEntity[] oldEntities = newAndOldData.item2;
            for(ExtendedDataEntity entity : oldEntities){
                // @1@提示： “%s”为旧模型的外部数据，不支持重新校验功能。,
                addErrorMessage(entity,String.format(ResManager.loadKDString("“%1$s”为旧模型的外部数据，不支持重新校验功能。",
                        "AiEventRecalibrationOp_0", "fi-ai-opplugin", new Object[0]), entity.getValue("number")));
            }
            // 2.拿到新模型，并一模型和一账簿为一组，拆分新的数据，其他数据返回自定义异常信息即可
            List<ExtendedDataEntity> requestEntities = new LinkedList<>();
            if (null != newAndOldData.item1 && newAndOldData.item1.size() > 0) {
                Map<String, Map<Long, List<ExtendedDataEntity>>> newEntities = newAndOldData.item1;
                for (Map.Entry<String, Map<Long, List<ExtendedDataEntity>>> entry:newEntities.entrySet()){
                    for(Map.Entry<Long, List<ExtendedDataEntity>> childEntry:entry.getValue().entrySet()){
                        // Records not in status "3" get an error here and are dropped from their
                        // group.
                        List<ExtendedDataEntity> list = childEntry.getValue().stream()
                                .filter(item -> !"3".equals(item.getValue("status"))).collect(Collectors.toList());
                        for(ExtendedDataEntity entity : list){
                            //@1@:只有校验失败状态的外部数据，才允许重新校验。
                            this.addErrorMessage(entity,String.format(ResManager.loadKDString("%1$s：只有校验失败状态的外部数据，才允许重新校验。",
                                    "AiEventRecalibrationOp_1","fi-ai-opplugin",new Object[0]), entity.getValue("number")));
                        }
                        // 重新赋值
                        List<ExtendedDataEntity> requestEntity = childEntry.getValue().stream()
                                .filter(item -> "3".equals(item.getValue("status"))).collect(Collectors.toList());
                        // The group inside item1 is replaced in place, so validateAndRecaliBration
                        // below only sees status "3" records. For example, a group [A(status 3),
                        // B(status 1)] gives B an error and becomes [A].
                        childEntry.setValue(requestEntity);
                        requestEntities.addAll(requestEntity);
                    }
                }
                // 全部账簿都是错误信息，则不校验
                if (requestEntities.size() < 1) {
                    return;
                }
            } else {
                return;
            }
            // 3.调用校验工具，生成结果数据集合
            ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.createExtDataSaveCtx();
            ExtDataValidateUtils.validateAndRecaliBration(newAndOldData.item1, true);

            // 4.保存即可(先删除失败的，再生成新的外部数据)
            this.saveData(extDataSaveCtx, this.getDataEntities());

            // 5.把错误信息返回到界面上
            List<MsgInfo> allErrorMsgInfo = extDataSaveCtx.getAllErrorMsgInfo();
            if(allErrorMsgInfo != null && allErrorMsgInfo.size() > 0){
                for(MsgInfo msgInfo : allErrorMsgInfo){
                    // The record for each message is found by model number, org id and external
                    // data number.
                    ExtendedDataEntity entity = extDataSaveCtx.getExtDataEntity(msgInfo.getModelNum(),msgInfo.getOrgId(),msgInfo.getExtDataNum());
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("编码为”%1$s“的外部数据校验失败：", "AiEventRecalibrationOp_2",
                                    "fi-ai-opplugin",new Object[0]),entity.getValue("number")) + "\n"+msgInfo.getMsg());
                }
            }
        }

        /**
         * Runs every write in one new transaction. Any exception marks it for rollback and is
         * rethrown, so the deletes, saves and status updates are undone together.
         */
        private void saveData(ExtDataSaveCtx extDataSaveCtx, ExtendedDataEntity[] entities) {
            try (TXHandle tx = TX.requiresNew()){
                try{
                    //1 校验后处理逻辑
                    // 1.1 失败即删除；获取模型本体的外部数据
                    Map<String, Set<Object>> allExtDataSdoMap = new HashMap<>();
                    Map<String, List<SimpleDynamicObject>> failedExtDataMap =
                            extDataSaveCtx.getAllFailedExtDataSdoMap();
                    Map<String, List<SimpleDynamicObject>> successExtDataSdoMap =
                            extDataSaveCtx.getAllSuccessExtDataSdoMap();
                    for (Map.Entry<String, List<SimpleDynamicObject>> entry : failedExtDataMap.entrySet()) {
                        // Primary keys of failed results are collected per model key so the old
                        // rows can be deleted before the failed data is saved again.
                        allExtDataSdoMap.computeIfAbsent(entry.getKey(), key -> new HashSet<>()).addAll(
                                entry.getValue().stream().map(SimpleDynamicObject::getPkValue).collect(Collectors.toSet()));
                    }
                    // 1.2 成功，将未修正数据则置为废弃 access_id
                    Set<Object> successIds = new HashSet<>();
                    for (Map.Entry<String, List<SimpleDynamicObject>> entry : successExtDataSdoMap.entrySet()) {
                        successIds.addAll(entry.getValue().stream().map(SimpleDynamicObject::getPkValue).collect(Collectors.toSet()));
                        allExtDataSdoMap.computeIfAbsent(entry.getKey(), key -> new HashSet<>()).addAll(successIds);
                    }
                    // 1.3 批量删除外部数据
                    Set<Object> allIds = new HashSet<>();
                    for (Map.Entry<String, Set<Object>> entry : allExtDataSdoMap.entrySet()){
                        // Each model key is mapped to its metadata entity name, and that entity's
                        // rows with the collected ids are deleted.
                        String metaName = DataModelDaoImpl.getMetaEntityNumber(entry.getKey());
                        Set<Object> ids = entry.getValue();
                        BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(metaName), ids.toArray(new Object[0]), true);
                        allIds.addAll(ids);
                    }
                    //properties 把需要存在原始状态的数据进行清除
                    ExtDataSaveHelper.updateErrorDataToExpired(allIds);

                    // 1.4 更新错误信息、保存新生成的外部数据
                    for (List<SimpleDynamicObject> sdoListNew : failedExtDataMap.values()) {
                        // Failed results are saved again as new external data, with their updated
                        // error information.
                        ExtDataSaveHelper.saveExtDataBatch(sdoListNew);
                    }

                    // 1.5 成功的修改切片失败状态，重复科目更新状态
                    if(successIds.size() > 0){
                        Map<String, String> modelTables = extDataSaveCtx.getModelTables();
                        ExtDataSaveHelper.checkRepeatDataAndUpdateToExpired(successExtDataSdoMap,modelTables);
                        // 重复科目更新状态回写结果
                        List<DynamicObject> entityList =
                                Arrays.stream(entities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()).stream().filter(s->successIds.contains(s.get("id"))).collect(
                                        Collectors.toList());
                        ExtDataSaveHelper.updateRepeatEventData(entityList.toArray(new DynamicObject[0]));
                        ExtDataSaveHelper.updateToActive(successIds);
                        // 保存重新校验成功的数据
                        for (List<SimpleDynamicObject> sdoList : successExtDataSdoMap.values()) {
                            ExtDataSaveHelper.saveExtDataBatch(sdoList);
                        }
                    }

                    // 1.6 生成的错误日志去保存
                    List<MsgInfo> allErrorMsgInfoNew  = extDataSaveCtx.getAllErrorMsgInfoNeedSave();
                    // Error messages that need saving are stored inside the same transaction, so
                    // they are also rolled back on failure.
                    ExtDataSaveHelper.saveErrorMsg(allErrorMsgInfoNew);
                }catch (Exception e){
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

}
