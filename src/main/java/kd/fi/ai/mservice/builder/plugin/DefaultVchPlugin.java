/*
 * Default general-ledger voucher plugin for gl_voucher. Most methods pass straight through to
 * AbstractVchPlugin, while bill numbering, saving and conversion to dynamic objects are
 * implemented here. Bill numbers come from DapBillnoUtil, in separate calls for unmerged and
 * merged vouchers. Unmerged vouchers are saved as GLVoucher ORM objects, and merged ones are saved
 * after toDynamicObjectVoucher. Entry collections are read from the "entries" property of the
 * converted voucher.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.util.VoucherSaveHelper;

public class DefaultVchPlugin extends AbstractVchPlugin {

    /**
     * Entity passed to DapBillnoUtil for numbering; the entity arguments of the other methods are
     * not checked against it.
     */
    public static final String ENTITY_NAME = "gl_voucher";

    /**
     * Adds nothing to the base implementation, like the other pass-through overrides below.
     */
    @Override
    public void setVoucherId(String entity, String tableName, String entryTableName, List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super.setVoucherId(entity, tableName, entryTableName, glVouchers, taskContext, taskResult);
    }

    /**
     * Each list is numbered only when it is non-empty, and merged vouchers are cast to IVoucher so
     * they fit the same call. Any exception from either call, including a NullPointerException
     * from a null list, is rethrown as a DapException. It carries a localized message about the
     * code rule and keeps the cause.
     */
    @Override
    public void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext) {
        try {

            if (noMergeVouchers.size() > 0) {
                DapBillnoUtil.setGLVoucherBillNo(ENTITY_NAME, noMergeVouchers, taskContext);
            }
            if (mergeVouchers.size() > 0) {
                DapBillnoUtil.setGLVoucherBillNo(ENTITY_NAME,
                        mergeVouchers.stream().map(e1 -> (IVoucher<?>) e1)
                                .collect(Collectors.
                                        toList()), taskContext);
            }
        } catch (Exception e) {
            String errorMessage = ResManager.loadKDString("会计平台设置暂存凭证编码出错,可能编码规则已经使用完毕。", "DefaultVchPlugin_0", "fi-ai-mservice", new Object[0]);
            throw new DapException(errorMessage, e);
        }
    }

    /**
     * Saves with the data entity type read from the GLVoucher class, so the list elements are
     * expected to be of that type.
     */
    @Override
    public Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> noMergeVouchers) {
        IDataEntityType glVoucherType = OrmUtils.getDataEntityType(GLVoucher.class);
        return SaveServiceHelper.save(glVoucherType, noMergeVouchers.toArray());
    }

    /**
     * Converts every merged voucher with the task context, then saves them all in one call and
     * returns what SaveServiceHelper.save returns.
     */
    @Override
    public Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers) {
        return SaveServiceHelper.save(mergeVouchers.stream().
                map(gv -> gv.toDynamicObjectVoucher(taskContext)).collect(Collectors.toList()).toArray(new DynamicObject[0]));
    }

    public DataSet getVoucherDataset(String entity, String join, List<Long> voucherids, ISingleTaskContext taskContext) {
        return super.getVoucherDataset(entity, join, voucherids, taskContext);
    }

    public SqlBuilder getSqlBuilder(String tableName, Set<Long> allGLVoucherIds){
        return super.getSqlBuilder(tableName, allGLVoucherIds);
    }

    @Override
    public void deleteVchEntryByFid(String entryTableName, List<Object[]> params) {
        super.deleteVchEntryByFid(entryTableName, params);
    }

    @Override
    public void deleteVoucherEntry(String entryTableName, List<List<Object[]>> batchParams, ISingleTaskContext taskContext) {
        super.deleteVoucherEntry(entryTableName, batchParams, taskContext);
    }

    @Override
    public OperationResult executeOperate(String operationCode, String entity, List<Object> glVoucherIdsList, OperateOption option, ISingleTaskContext taskContext) {
        return super.executeOperate(operationCode, entity, glVoucherIdsList, option, taskContext);
    }

    @Override
    public void deleteVchBySql(String tableName, List<Object[]> voucherIds, ISingleTaskContext taskContext) {
        super.deleteVchBySql(tableName, voucherIds, taskContext);
    }

    @Override
    public void updateVoucherentry(String entryTableName, List<Object[]> params, ISingleTaskContext taskContext) {
        super.updateVoucherentry(entryTableName, params, taskContext);
    }

    @Override
    public void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext) {
        DynamicObject[] ds = result.values().stream().map(e -> e.toDynamicObjectVoucher(taskContext)).collect(Collectors.toList()).
                toArray(new DynamicObject[0]);

    }

    /**
     * Converts the voucher, then saves only its entries collection under the voucher's org and
     * period ids.
     */
    @Override
    public void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext) {
        DynamicObject glD = v.toDynamicObjectVoucher(taskContext);
        VoucherSaveHelper.saveGLVoucherEntries(v.getOrgId(), v.getPeriodId(), glD.getDynamicObjectCollection("entries"));

    }

    @Override
    public Long[] genarateGlVoucherId(String tableName, int size, int newGlvoucheSize, ISingleTaskContext taskContext) {
        return super.genarateGlVoucherId(tableName, size, newGlvoucheSize, taskContext);
    }

    @Override
    public void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID, int seqStart, ISingleTaskContext taskContext) {
        super.setVoucherEntryId(dbRouteKey, voucher, entryTableName, voucherID, seqStart, taskContext);
    }

    @Override
    public void updateVoucherEntryId(String entryTableName, long id, Long oldID, ISingleTaskContext taskContext) {
        super.updateVoucherEntryId(entryTableName, id, oldID, taskContext);
    }

    /**
     * Converts the whole voucher on every call and returns only its entries collection.
     */
    @Override
    public DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        return glVoucher.toDynamicObjectVoucher(taskContext).getDynamicObjectCollection("entries");
    }

    /**
     * Unlike the base class, which returns null, returns the voucher converted with the task
     * context; genVoucherDynamicObject below does the same for any IVoucher.
     */
    public DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext){
        return glVoucher.toDynamicObjectVoucher(taskContext);
    }

    @Override
    public DataSet getSubmitVoucherDataset(String entity, List<Object> voucherIds, ISingleTaskContext taskContext) {
        return super.getSubmitVoucherDataset(entity, voucherIds, taskContext);
    }

    @Override
    public DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext){
        return voucher.toDynamicObjectVoucher(taskContext);
    }

    @Override
    public OperationResult excuteOperationResult(String operationKey, String entity, Object[] ids, OperateOption option, ISingleTaskContext taskContext) {
        return super.excuteOperationResult(operationKey, entity, ids, option, taskContext);
    }

    @Override
    public void deleteVoucher(String entity, Set<Object> ids, ISingleTaskContext taskContext) {
        super.deleteVoucher(entity, ids, taskContext);
    }

    @Override
    public void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext, String entity) {
        super.reyGLVoucherBillNo(vouchers, taskContext, entity);
    }

}
