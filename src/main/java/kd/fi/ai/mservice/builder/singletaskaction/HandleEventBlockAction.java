/*
 * Triggers voucher generation for accounting events that were held back by the vouchers just
 * built. It sorts the general-ledger vouchers' source bills into three groups: accounting-event
 * ids ("ai_event"), ids grouped by entity name for "fah_e_" entities, and all other entity names.
 * If only other entities are present, it logs them and stops. Otherwise it looks up the block
 * records for those sources, deletes them in one batch and runs the "generatevoucher" operation on
 * the distinct events they were holding. Each stage writes an info log; an exception from the
 * operation call is logged and rethrown after the closing log.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 处理会计事件阻塞依赖动作
 *
 */
public class HandleEventBlockAction extends AbstractSingleTaskAction {


    private static final String ENTITY_AI_EVENT = "ai_event";
    private static final String KEY_GENERATEVOUCHER = "generatevoucher";

    public HandleEventBlockAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始：处理会计事件依赖", "HandleEventBlockAction_0", "fi-ai-mservice", new Object[0]));
        // 源单为会计事件或fah_e_单据时，做如下操作处理：
        // 1、删除阻塞的会计事件
        // 2、触发被阻塞的事件生成凭证
        List<IVoucher<?>> glVouchers = new ArrayList<>();
        // The vouchers are copied into a list, so the loop below works on a snapshot of the book
        // result's GL voucher map.
        glVouchers.addAll(taskResult.getBookResult().getGlVouchers().values());
        StringBuilder sbEntityName = new StringBuilder();
        List<Object> srcBillIds = new ArrayList<>();
        // Maps each "fah_e_" entity name to its source bill ids in voucher order, so several
        // vouchers of one entity share one list.
        Map<String, List<Long>> srcBillMap = new HashMap<>(8);
        for (IVoucher glVoucher : glVouchers) {
            String entityName = glVoucher.getSourceBill();
            if (ENTITY_AI_EVENT.equals(entityName)) {
                srcBillIds.add(glVoucher.getSourceBillId());
            }else if (entityName.startsWith("fah_e_")){
                srcBillMap.computeIfAbsent(entityName,k -> new LinkedList<>()).add(glVoucher.getSourceBillId());
            } else {
                // Other entity names are collected with a trailing comma, for example "a,b,",
                // which is trimmed to "a,b" before logging.
                sbEntityName.append(entityName);
                sbEntityName.append(',');
            }
        }
        // The action stops only when there are neither event ids nor "fah_e_" ids. A mix of event
        // and other sources goes on, and the other names are then never logged.
        if (srcBillIds.isEmpty() && srcBillMap.isEmpty()) {
            if (sbEntityName.length() > 0) {
                sbEntityName.deleteCharAt(sbEntityName.length() - 1);
            }
            WriteInfoLog(String.format(ResManager.loadKDString("源单类型：%s为非会计事件，结束处理会计事件依赖。",
                    "HandleEventBlockAction_1", "fi-ai-mservice", new Object[0]), sbEntityName.toString()));
            return;
        }

        // 阻塞事件id -> 待触发的会计事件id
        Map<Long, Long> blockEventMap = getEventBlockEventInfoV2(srcBillIds,srcBillMap);
        // Keys are block record ids and values are the event ids to trigger. A null or empty
        // result means there is nothing to unblock.
        if (blockEventMap == null || blockEventMap.isEmpty()) {
            // This message lists only the accounting-event ids, not the "fah_e_" ids.
            WriteInfoLog(String.format(ResManager.loadKDString("未查询到源单id:%s 的阻塞事件，结束处理会计事件依赖。",
                    "HandleEventBlockAction_2", "fi-ai-mservice", new Object[0]), StringUtils.join(srcBillIds.toArray(), ",")));
            return;
        }

        // 批量删除阻塞事件
        if (AiEventUtil.deleteEventBlock(blockEventMap.keySet())) {
            // The deletion log appears only when the delete call reports success. Triggering the
            // events below happens whether or not the delete succeeded.
            WriteInfoLog(String.format(ResManager.loadKDString("阻塞会计事件ID%s已被删除",
                    "HandleEventBlockAction_3", "fi-ai-mservice", new Object[0]),
                    StringUtils.join(blockEventMap.keySet().toArray(), ",")));
        }

        // 调用会计事件的生成凭证操作
        try {
            // 去重，防止重复执行多次
            Collection<Long> eventIds = new HashSet<>(blockEventMap.values());
            // The "onTime" variable set to "true" is passed with the operation to the
            // "generatevoucher" handler of "ai_event".
            OperateOption op = OperateOption.create();
            op.setVariableValue("onTime", "true");
            // The ids come from a set. Two block records pointing at the same event, for example
            // {5→9, 6→9}, produce one call for event 9 rather than two.
            OperationResult opeRet = OperationServiceHelper.executeOperate(KEY_GENERATEVOUCHER,
                    ENTITY_AI_EVENT, eventIds.toArray(), op);
            // A failed operation result is only logged; it does not stop the action or throw.
            if (!opeRet.isSuccess()) {
                String resultStr = opeRet.getMessage();
                WriteInfoLog(String.format(ResManager.loadKDString("调用会计事件id%1$s生成凭证失败，原因：%2$s",
                        "HandleEventBlockAction_4", "fi-ai-mservice", new Object[0]),
                        StringUtils.join(eventIds.toArray(), ","), resultStr));
            }
        } catch (Exception e) {
            // This log joins the raw map values, so an event that several block records point at
            // appears more than once here.
            WriteErrorLog(String.format(ResManager.loadKDString("执行会计事件id%1$s生产凭证失败，原因：%2$s",
                    "HandleEventBlockAction_5", "fi-ai-mservice", new Object[0]),
                    StringUtils.join(blockEventMap.values().toArray(), ","), e.getMessage()));
            // The exception is rethrown to the caller, and the finally block still writes the end
            // log first.
            throw e;
        } finally {
            WriteInfoLog(ResManager.loadKDString("结束：处理会计事件依赖",
                    "HandleEventBlockAction_6", "fi-ai-mservice", new Object[0]));
        }

    }

    /**
     * Merges the block records found for "fah_e_" sources with those found for accounting-event
     * sources. The first returned map is written into and returned, so it must be non-null and
     * mutable. If the same block id appears in both, the accounting-event value wins through
     * putAll.
     */
    private Map<Long, Long> getEventBlockEventInfoV2(List<Object> srcBillIds, Map<String, List<Long>> srcBillMap) {
        //按fah_e_源单查询阻塞事件
        Map<Long, Long> blockEventMapNew = AiEventUtil.getEventBlockEventInfoV2(srcBillMap);
        //按会计事件源单查询阻塞事件
        Map<Long, Long> blockEventMap = AiEventUtil.getEventBlockEventInfo(srcBillIds);
        if (null != blockEventMap && blockEventMap.size() > 0) {
            blockEventMapNew.putAll(blockEventMap);
        }
        return blockEventMapNew;
    }

}
