package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Plug-in that stores the general-ledger vouchers a run builds: it gives them ids and numbers,
 * saves, submits and deletes them, and names the entity that holds them. The default stores them
 * as vouchers of the general ledger; a module parameter (vchExtPlugin) can name another class.
 */
public interface IVchPlugin {

    /**
     * Gives ids to the vouchers and their entry rows that have none.
     */
    void setVoucherId(String entity, String tableName, String entryTableName, List<IVoucher<?>> glVouchers,
            ISingleTaskContext taskContext, SingleTaskResult taskResult);

    /**
     * Gives bill numbers to vouchers saved one by one and to merged vouchers.
     */
    void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers,
            ISingleTaskContext taskContext);

    /**
     * Returns the saved objects. Implementations that do not save return null, so callers must
     * check.
     */
    Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> noMergeVouchers);

    /**
     * Id and number of the given vouchers that are submitted.
     */
    DataSet getSubmitVoucherDataset(String entity, List<Object> voucherIds, ISingleTaskContext taskContext);

    /**
     * The given fields of the given vouchers.
     */
    DataSet getVoucherDataset(String entity, String join, List<Long> voucherids, ISingleTaskContext taskContext);

    /**
     * Each row holds one voucher id, and every entry row of that voucher is deleted. The table
     * name is joined into the SQL.
     */
    void deleteVchEntryByFid(String entryTableName, List<Object[]> params);

    /**
     * Each inner list runs as one batch of (voucher id, entry id) rows.
     */
    void deleteVoucherEntry(String entryTableName, List<List<Object[]>> batchParams, ISingleTaskContext taskContext);

    OperationResult executeOperate(String operationCode, String entity, List<Object> glVoucherIdsList,
            OperateOption option, ISingleTaskContext taskContext);

    /**
     * Each row holds one voucher id. Only header rows are deleted.
     */
    void deleteVchBySql(String tableName, List<Object[]> voucherIds, ISingleTaskContext taskContext);

    /**
     * Each row is (new voucher id, old voucher id) and moves entry rows between vouchers.
     */
    void updateVoucherentry(String entryTableName, List<Object[]> params, ISingleTaskContext taskContext);

    /**
     * The vouchers to save are the map's values. The keys only group them.
     */
    void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext);

    /**
     * Saves only the voucher's entry rows.
     */
    void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext);

    /**
     * New voucher ids: an array of the given size holding newGlvoucheSize new ids.
     */
    Long[] genarateGlVoucherId(String tableName, int size, int newGlvoucheSize, ISingleTaskContext taskContext);

    /**
     * Numbers the voucher's entry rows from seqStart and gives them ids.
     */
    void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID,
            int seqStart, ISingleTaskContext taskContext);

    /**
     * Moves the entry rows saved under oldID to the voucher id.
     */
    void updateVoucherEntryId(String entryTableName, long id, Long oldID, ISingleTaskContext taskContext);

    /**
     * The voucher's entry rows as data objects. The base plug-in returns null.
     */
    DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext);

    /**
     * The voucher as a data object of the voucher entity, with its entry rows.
     */
    DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext);

    /**
     * Any voucher as a data object of its entity, with its entry rows.
     */
    DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext);

    /**
     * Like executeOperate, but takes the ids as an array.
     */
    OperationResult excuteOperationResult(String operationKey, String entity, Object[] ids, OperateOption option,
            ISingleTaskContext taskContext);

    /**
     * The set is changed in place: ids removed by the delete operation are taken out of it.
     */
    void deleteVoucher(String entity, Set<Object> ids, ISingleTaskContext taskContext);

    /**
     * Gives the numbers of the vouchers back to the code rule.
     */
    void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext, String entity);

    /**
     * Entity that holds the voucher with the given id.
     */
    String getVoucherEntity(Long voucherid);

    /**
     * Entity that holds the previewed vouchers of an org and book type.
     */
    String getPreviewVoucherEntity(Long orgId, Long booktypeId);
}
