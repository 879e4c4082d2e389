package kd.fi.ai.mservice.builder.buildresult;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Result of building the voucher of one source bill inside a task: the business voucher, the
 * template group chosen for the bill, the bill's first source row, the links from bill to voucher,
 * and whether building the business or the general-ledger voucher is skipped.
 */
public class SingleBillResult {

    private SingleTaskResult taskResult;

    private BizVoucher newBizVoucher;

    private TplGroupCompiler tplGroupCompiler;

    private DynamicObject firstRow;

    /**
     * Starts empty, not null; the setter replaces the whole map.
     */
    private Map<String, DynamicProperty> firstRowProps = new HashMap<>();

    /**
     * No setter: links are put into this map in place.
     */
    private Map<Long, DapTracker> dapTrackers = new HashMap<>();

    /**
     * False by default, so the business voucher is built unless set.
     */
    private boolean skipBuildBizVch;

    /**
     * False by default, so the general-ledger voucher is built unless set.
     */
    private boolean skipBuildGLVch;

    /**
     * False by default.
     */
    private boolean exStatus;

    /**
     * Result of the task the bill belongs to.
     */
    public SingleTaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(SingleTaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public BizVoucher getNewBizVoucher() {
        return newBizVoucher;
    }

    public void setNewBizVoucher(BizVoucher newBizVoucher) {
        this.newBizVoucher = newBizVoucher;
    }

    /**
     * Template group whose entries apply to the bill.
     */
    public TplGroupCompiler getTplGroupCompiler() {
        return tplGroupCompiler;
    }

    public void setTplGroupCompiler(TplGroupCompiler tplGroupCompiler) {
        this.tplGroupCompiler = tplGroupCompiler;
    }

    /**
     * First source row of the bill, from which the voucher header is built.
     */
    public DynamicObject getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(DynamicObject firstRow) {
        this.firstRow = firstRow;
    }

    /**
     * Properties of the first source row by field name.
     */
    public Map<String, DynamicProperty> getFirstRowProps() {
        return firstRowProps;
    }

    public void setFirstRowProps(Map<String, DynamicProperty> firstRowProps) {
        this.firstRowProps = firstRowProps;
    }

    /**
     * Links from source bill to voucher made for the bill, by source bill id.
     */
    public Map<Long, DapTracker> getDapTrackers() {
        return dapTrackers;
    }

    public boolean isSkipBuildBizVch() {
        return skipBuildBizVch;
    }

    public void setSkipBuildBizVch(boolean skipBuildBizVch) {
        this.skipBuildBizVch = skipBuildBizVch;
    }

    public boolean isSkipBuildGLVch() {
        return skipBuildGLVch;
    }

    public void setSkipBuildGLVch(boolean skipBuildGLVch) {
        this.skipBuildGLVch = skipBuildGLVch;
    }

    /**
     * Whether a check of the bill's voucher failed.
     */
    public boolean isExStatus() {
        return exStatus;
    }

    public void setExStatus(boolean exStatus) {
        this.exStatus = exStatus;
    }
}
