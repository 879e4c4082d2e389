/*
 * Saves the business vouchers built for one task, reports each outcome, and keeps a shared cache
 * and a staging table in step with the result. DoAction first totals each voucher's local debit
 * and credit. Inside a new transaction it then calls handleSaveOperation, which writes either
 * whole voucher objects or, in middle-table mode, only their entry rows, and then runs the
 * platform "save" operation on them. The ids that the operation accepts come back to DoAction.
 * DoAction records success reports for them, appends their source bill ids to a local cache list
 * and, in middle-table mode, deletes the matching ai_midlebizvoucher rows. Any failure rolls back
 * the new transaction and rethrows.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.VoucherSaveHelper;

/**
 * Single-task action whose work runs in DoAction, using the taskContext, taskResult and context
 * members reached through AbstractSingleTaskAction.
 */
public class SaveBizVoucherTaskResult extends AbstractSingleTaskAction {

    public SaveBizVoucherTaskResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * Runs the parent action first, then saves the new vouchers of the task's book result. Head
     * totals are set before saving because handleSaveOperation converts the vouchers from their
     * current state.
     */
    @Override
    protected void DoAction() {
        super.DoAction();

        Map<String, BizVoucher> bizvoucherMap = taskResult.getBookResult().getNewBizVouchers();
        Collection<BizVoucher> bizvouchers = bizvoucherMap.values();
        calcGLVoucherHeadAmt(bizvouchers);

        List<Long> needDelIds=new ArrayList<>();

        Map<Long,Long> sourcebillAndBizvoucher =new HashMap<>();

        // The cache entry is keyed by the task's current success-ids key, so later readers of that
        // key see the source bill ids added here. A missing entry starts as an empty map.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO, new Object[]{taskContext.getcurr_succIds_cacheKey()});
        Map<String, List<Object>> cacheMapData = (Map<String, List<Object>>) (DapLocalCache.get(cacheKey, Map.class));
        cacheMapData = cacheMapData == null ? new HashMap<>() : cacheMapData;
        List<Object> has_save_bizvoucher = new ArrayList<>();

        // requiresNew gives the save, the reports and the staging cleanup their own transaction;
        // the TX.required in handleSaveOperation joins it.
        try (TXHandle h = TX.requiresNew()) {
          try {
            // In middle-table mode, the staging rows for these source bills are read before saving
            // so their ids are known for deletion afterwards. The rows are narrowed by template,
            // bill type, org, book type, opr and reoper.
            if (taskContext.isBuildBizvoucherFromMidle()){
                String algoKey="kd.fi.ai.mservice.builder.singletaskaction.SaveBizVoucherTaskResult.updateGlVoucherId";
                List<Long> billIds=new ArrayList<>(bizvouchers.size());
                for (BizVoucher bizVoucher : bizvouchers) {
                    billIds.add(bizVoucher.getSourceBillId());
                }
                List<QFilter> qfilters = new ArrayList<>(8);
                qfilters.add(new QFilter("sourcebillid","in",billIds));
                qfilters.add(new QFilter("vchtemplateid","=", Long.parseLong(taskContext.getTemplate().getId())));
                qfilters.add(new QFilter("billtype.id","=", taskContext.getTemplate().getSourceBill()));
                qfilters.add(new QFilter("org.id","=", taskContext.getBookInfo().getAcctOrgId()));
                qfilters.add(new QFilter("booktype.id","=", taskContext.getBookInfo().getBookTypeId()));
                qfilters.add(new QFilter("opr","=", taskContext.getOpr()));
                qfilters.add(new QFilter("reoper","=", taskContext.getReOper()));
                try(DataSet ds= QueryServiceHelper.queryDataSet(algoKey,"ai_midlebizvoucher","id,sourcebillid,voucherid,bizvoucherid",qfilters.toArray(new QFilter[0]),null)){
                    for ( Row row:ds
                         ) {
                        needDelIds.add(row.getLong("id"));
                        sourcebillAndBizvoucher.put(row.getLong("sourcebillid"),row.getLong("bizvoucherid"));
                    }
                }
            }
            // Only ids accepted by the save operation come back; failed ones have already been
            // reported and removed inside handleSaveOperation.
            List<Object> successIds = handleSaveOperation(bizvouchers);
                QFilter fliter=new QFilter("id", "in",successIds);
            DynamicObjectCollection collections= QueryServiceHelper.query("ai_bizvoucher","id,billno,book.id book,sourcebill,sourcebillno,sourcebillid,glvoucherid",new QFilter[]{fliter});
            List<Object> needDelSourceBillIds=new ArrayList<>();
                    for ( DynamicObject obj:collections
                         ) {
                        // Each saved voucher yields a success report carrying its source bill,
                        // template, bill number and general-ledger voucher id. Its source bill id
                        // is queued both for the cache and for staging cleanup.
                        if (successIds.contains(obj.get("id"))){
                            Long glVoucherId = obj.getLong("glvoucherid");
                            Long id = obj.getLong("id");
                            String number = obj.getString("billno");
                            Long bookId = obj.getLong("book");
                            String source = (String) obj.get("sourcebill");
                            String sourceBillNo = obj.getString("sourcebillno");
                            Long sourceBillId = obj.getLong("sourcebillid");


                            // Book and source bill info are looked up from the context by the
                            // stored book id and source bill key. A book id absent from
                            // context.getBooks() makes bookInfo null and fails on the next call.
                            AcctBookInfo bookInfo = context.getBooks().get(bookId);
                            SourceBillInfo sourceBill = bookInfo.getSourceBills().get(source);
                            has_save_bizvoucher.add(sourceBillId);
                            needDelSourceBillIds.add(sourceBillId);
                            context.getReporter().AddSuccessReport(bookInfo, sourceBill, sourceBillId, sourceBillNo, taskContext.getTemplate().getId(), id, glVoucherId, null, number,taskContext.getBuildType(),taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
                        }
                    }

            // Appends rather than replaces, so ids stored earlier under the same cache key are
            // kept. The put writes the map back for the case where it was newly created.
            cacheMapData.computeIfAbsent(AiCommonFieldUtils.has_save_bizvoucher, v -> new ArrayList<>()).addAll(has_save_bizvoucher);

            DapLocalCache.put(cacheKey, cacheMapData);

            // Reports are saved on the DB route key of the gl_voucher entity.
            MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType("gl_voucher");
            String dbRouteKey = glMainEntityType.getDBRouteKey();
            context.getReporter().SaveReoprt(dbRouteKey);

            // Both filters must match, so a staging row is deleted only when its source bill
            // produced a voucher that passed the save operation. Rows for failed bills remain.
            if (taskContext.isBuildBizvoucherFromMidle()){
              DeleteServiceHelper.delete("ai_midlebizvoucher",new QFilter[]{new QFilter("id","in",needDelIds),new QFilter("sourcebillid","in",needDelSourceBillIds)});
            }
          } catch (Throwable e) {
            h.markRollback();
            throw e;
          }
        }
    }

    /**
     * Sets each voucher's head local debit and credit to the sums over its entries and copies the
     * first entry's description to the head. For example, entries debiting 100 and 0 and crediting
     * 0 and 100 give head amounts of 100 and 100. Vouchers without entries are left as they are.
     */
    private void calcGLVoucherHeadAmt(Collection<BizVoucher> bizvouchers){
        for (IVoucher<?> ivoucher : bizvouchers
        ) {
            BizVoucher voucher = (BizVoucher) ivoucher;
            List<BizVoucherEntry> entries = voucher.getEntryRows();
            BigDecimal debitLoc = BigDecimal.ZERO;
            BigDecimal creditLoc = BigDecimal.ZERO;
            if (entries.size() > 0) {
                for(int i = 0; i < entries.size(); ++i) {
                    debitLoc = debitLoc.add((entries.get(i)).getLocalDebit());
                    creditLoc = creditLoc.add((entries.get(i)).getLocalCredit());
                    if (i ==0){
                        voucher.setVdescription((entries.get(i)).getDescription());
                    }
                }

                voucher.setDebitlocamount(debitLoc);
                voucher.setCreditlocamount(creditLoc);
            }
        }
    }

    /**
     * Writes the vouchers, runs the platform save operation over the written ids, reports and
     * removes the failures, and returns the accepted ids.
     */
    private List<Object> handleSaveOperation(Collection<BizVoucher> bizVouchers) {

        List<IVoucher<?>> vouchers = new ArrayList<>(100);
        for (BizVoucher bizVoucher : bizVouchers) {
            vouchers.add(bizVoucher);
        }

        // Bill numbers are assigned only outside middle-table mode, where whole voucher heads are
        // saved.
        if (!taskContext.isBuildBizvoucherFromMidle()){
            DapBillnoUtil.SetGLVoucherBillNo(vouchers,taskContext);
        }

        List<DynamicObject> voucherDoList=new ArrayList<>(bizVouchers.size());
        Set<Long> voucherIds = new HashSet<>();
        List<DynamicObject> bizentries=new ArrayList<>(bizVouchers.size());
        // Converts each voucher once. The entries of all vouchers go into one list for the
        // entry-only save, and voucherIds holds the ids already set on the voucher objects.
        vouchers.forEach(voucherItem->{
            DynamicObject vv = voucherItem.toDynamicObjectVoucher(taskContext);
            bizentries.addAll(vv.getDynamicObjectCollection("entryentity"));
            voucherDoList.add(vv);
            voucherIds.add((voucherItem.getId()));
        });
        Set<Object> ids=new HashSet<>(voucherDoList.size());

        // TX.required joins the transaction opened in DoAction, so a rollback marked here also
        // undoes the caller's work.
        try (TXHandle x = TX.required()) {
            try {
                    // In middle-table mode only entry rows are written, and the voucher ids
                    // already set are taken as saved. If no voucher has entries, ids stays empty
                    // and the empty-result error below is raised.
                    if (taskContext.isBuildBizvoucherFromMidle()){
                        if (bizentries.size()>0){
                            // The first voucher's org and period are passed for the whole batch of
                            // entries.
                            BizVoucher   gv =bizVouchers.iterator().next();
                            VoucherSaveHelper.saveBizVoucherEntries(gv.getOrgId(), gv.getPeriodId(), bizentries);
                            ids.addAll(voucherIds);
                        }

                    }else{
                        // Otherwise the full voucher objects are saved, and the ids are read from
                        // the saved objects the platform returns.
                        Object[] vouchers1 = SaveServiceHelper.save(voucherDoList.toArray(new DynamicObject[0]));
                        for (Object voucher : vouchers1) {
                            DynamicObject vch = (DynamicObject)voucher;
                            ids.add(vch.get("id"));
                        }
                    }

            } catch (Throwable saveError) {
                x.markRollback();
                throw saveError;
            }
            // succPks defaults to every written id and is replaced by the operation's success
            // list.
            List<Object> succPks = new ArrayList<>(ids);
            List<Object> failPks = new ArrayList<>();
            try {
                OperateOption option = OperateOption.create();
                // The "save" operation runs over records already written. Each failure is listed
                // in getAllErrorOrValidateInfo with its primary key.
                OperationResult saveResult = OperationServiceHelper.executeOperate(
                        "save",
                        "ai_bizvoucher",
                        ids.toArray(),
                        option);
                succPks = saveResult.getSuccessPkIds();

                List<IOperateInfo> error = saveResult.getAllErrorOrValidateInfo();
                Map<Long,String> idAndBillno=new  HashMap<>();
                Map<Long,Long> idAndsourcebillid=new  HashMap<>();
                Map<Long,String> idAndtemplateid=new  HashMap<>();
                // Source bill number, source bill id and template id are loaded per voucher id, so
                // error reports can name the source bill of each failed voucher.
                try(DataSet queryDataSet =QueryServiceHelper.queryDataSet( "kd.fi.ai.mservice.builder.singletaskaction.SaveBizVoucherTaskResult.handleSaveOperation", "ai_bizvoucher", "id,sourcebillid,sourcebillno,templateid", new QFilter("id", "in",ids).toArray(),null)) {
                    for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
                        Row row =  iterator.next();
                        Long id = row.getLong("id");
                        idAndBillno.put(id,row.getString("sourcebillno"));
                        idAndsourcebillid.put(id,row.getLong("sourcebillid"));
                        idAndtemplateid.put(id,row.getString("templateid"));
                    }
                }
                if (!error.isEmpty()) {
                    for (IOperateInfo info : error
                    ) {
                        // Primary keys are cast to Long to match the Long keys of the lookup maps.
                        Long id = (Long) info.getPkValue();
                        failPks.add(id);
                        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), idAndsourcebillid.get(id), idAndBillno.get(id), idAndtemplateid.get(id), VoucherCheckItem.Other, VoucherErrLevel.Error,info.getMessage(), taskContext.getBuildType(),taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
                    }
                }

                // When nothing was written, the reports are saved in their own new transaction.
                // This lets them persist despite the rollback that the thrown exception triggers
                // through the catch below.
                if (ids.size() == 0) {
                    try (TXHandle x1 = TX.requiresNew()) {
                        context.getReporter().SaveReoprt("gl");
                    }
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "生成事件库分录数据失败",
                                    "SaveBizVoucherTaskResult_0",
                                    "fi-ai-mservice",
                                    new Object[0]));
                }

                // For middle-table failures only the entry and subentry rows are removed, using
                // direct SQL on the gl route. Subentries go first because they are selected
                // through their parent entry rows. The failed ids are Longs joined with commas.
                if (taskContext.isBuildBizvoucherFromMidle()&&failPks.size()>0){
                    //直接删除失败凭证的子分录表及分录表数据
                    String joinids = StringUtils.join(failPks.toArray(),',');
                    DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvouchersubentry where fentryid in (select fentryid from t_ai_bizvoucherentry where fid in ("+joinids+"))");
                    DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in ("+joinids+")");
                }else{
                    // In every other case, failed voucher records are deleted through the entity
                    // service. With no failures the id filter is empty.
                    DeleteServiceHelper.delete("ai_bizvoucher", new QFilter("id", "in", failPks).toArray());
                }
                // The returned ids exclude failures and become the list that DoAction reports as
                // successful.
                return succPks;
            } catch (Exception exc) {
                x.markRollback();
                throw exc;
            }
        }
    }
}
