package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;

/**
 * Calls the voucher plug-in in force: the class named by the module parameter vchExtPlugin, or
 * {@link DefaultVchPlugin} when none is named (the same choice the source bills of a run are given).
 * One instance of each plug-in class is kept.
 */
public final class VchPlugProxy {

    /**
     * Passed to every plug-in call, both as the table in its SQL and as the sequence name for
     * voucher ids.
     */
    private static final String TABLE_VOUCHER = "T_GL_Voucher";

    private static final String TABLE_VOUCHER_ENTRY = "T_GL_VoucherEntry";

    /**
     * One instance per class name, shared by all threads and runs, so plug-in classes must keep no
     * per-task state in fields.
     */
    private static final Map<String, IVchPlugin> PLUGINS = new ConcurrentHashMap<>();

    private VchPlugProxy() {
    }

    private static IVchPlugin plugin() {
        // The class name is read on every call. The cache only avoids creating an instance again.
        Plugin define = new SourceBillHelper().getCommonPlugin();
        String className = define.getClassName();
        return PLUGINS.computeIfAbsent(className, VchPlugProxy::create);
    }

    private static IVchPlugin create(String className) {
        try {
            // The class needs a no-argument constructor.
            Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
            return (IVchPlugin) plugin;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new DapException(String.format("voucher plug-in %s cannot be created", className), e);
        }
    }

    /**
     * Entity the plug-in stores general-ledger vouchers in.
     */
    private static String voucherEntity(IVchPlugin plugin) {
        // A null voucher id asks for the plug-in's general entity, so plug-ins must accept null
        // here. The base ignores the id.
        return plugin.getVoucherEntity(null);
    }

    public static void setVoucherId(List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext,
            SingleTaskResult taskResult) {
        IVchPlugin plugin = plugin();
        plugin.setVoucherId(voucherEntity(plugin), TABLE_VOUCHER, TABLE_VOUCHER_ENTRY, glVouchers, taskContext,
                taskResult);
    }

    public static void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers,
            ISingleTaskContext taskContext) {
        plugin().setGlvoucherBillNo(noMergeVouchers, mergeVouchers, taskContext);
    }

    public static Object[] saveGlvoucher(List<IVoucher<?>> noMergeVouchers, ISingleTaskContext taskContext) {
        // The argument order differs from the plug-in's own method, which takes the context first.
        return plugin().saveGlvoucher(taskContext, noMergeVouchers);
    }

    /**
     * Deletes the vouchers; ids the delete operation cannot remove are taken out of the set and
     * removed from storage directly.
     */
    public static void deleteVoucher(ISingleTaskContext taskContext, Set<Object> ids) {
        IVchPlugin plugin = plugin();
        plugin.deleteVoucher(voucherEntity(plugin), ids, taskContext);
    }

    public static DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext) {
        return plugin().genVoucherDynamicObject(voucher, taskContext);
    }

    public static DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        return plugin().getGlvoucherDynamicObject(glVoucher, taskContext);
    }

    /**
     * Runs an operation of the voucher entity on the given vouchers.
     */
    public static OperationResult excuteOperationResult(ISingleTaskContext taskContext, String operationKey,
            Object[] ids, OperateOption option) {
        IVchPlugin plugin = plugin();
        return plugin.excuteOperationResult(operationKey, voucherEntity(plugin), ids, option, taskContext);
    }

    public static DataSet getSubmitVoucherDataset(List<Object> voucherIds, ISingleTaskContext taskContext) {
        IVchPlugin plugin = plugin();
        return plugin.getSubmitVoucherDataset(voucherEntity(plugin), voucherIds, taskContext);
    }

    public static DataSet getVoucherDataset(String join, List<Long> voucherIds, ISingleTaskContext taskContext) {
        IVchPlugin plugin = plugin();
        return plugin.getVoucherDataset(voucherEntity(plugin), join, voucherIds, taskContext);
    }

    /**
     * An array of the given size holding newGlvoucheSize new voucher ids.
     */
    public static Long[] genarateGlVoucherId(int size, int newGlvoucheSize, ISingleTaskContext taskContext) {
        return plugin().genarateGlVoucherId(TABLE_VOUCHER, size, newGlvoucheSize, taskContext);
    }

    /**
     * Numbers the voucher's entry rows from seqStart, gives them ids and links them to the voucher
     * id.
     */
    public static void setVoucherEntryId(String dbRouteKey, GLVoucher glVoucher, Long voucherID, int seqStart,
            ISingleTaskContext taskContext) {
        plugin().setVoucherEntryId(dbRouteKey, glVoucher, TABLE_VOUCHER_ENTRY, voucherID, seqStart, taskContext);
    }

    /**
     * Moves the entry rows saved under oldID to the voucher id.
     */
    public static void updateVoucherEntryId(long id, Long oldID, ISingleTaskContext taskContext) {
        plugin().updateVoucherEntryId(TABLE_VOUCHER_ENTRY, id, oldID, taskContext);
    }

    public static String getVoucherEntity(Long voucherid) {
        return plugin().getVoucherEntity(voucherid);
    }

    public static String getPreviewVoucherEntity(Long orgId, Long booktypeId) {
        return plugin().getPreviewVoucherEntity(orgId, booktypeId);
    }
}
