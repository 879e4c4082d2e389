/*
 * Prepares a template preview from a build run. After saving the reporter's report, it takes the
 * first general-ledger voucher built for the book and sorts its entries as the template specifies.
 * It stores the voucher as JSON in the accSys distributed cache, under keys prefixed by the
 * scheme's page id. Alongside it the action caches the first selected source entity name, the
 * source bill ids of the new business vouchers, the template id and the template's event flag.
 * Nothing is cached when no GL voucher was built.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;

/**
 * 模板预览
 */
public class PreviewVoucherAction extends AbstractSingleTaskAction {
    private static Log logger = LogFactory.getLog(PreviewVoucherAction.class);
    public PreviewVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    public void DoAction(){
        super.DoAction();
        context.getReporter().SaveReoprt("fi");

        Map<GLVoucherGroupKey, GLVoucher> newGLVouchers = taskResult.getBookResult().getGlVouchers();
        Set<Map.Entry<GLVoucherGroupKey,GLVoucher>> entrySet=  newGLVouchers.entrySet();
        // The build context is cast to BuildVchContext because the cache keys need its scheme's
        // page id.
        BuildVchContext con = (BuildVchContext)taskContext.getBuildVchContext();
        if(taskContext.getShowInfo()){
            logger.info("--DAP--preVoucher:size：" + entrySet.size() );
        }
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
        if(!entrySet.isEmpty()){
            // Only one voucher is previewed: the first one in the map's iteration order.
            GLVoucher value = entrySet.iterator().next().getValue();
            if(taskContext.getShowInfo()){
                logger.info("--DAP--preVoucher：billno"  + value.getNumber() +";"+ value);
            }
            //分录排序
            if(taskContext.getTemplate() != null) {
                if(taskContext.getTemplate().getEntryNewSortOption() != null){
                    VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
                    IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op,taskContext);
                    entrySort.SortVchEntryRows((IVoucher) value);
                }else if(taskContext.getTemplate().getEntryOrder() != null){
                    int sortType = taskContext.getTemplate().getEntryOrder().getValue();
                    IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(sortType,taskContext);
                    entrySort.SortVchEntryRows((IVoucher) value);
                }
            }
            // Serialization happens after sorting, so the cached JSON carries the sorted entry
            // rows.
            String serialize = SerializationUtils.toJsonString(value);

            //缓存预览凭证
            cache.put(con.getScheme().getPageId() + "_perviewvoucher", serialize);

            Set<Map.Entry<String,SelectedSourceEntity>> entityNameSet = taskResult.getSelectedEntities().entrySet();
            if(!entityNameSet.isEmpty()){
                // Only the first selected source entity's name is cached, even when several were
                // selected.
                String entityName = entityNameSet.iterator().next().getKey();
                cache.put(con.getScheme().getPageId() + "_entityname", entityName);
            }

            Set<Map.Entry<String,BizVoucher>> bizVoucherSet =  taskResult.getBookResult().getNewBizVouchers().entrySet();
            // A set is used, so several business vouchers of the same bill contribute one id to
            // the cached JSON list.
            Set<Long> billIds  = new HashSet<>(100);
            if(!bizVoucherSet.isEmpty()){
                for(Map.Entry<String,BizVoucher> voucher : bizVoucherSet){
                    billIds.add(voucher.getValue().getSourceBillId());
                }
            }

            if(taskContext.getShowInfo()){
                logger.info("--DAP--preVoucher--sourcebillid：" + billIds);
            }
            cache.put(con.getScheme().getPageId() + "_billid", SerializationUtils.toJsonString(billIds));
            cache.put(con.getScheme().getPageId() + "_vchtemplateid", taskContext.getTemplate().getId());
            // The event flag is stored as the string "true" or "false".
            cache.put(con.getScheme().getPageId() + "_isevent", taskContext.getTemplate().isEvent()+"");
        }
    }
}
