/*
 * Base IVchPlugin for general-ledger vouchers. It assigns voucher and entry ids from database
 * sequences, runs platform operations and queries voucher datasets. It also deletes or relinks
 * voucher rows with batched SQL, always on the "gl" route except where a route key is passed in.
 * Saving, bill numbering and dynamic-object conversion are empty or return null here and are
 * implemented by DefaultVchPlugin. deleteVoucher first tries the delete operation, then directly
 * removes what is left along with related business-voucher and tracker rows.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.service.helper.VchPluginUtil;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.bd.service.voucher.TempVoucherService;

public class AbstractVchPlugin implements IVchPlugin {

    private static Log logger = LogFactory.getLog(AbstractVchPlugin.class);

    /**
     * Passes the route key of the entity's main type to three VchPluginUtil calls in a fixed
     * order: the voucher table, then the entry table, then the whole task result.
     */
    @Override
    public void setVoucherId(String entity, String tableName, String entryTableName, List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType(entity);
        String dbRouteKey = glMainEntityType.getDBRouteKey();
        VchPluginUtil.setVoucherId(dbRouteKey, glVouchers, tableName, taskContext);
        VchPluginUtil.setVoucherEntryId(dbRouteKey, glVouchers, entryTableName, taskContext);
        VchPluginUtil.setAllGLVoucherId(taskResult);
    }

    /**
     * No-op in the base class; DefaultVchPlugin assigns the bill numbers.
     */
    @Override
    public void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext) {
    }

    /**
     * Returns null in the base class; DefaultVchPlugin saves through SaveServiceHelper.
     */
    @Override
    public Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> noMergeVouchers) {
        return null;
    }

    public Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers) {
        return null;
    }

    /**
     * Selects id and billno of the given vouchers whose billstatus is "B"; the first argument is
     * the name the query runs under.
     */
    @Override
    public DataSet getSubmitVoucherDataset(String entity, List<Object> voucherIds, ISingleTaskContext taskContext) {
        return QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult", entity,
                "id,billno",new QFilter[] { new QFilter("id", "in", voucherIds),new QFilter("billstatus", "=", "B") }, null);
    }

    /**
     * join is the select field list handed to the query; only the id filter applies, with no
     * status condition.
     */
    public DataSet getVoucherDataset(String entity,String join,List<Long> voucherids, ISingleTaskContext taskContext){
        return QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult", entity,
               join,new QFilter("id","in",voucherids).toArray(), null);
    }

    /**
     * Each Object[] binds the single fid placeholder, so every listed voucher loses all of its
     * entry rows in one batch.
     */
    @Override
    public void deleteVchEntryByFid(String entryTableName, List<Object[]> params) {
        String sql = "delete from " + entryTableName + " where fid = ?";
        DB.executeBatch(DBRoute.of("gl"), sql, params);
    }

    /**
     * Runs one batch per inner list; each Object[] binds fid first and fentryid second.
     */
    @Override
    public void deleteVoucherEntry(String entryTableName, List<List<Object[]>> batchParams, ISingleTaskContext taskContext) {
        String sql = "delete from " + entryTableName + " where fid=? and fentryid = ?";
        batchParams.forEach(e -> DB.executeBatch(DBRoute.of("gl"), sql, e));

    }

    @Override
    public OperationResult executeOperate(String operationCode, String entity, List<Object> glVoucherIdsList, OperateOption option, ISingleTaskContext taskContext) {
        return OperationServiceHelper.executeOperate(operationCode, entity, glVoucherIdsList.toArray(), option);
    }

    /**
     * Deletes header rows by fid in one batch; entry rows are not touched here.
     */
    @Override
    public void deleteVchBySql(String tableName, List<Object[]> voucherIds, ISingleTaskContext taskContext) {
        String sql = "delete from " + tableName + " where fid = ?";
        DB.executeBatch(DBRoute.of("gl"), sql, voucherIds);
    }

    /**
     * Each Object[] binds the new fid first and the old fid second, moving entry rows from one
     * voucher to another.
     */
    @Override
    public void updateVoucherentry(String entryTableName, List<Object[]> params, ISingleTaskContext taskContext) {
        String sql = "update " + entryTableName + " set fid=? where fid=?";
        DB.executeBatch(DBRoute.of("gl"), sql, params);
    }

    @Override
    public void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext) {
    }
    
    @Override
    public void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext) {
    }

    /**
     * Reads newGlvoucheSize sequence values for tableName on the gl route. size only sets the
     * length of the array handed to getSequences, and the array that getSequences returns is
     * passed back.
     */
    @Override
    public Long[] genarateGlVoucherId(String tableName, int size, int newGlvoucheSize, ISingleTaskContext taskContext) {
        SequenceReader glReader = new SequenceReader(new DBRoute("gl"));
        Long[] ret = new Long[size];
        Long[] seqs = glReader.getSequences(ret, tableName, newGlvoucheSize);
        return seqs;
    }

    /**
     * Numbers the rows by seq starting at seqStart and stamps each row with voucherID. It then
     * gives each row a new entry id from the entry table's sequence on the dbRouteKey route.
     * Example: three rows with seqStart 1 get seq 1, 2, 3 and three entry ids in row order. The
     * allRows copy keeps the order of the first loop, and an empty voucher returns before any
     * sequence is read.
     */
    @Override
    public void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID, int seqStart, ISingleTaskContext taskContext) {
        List<IVoucherEntry> allRows = new ArrayList(voucher.getEntryRows());
        int seq = seqStart;
        for (IVoucherEntry row : voucher.getEntryRows()) {
            row.setSeq(seq);
            row.setId(voucherID);
            seq++;
        }
        if (allRows.isEmpty()) {
            return;
        }
        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
        Long[] entryIds = sReader.getSequences(new Long[allRows.size()], entryTableName, allRows.size());
        for (int i = 0; i < entryIds.length; i++) {
            allRows.get(i).setEntryId(entryIds[i]);
        }
    }

    /**
     * Single-statement form of updateVoucherentry: moves entry rows from oldID to id.
     */
    @Override
    public void updateVoucherEntryId(String entryTableName, long id, Long oldID, ISingleTaskContext taskContext) {
        DB.update(DBRoute.of("gl"), "update " + entryTableName + " set fid = ? where fid = ?", new Object[]{id, oldID});
    }

    @Override
    public DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        return null;
    }

    public DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext){
        return null;
    }

    /**
     * Builds "select fid from <table> where fid in (...)"; the id set is copied into a list for
     * appendIn.
     */
    public SqlBuilder getSqlBuilder(String tableName, Set<Long> allGLVoucherIds){
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select fid from ").append(tableName).append(" where ").appendIn("fid", new ArrayList(allGLVoucherIds));
        return sbd;
    }

    public DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext){
        return null;
    }

    @Override
    public OperationResult excuteOperationResult(String operationKey, String entity, Object[] ids, OperateOption option, ISingleTaskContext taskContext) {
        return OperationServiceHelper.executeOperate(operationKey,entity,ids,option);
    }

    /**
     * Deletes in two stages and modifies the caller's ids set in place. The delete operation runs
     * first with isFirstOperation set to "true". If it does not fully succeed, ids is reduced to
     * the rows it left. Those rows are removed through DeleteServiceHelper and TempVoucherService,
     * and business-voucher and tracker rows are then deleted by fglvoucherid or fvoucherid. ids
     * must hold Long values, since they are copied into a Long array.
     */
    @Override
    public void deleteVoucher(String entity, Set<Object> ids, ISingleTaskContext taskContext) {
        //使用isFirstOperation指示本次操作是第一次
        OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
        operateOption.setVariableValue("isFirstOperation", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", entity, ids.toArray(), operateOption);
        int size = operationResult.getSuccessPkIds().size();
        logger.info(String.format("通过删除操作删除的记录有---%s---条", size));
        if (!operationResult.isSuccess()) {
            //1.从ids中移除删除成功的id
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                for (Object successPkId : successPkIds) {
                    ids.remove(successPkId);
                }
            }
            if (!ids.isEmpty()) {
                //2.delete未能删除的
                size = DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
                TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
                logger.info(String.format("通过数据库删除的记录有---%s---条", size));
                //3.分别删除对应的业务凭证及DAP关系
                String joinids = StringUtils.join(ids.toArray(), ',');
                logger.info("开始删除失败的业务凭证");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in (" + joinids + "))");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in (" + joinids + ")");
                logger.info("开始删除失败的DAP关系");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in (" + joinids + "))");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in (" + joinids + ")");
                logger.info(String.format("总记录有---%s---条", ids.size()));
            }
        }
    }

    /**
     * Converts the vouchers to dynamic objects of the given entity, then hands each billno back to
     * the code rule service under its org_id. Returns early when nothing is converted.
     */
    @Override
    public void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext, String entity) {
        //回收凭证编号断号
        logger.info("二次合并回收断号");
        Map<DynamicObject, IVoucher> dyVoucherMap = new HashMap<DynamicObject, IVoucher>();
        List<DynamicObject> glVouchers = DapBillnoUtil.convertToDynamicObject(entity, vouchers, taskContext, dyVoucherMap);
        if (glVouchers == null || glVouchers.isEmpty()) {
            return;
        }
        ICodeRuleService crservice = ServiceFactory.getService(ICodeRuleService.class);
        glVouchers.stream().forEach(v -> crservice.recycleNumber(entity, v, v.getString("org_id"), v.getString("billno")));
    }

    /**
     * Ignores voucherid and always returns gl_voucher; getPreviewVoucherEntity likewise ignores
     * both ids.
     */
    @Override
    public String getVoucherEntity(Long voucherid) {
        return "gl_voucher";
    }

    @Override
    public String getPreviewVoucherEntity(Long orgId, Long booktypeId) {
        return "ai_previewvoucher";
    }
}
