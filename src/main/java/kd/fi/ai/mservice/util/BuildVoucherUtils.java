/*
 * Static helpers for voucher generation: merging a voucher's entry rows by group key, rolling back
 * the vouchers, business vouchers and tracker rows a task created since a start time, locking
 * related source bills by relation group, loading flex field input configs with a per-thread
 * cache, and building the options for deleting vouchers. The full rollback collects business
 * voucher ids from ai_bizvoucher and tracker and voucher ids from ai_daptracker, then in a new
 * transaction deletes the vouchers through the "delete" operation. If that operation reports
 * failure, it removes the remaining vouchers directly along with their business voucher and
 * tracker rows. Business vouchers and trackers are then deleted in chunks of 1000 through direct
 * SQL. The business-voucher-only rollback deletes business vouchers just for bills that have no
 * tracker rows.
 */
package kd.fi.ai.mservice.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

public class BuildVoucherUtils {

    private static Log logger = LogFactory.getLog(BuildVoucherUtils.class);

    /**
     * 重新合并分录
     * 
     * @param glVoucher，待合并凭证
     * @param unionHelper，合并策略
     * @return
     */
    public static Map<GLVoucherEntryGroupKey, GLVoucherEntry> rebuildEntryGroupKey(GLVoucher glVoucher,
            UnionGLVoucherHelper unionHelper) {
        Map<GLVoucherEntryGroupKey, GLVoucherEntry> groupRows = new HashMap<>(glVoucher.getEntryRows().size());
        // Copies the rows before the clear so they can be walked while the voucher's own list is
        // rebuilt.
        List<GLVoucherEntry> entryRows = new ArrayList<>(glVoucher.getEntryRows());
        // 清除原来的entryrows
        glVoucher.getEntryRows().clear();
        for (GLVoucherEntry row : entryRows) {
            GLVoucherEntryGroupKey groupKey = unionHelper.CreateEntryGroupKey(glVoucher, row);
            if (groupRows.containsKey(groupKey)) {
                // 合并金额
                unionHelper.MergeVchEntryRow(glVoucher, groupRows.get(groupKey), row);
            } else {
                groupRows.put(groupKey, row);
                glVoucher.getEntryRows().add(row);
            }
        }
        return groupRows;
    }

