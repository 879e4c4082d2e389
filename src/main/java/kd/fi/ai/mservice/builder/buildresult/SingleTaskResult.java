package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.SrcBillIdGetHandle;

/**
 * Result and working state of one task (one template, one book and a batch of bills): the
 * compiled template, the source entities read, the business and general-ledger vouchers built,
 * the links from bills to vouchers, and the merged result of the book once the last task of the
 * book has run.
 */
public class SingleTaskResult {

    /**
     * Null until setTplCompiler is called; the compiler handles below are likewise set after
     * construction.
     */
    private TplCompiler tplCompiler;

    private SourceBillCompiler sourceBillCompiler;

    private SrcBillIdGetHandle srcBillIdGetHandle;

    private SetValueHelper setValueHelper;

    /**
     * Kept in insertion order, so entities are read in the order they were added.
     */
    private final Map<String, SelectedSourceEntity> selectedEntities = new LinkedHashMap<>();

    private final Map<String, BizVoucher> newBizVouchers = new LinkedHashMap<>();

    private final Map<GLVoucherGroupKey, GLVoucher> newGLVouchers = new LinkedHashMap<>();

    /**
     * Keyed by Object, as the key is a source bill id before the merge and a temporary guid after
     * it.
     */
    private final Map<Object, List<BizVoucher>> histBizVouchers = new LinkedHashMap<>();

    private final Map<Long, DapTracker> dapTrackers = new HashMap<>();

    private final Map<String, String> bizGroupToGlMap = new HashMap<>();

    /**
     * Unlike most fields here, this map is not final.
     */
    private Map<Object, List<Long>> secondBillId = new HashMap<>();

    /**
     * Replaced whole by setSecondBillVoucherId, so a caller holding the earlier map does not see
     * later changes.
     */
    private Map<Object, List<Long>> secondBillVoucherId = new HashMap<>();

    private final Map<Object, List<Long>> onlygetDataIds = new HashMap<>();

    private final Map<String, Map<String, Object>> customKey = new HashMap<>();

    private final List<String> relationshipSourcebillcol = new ArrayList<>();

    /**
     * A set: a bill id added twice is kept once, and iteration order is not defined.
     */
    private final HashSet<Object> srcBillIdsNeedBuild = new HashSet<>();

    private final List<Long> delBizVoucherIds = new ArrayList<>();

    /**
     * Never null, as it is created with the task result and has no setter; in a task that does not
     * complete the book it stays empty.
     */
    private final SingleBookResult bookResult = new SingleBookResult();

    /**
     * Defaults to false, so the steps run unless a task sets it.
     */
    private boolean skipNextAction;

    /**
     * Null by default, meaning no group entry.
     */
    private String groupEntryName;

    /**
     * The compiled template of the task.
     */
    public TplCompiler getTplCompiler() {
        return tplCompiler;
    }

    public void setTplCompiler(TplCompiler tplCompiler) {
        this.tplCompiler = tplCompiler;
    }

    /**
     * The compiled reading of the source bill itself: id, number and union key.
     */
    public SourceBillCompiler getSourceBillCompiler() {
        return sourceBillCompiler;
    }

    public void setSourceBillCompiler(SourceBillCompiler sourceBillCompiler) {
        this.sourceBillCompiler = sourceBillCompiler;
    }

    /**
     * Handle that gives the source bill id of a business voucher.
     */
    public SrcBillIdGetHandle getSrcBillIdGetHandle() {
        return srcBillIdGetHandle;
    }

    public void setSrcBillIdGetHandle(SrcBillIdGetHandle srcBillIdGetHandle) {
        this.srcBillIdGetHandle = srcBillIdGetHandle;
    }

    /**
     * Handles that write the values of the voucher header and entries.
     */
    public SetValueHelper getSetValueHelper() {
        return setValueHelper;
    }

    public void setSetValueHelper(SetValueHelper setValueHelper) {
        this.setValueHelper = setValueHelper;
    }

    /**
     * Source entities read for the template, by entity name.
     */
    public Map<String, SelectedSourceEntity> getSelectedEntities() {
        return selectedEntities;
    }

    /**
     * Business vouchers built by the task, by temporary guid.
     */
    public Map<String, BizVoucher> getNewBizVouchers() {
        return newBizVouchers;
    }

    /**
     * General-ledger vouchers built by the task, by group key.
     */
    public Map<GLVoucherGroupKey, GLVoucher> getNewGLVouchers() {
        return newGLVouchers;
    }

    /**
     * Business vouchers built before for the task's bills, by source bill id (or, once merged, by
     * temporary guid).
     */
    public Map<Object, List<BizVoucher>> getHistBizVouchers() {
        return histBizVouchers;
    }

    /**
     * Links from source bill to voucher, by source bill id.
     */
    public Map<Long, DapTracker> getDapTrackers() {
        return dapTrackers;
    }

    /**
     * Temporary guid of each business voucher to that of its general-ledger voucher.
     */
    public Map<String, String> getBizGroupToGlMap() {
        return bizGroupToGlMap;
    }

    /**
     * Ids of the related bills of each source bill.
     */
    public Map<Object, List<Long>> getSecondBillId() {
        return secondBillId;
    }

    /**
     * General-ledger voucher ids of the related bills, by "billtype-voucher".
     */
    public Map<Object, List<Long>> getSecondBillVoucherId() {
        return secondBillVoucherId;
    }

    /**
     * Swaps in the given map instance; the previous map is no longer referenced from here.
     */
    public void setSecondBillVoucherId(Map<Object, List<Long>> secondBillVoucherId) {
        this.secondBillVoucherId = secondBillVoucherId;
    }

    /**
     * Related bills whose data is only read, by entity number.
     */
    public Map<Object, List<Long>> getOnlygetDataIds() {
        return onlygetDataIds;
    }

    /**
     * Field values making up the custom unique key of each bill, by "entity-id".
     */
    public Map<String, Map<String, Object>> getCustomKey() {
        return customKey;
    }

    /**
     * Entity numbers of the related bills.
     */
    public List<String> getRelationshipSourcebillcol() {
        return relationshipSourcebillcol;
    }

    /**
     * Ids of the task's bills whose vouchers are built now.
     */
    public HashSet<Object> getSrcBillIdsNeedBuild() {
        return srcBillIdsNeedBuild;
    }

    /**
     * Ids of business vouchers to delete, as they are built again.
     */
    public List<Long> getDelBizVoucherIds() {
        return delBizVoucherIds;
    }

    /**
     * Merged result of all tasks of the book, filled by the task that completes the book.
     */
    public SingleBookResult getBookResult() {
        return bookResult;
    }

    /**
     * Whether the rest of the task's steps are skipped (the book is merged and saved by its last
     * task).
     */
    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    /**
     * Entry of the source bill by which the task's vouchers are saved in groups, null when none.
     */
    public String getGroupEntryName() {
        return groupEntryName;
    }

    public void setGroupEntryName(String groupEntryName) {
        this.groupEntryName = groupEntryName;
    }
}