    /**
     * 回退本次任务自 start 起为 billids 生成的凭证、业务凭证和凭证追踪数据
     * 
     * @param billids
     * @param start
     * @param billtype
     */
    public static void rebackCurrTaskBuildVoucherData(Set<Long> billids, Date start, String billtype) {
        Set<Long> bizvids = new HashSet<>(16);

        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_bizvoucher",
                "id",
                new QFilter[] {new QFilter("sourcebillid", "in", billids), new QFilter("sourcebill", "=", billtype),
                        new QFilter("createtime", ">=", start)},
                null);) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                bizvids.add(row.getLong("id"));
            }
        }

        Set<Long> vids = new HashSet<>(16);
        Set<Long> dapids = new HashSet<>(16);
        // 若有ai_daptracker 则查出凭证，删除凭证，删除业务凭证，删除追踪。
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_daptracker",
                "id,voucherid", new QFilter[] {new QFilter("sourcebillid", "in", billids), new QFilter("billtype", "=", billtype),
                        new QFilter("createdate", ">=", start)},
                null);) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                dapids.add(row.getLong("id"));
                vids.add(row.getLong("voucherid"));
            }
        }

        // Deletions run in a new transaction of their own; any throwable marks it for rollback and
        // is rethrown as DapException naming the bill ids, bill type and start time.
        try (TXHandle xc = TX.requiresNew();) {
            try {
                // 1.删除凭证
                if (!vids.isEmpty()) {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gl_voucher", vids.toArray(),
                            BuildVoucherUtils.createDeleteVoucherOpt());
                    int size = operationResult.getSuccessPkIds().size();
                    // 删除过程中可能存在凭证被删除
                    if (!operationResult.isSuccess()) {
                        // 说明凭证没有被删除，手动执行删除
                        List<Object> successPkIds = operationResult.getSuccessPkIds();
                        if (successPkIds != null && !successPkIds.isEmpty()) {
                            for (Object successPkId : successPkIds) {
                                vids.remove(successPkId);
                            }
                        }
                        if (!vids.isEmpty()) {
                            size = DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "in", vids).toArray());
                            TempVoucherService.deleteByIds(vids.toArray(new Long[] {}));
                            List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(vids, 1000);
                            for (Set<Long> ids : splitSet) {
                                batchExcuteDelDataFromVid(ids);
                            }
                        }
                    }
                }

                // 2.批量删除业务凭证和daptracker
                if (!bizvids.isEmpty()) {
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(bizvids, 1000);
                    for (Set<Long> ids : splitSet) {
                        // 2.批量删除业务凭证
                        batchExcuteDelData(ids, 1);
                    }
                }

                if (!dapids.isEmpty()) {
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(dapids, 1000);
                    for (Set<Long> ids : splitSet) {
                        // 3.批量删除追踪
                        batchExcuteDelData(ids, 2);
                    }
                }
            } catch (Throwable t) {
                xc.markRollback();
                throw new DapException("rebackCurrTaskBuildVoucherData is error:sids:" + billids + ";billtype:" + billtype + ";start:"
                    + start, t);
            }
        }

    }

    /**
     * 回退当前任务的业务凭证数据
     * @param billids
     * @param start
     * @param billtype
     */
    public static void rebackCurrTaskBizVoucherData(Set<Long> billids, Date start, String billtype) {
        // billids是指本次回退的源单id，当billids在daptracker里没有对应的凭证追踪，则需要删除业务凭证
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_daptracker",
                "id,sourcebillid", new QFilter[] {new QFilter("sourcebillid", "in", billids), new QFilter("billtype", "=", billtype),
                        new QFilter("createdate", ">=", start)},
                null);) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                billids.remove(row.getLong("sourcebillid"));
            }
        }

        if (!billids.isEmpty()) {
            Set<Long> bizvids = new HashSet<>(16);
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_bizvoucher",
                    "id", new QFilter[] {new QFilter("sourcebillid", "in", billids),
                            new QFilter("sourcebill", "=", billtype), new QFilter("createtime", ">=", start)},
                    null);) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    bizvids.add(row.getLong("id"));
                }
            }

            if (!bizvids.isEmpty()) {
                List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(bizvids, 1000);
                for (Set<Long> ids : splitSet) {
                    // 批量删除业务凭证
                    batchExcuteDelData(ids, 1);
                }
            }
        }
    }


    /**
     * Type 1 deletes business voucher entries and then their headers, type 2 deletes tracker
     * entries and then their headers; any other type deletes nothing. Ids are joined with commas
     * into an IN list.
     */
    private static void batchExcuteDelData(Set<Long> ids, int type) {
        if (ids.isEmpty()) {
            return;
        }

        if (type == 1) {
            String joinids = StringUtils.join(ids.toArray(), ',');
            DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (" + joinids + ")");
            DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fid in (" + joinids + ")");
        }

        if (type == 2) {
            String joinids = StringUtils.join(ids.toArray(), ',');
            DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (" + joinids + ")");
            DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fid in (" + joinids + ")");
        }
    }

    /**
     * The entry deletes locate their rows through a subquery on the header tables by voucher id,
     * so each entry delete has to run before the matching header delete or those entries could no
     * longer be found.
     */
    private static void batchExcuteDelDataFromVid(Set<Long> vids) {
        if (vids.isEmpty()) {
            return;
        }
        String joinids = StringUtils.join(vids.toArray(), ',');
        // 根据凭证删除，需要根据单据明细找到业务凭证
        DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in ("
            + joinids + "))");
        DB.execute(DBRoute.of("gl"),
            "delete from t_ai_bizvoucher where fglvoucherid in (" + joinids + ")");

        DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in ("
            + joinids + "))");
        DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in (" + joinids + ")");
    }


    /**
     * 将生成的源单id按设置的多关联组拆分
     * 
     * @param multiRelationGroupMap
     * @return
     */
    public static Map<Long, Set<Long>> batchRequireLockData_mutext(ISingleTaskContext taskContext, Map<Object, List<Long>> secondBillId,
        Map<String, List<Long>> multiRelationGroupMap) {
        Map<Long, Set<Long>> result = new HashMap<>(secondBillId.size());
        if (multiRelationGroupMap.isEmpty()) {
            return result;
        }
        // 按多关联组对源单明细分组
        Iterator<Map.Entry<Object, List<Long>>> reiterator = secondBillId.entrySet().iterator();
        Map<String, List<Long>> netGroupRebillMap = new HashMap<String, List<Long>>(16);
        while (reiterator.hasNext()) {
            Map.Entry<Object, List<Long>> billAndRebill = reiterator.next();
            List<Long> reIds = billAndRebill.getValue();
            billAndRebill.getKey();
            reIds.stream().forEach(v -> {
                List<String> collect = multiRelationGroupMap
                        .entrySet().stream().filter(c -> c
                                .getValue().contains(v))
                        .map(n -> n.getKey()).collect(Collectors.toList());
                if ((!collect.isEmpty())) {
                    String billtype1 = collect.get(0);
                    netGroupRebillMap.computeIfAbsent(billtype1, b -> new ArrayList<>(16)).add(v);
                }
            });
        }
        // 做并发控制，最后加锁成功集合为他的个体范围
        List<Long> getLockSuccessBillIds = new ArrayList<>(16);
        Iterator<Map.Entry<String, List<Long>>> iterator = netGroupRebillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Long>> next = iterator.next();
            String billtype = next.getKey();
            List<Long> ids = next.getValue();
            if (taskContext.getShowInfo()) {
                logger.info("--DAP--batchTryLockData:begin------oldIds:" + ids + ";billtype:" + billtype);
            }
            Set<Long> lockId = MutexRequireUtil.requireMutexBatch(billtype, new HashSet<>(ids));
            getLockSuccessBillIds.addAll(lockId);
            taskContext.getReBillLockFormMutexL().addAll(lockId);
            if (taskContext.getShowInfo()) {
                logger.info("--DAP--batchTryLockData:end------getLockIds:" + lockId);
            }

        }
        // Example: secondBillId {10: [1, 2]} with group "X" = [1, 2] where only 1 is locked gives
        // {10: {1}}. Keys are parsed as Long from their string form.
        for (Map.Entry<Object, List<Long>> row : secondBillId.entrySet()) {
            Object mainId = row.getKey();
            Set<Long> ids = row.getValue().stream().filter(f -> getLockSuccessBillIds.contains(f)).collect(Collectors.toSet());
            result.put(Long.parseLong(mainId.toString()), ids);
        }

        return result;
    }

    public static Map<Long, FlexFieldCfg> getInputFlexProp(Long flexMappingId) {
        Map<Long, FlexFieldCfg> result = new HashMap<>();
        // Unboxes the id for the zero check, so a null id throws NullPointerException; zero
        // returns an empty map.
        if (flexMappingId == 0) {
            return result;
        }
        String key = "BuildVoucherUtils_getInputFlexProp" + flexMappingId;
        // The cache is per thread and keyed by mapping id. It is filled only when the mapping
        // record exists, so a missing record is looked up again on every call.
        if (ThreadCache.exists(key)) {
            return (Map<Long, FlexFieldCfg>) ThreadCache.get(key);
        }
        DynamicObject valmapdata =
            BusinessDataServiceHelper.loadSingleFromCache(flexMappingId, "fah_valmap_typenew");
        if (valmapdata != null) {
            MappingStructureMeta mappingStructureMeta = BaseFlexFieldDao
                .loadFlexFieldGrpCfgByMappingType(new QFilter("id", "=", valmapdata.getLong("struc.id")));
            FlexFieldGrpCfg flexFieldGrpCfg = mappingStructureMeta.getInputParamMeta();
            Iterator<FlexFieldCfg> iterator = flexFieldGrpCfg.iterator();
            while (iterator.hasNext()) {
                FlexFieldCfg data = iterator.next();
                // Keyed by each input field config's id; a later config with the same id replaces
                // the earlier one.
                result.put(data.getId(), data);
            }
            ThreadCache.put(key,result);
        }
        return result;
    }

    /**
     * 构建删除凭证操作参数，设置tcc、mechanism、ishasright标签
     * 
     * @return
     */
    public static OperateOption createDeleteVoucherOpt() {
        // A new option object is built on each call, so callers may change it without affecting
        // others.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isTcc", "true");
        operateOption.setVariableValue("mechanism", "true");
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        return operateOption;
    }
}
