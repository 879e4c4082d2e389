package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.ai.DapTracker;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBookResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.VoucherCashFlowUtils;
import kd.fi.ai.util.VoucherSaveHelper;

/**
 * 本账簿下的单据转凭证任务处理完成之后。进行合并 本账簿下，全部任务都处理完之后。开始进行合并处理
 *
 */
public class MergeBookTasksResult extends AbstractSingleTaskAction
{
    private static final Log log = LogFactory.getLog(MergeBookTasksResult.class);

    public final static String BillTemplateSplit = "$@$";

    private UnionGLVoucherHelper unionHelper;

    public MergeBookTasksResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);

        // 构建合并辅助对象
        VchTplEntryMergeOption entryMergeOption = taskContext.getTemplate().getEntryMergeOption();
        unionHelper = new UnionGLVoucherHelper(taskContext.getBookInfo(), entryMergeOption);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        // 本账簿任务处理完毕..写入日志
        this.WriteInfoLog(ResManager.loadKDString("本批次任务处理完毕，把结果存入缓存", "MergeBookTasksResult_0",
                "fi-ai-mservice", new Object[0]));
        Object lock = taskContext.getLock();
        // 有分录分组时，按单据预先分配凭证id并分批保存分录
        if (taskContext.getGroupEntryName() != null) {
            List<DynamicObject> bizentries = new ArrayList();
            Collection<BizVoucher> newBizVouchers = this.taskResult.getNewBizVouchers().values();
            // 将生成凭证记录在缓存中
            synchronized (lock) {
                Map<String, Long> billAiVchMap = CacheHelper.getBillAiVchIdMap(context.getTransId());
                Map<String, Long> billGLVchMap = CacheHelper.getBillGLVchIdMap(context.getTransId());

                // 收集本任务的单据id
                Set<Object> allIDs = new HashSet(taskContext.getSrcBillIds().size());
                allIDs.addAll(taskContext.getSrcBillIds());
                int size = allIDs.size();
                // 重复执行、或单张单据直接处理，不需要大数量缓存
                if (billAiVchMap != null && billAiVchMap
                        .containsKey(taskContext.getSrcBillIds().get(0) + "$@$" + taskContext.getTemplate().getId()) && size <= 1) {
                    Object billid = taskContext.getSrcBillIds().get(0);
                    Long aiVchID = billAiVchMap.get(billid + "$@$" + taskContext.getTemplate().getId());
                    Long glVchID = billGLVchMap.get(billid + "$@$" + taskContext.getTemplate().getId());
                    boolean bigGLVoucher = false;
                    Collection<GLVoucher> gvList = taskResult.getNewGLVouchers().values();
                    Iterator<GLVoucher> iterator = gvList.iterator();
                    // 校验是否模板改变了
                    Set<String> removeGLTmpIDs = new HashSet<>(1);
                    // Drops general-ledger vouchers whose bill was produced under another template
                    // in a different successful task; their tmp guids are kept so the matching
                    // business vouchers can be removed below.
                    while (iterator.hasNext()) {
                        GLVoucher glVoucher = iterator.next();
                        if (!isEqualesTpl(glVoucher)) {
                            iterator.remove();
                            removeGLTmpIDs.add(glVoucher.getTmpGuid());
                            continue;
                        }
                        Object[] entryArray = glVoucher.getEntryRows().toArray();
                        // A voucher with 1000 or more entry rows stops the scan; one such voucher
                        // is enough to force an early merge.
                        if (entryArray.length >= 1000) {
                            bigGLVoucher = true;
                            break;
                        }
                    }

                    // 如果上面的判断改变过
                    Map<String, String> bizToGL = taskResult.getBizGroupToGlMap();
                    // Keeps business vouchers consistent with the general-ledger vouchers just
                    // removed, matching on the general-ledger tmp guid held as the map value.
                    for (Map.Entry<String, String> mem : bizToGL.entrySet()) {
                        if (removeGLTmpIDs.contains(mem.getValue())) {
                            // 同步移除bizvoucher
                            taskResult.getNewBizVouchers().remove(mem.getKey());
                        }
                    }

                    // Merges early when a voucher is large or 500 or more successful tasks have
                    // accumulated in the cache for this book, so task results do not pile up in
                    // memory until the book completes.
                    if (bigGLVoucher || CacheHelper.getBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId()).size() >= 500) {
                        // 总账凭证id已存在，则是重复执行的，需要进行删除重复的凭证分录
                        preMerge();
                    }

                    // 单据线程凭证分录
                    if (glVchID != null || aiVchID != null) {
                        // The cast to Long assumes source bill ids are Long; any other id type
                        // throws ClassCastException here.
                        beforeSaveGroupEntries((Long)billid, aiVchID, glVchID, CacheHelper.getAiEntrySeqMap(context.getTransId()),
                            CacheHelper.getGLEntrySeqMap(context.getTransId()));
                    }
                    // Must run after ids are assigned above, because it reads the general-ledger
                    // voucher id from billGLVchMap and throws NullPointerException when the key is
                    // missing.
                    saveGLVoucherEntriesMax(billGLVchMap);
                    if (!newBizVouchers.isEmpty()) {
                        for (BizVoucher bizVoucher : newBizVouchers) {
                            bizentries.addAll(
                                bizVoucher.toDynamicObjectVoucher(this.taskContext).getDynamicObjectCollection("entryentity"));
                            //避免下面的foreach 再弄一次
                            bizVoucher.getEntryRows().clear();
                        }
                    }
                    setTaskResultToCache();
                } else {

                    // The first task in this transaction finds no cached maps; both are created
                    // together, so the general-ledger map is assumed present whenever the business
                    // map is.
                    if (billAiVchMap == null) {
                        // 第一张单据
                        billAiVchMap = new HashMap(0);
                        // 第一张单据
                        billGLVchMap = new HashMap(0);
                    }
                    // True when this task has one bill or the template's union type is not Single;
                    // in that case general-ledger vouchers may be shared across bills and get
                    // their ids through the biz-to-GL mapping below.
                    if (multiTaskMerge()) {
                        // 如果大数据量 双记账或者单张单据超大数据量数据量不准出来结果 大数据量防止内存问题处理
                        boolean bigGLVoucher = false;
                        Collection<GLVoucher> gvList = taskResult.getNewGLVouchers().values();
                        for (GLVoucher glVoucher : gvList) {
                            Object[] entryArray = glVoucher.getEntryRows().toArray();
                            if (entryArray.length >= 1000) {
                                bigGLVoucher = true;
                                break;
                            }
                        }
                        // After an early merge the task result also holds vouchers from other
                        // tasks, so their bill ids are added and size grows; the sequences read
                        // below must cover every bill.
                        if (bigGLVoucher) {
                            preMerge();
                            allIDs.addAll(this.taskResult.getNewBizVouchers().values().stream().map(e -> e.getSourceBillId())
                                    .collect(Collectors.toList()));
                            size = allIDs.size();
                        }

                        Map<String, String> bizGLMap = this.taskResult.getBizGroupToGlMap();
                        SequenceReader aiReader = new SequenceReader(new DBRoute("ai"));
                        // One business voucher id is read per distinct bill, and ids are handed
                        // out in the iteration order of allIDs, so each bill gets exactly one.
                        Long[] aiID = aiReader.getSequences(new Long[size], "T_AI_BizVoucher", size);
                        int i = 0;

                        for (Object billid : allIDs) {
                            Long aiVchID = aiID[i];
                            billAiVchMap.put(billid + "$@$" + taskContext.getTemplate().getId(), aiVchID);
                            i++;
                        }
                        // 生成总账凭证id
                        Long[] glID =
                            VchPlugProxy.genarateGlVoucherId(size, this.taskResult.getNewGLVouchers().size(), this.taskContext);
                        Map<String, BizVoucher> bizMap = this.taskResult.getNewBizVouchers();
                        Collection<GLVoucher> glVchs = this.taskResult.getNewGLVouchers().values();
                        int j = 0;
                        // Each general-ledger voucher receives a new id only once: a voucher that
                        // already has a nonzero id, for example from an earlier task merged by
                        // preMerge, keeps it, and j advances only when a new id is used.
                        for (Map.Entry<String, String> bgmEntry : bizGLMap.entrySet()) {
                            BizVoucher bv = bizMap.get(bgmEntry.getKey());
                            if (bv == null) {
                                continue;
                            }
                            long billid = bv.getSourceBillId();
                            for (GLVoucher gv : glVchs) {
                                if (gv.getTmpGuid().equalsIgnoreCase(bgmEntry.getValue())) {
                                    if (gv.getId() != 0L) {
                                        billGLVchMap.put(billid + "$@$" + gv.getTemplateId(), Long.valueOf(gv.getId()));
                                        break;
                                    }
                                    Long glVchID = glID[j++];
                                    billGLVchMap.put(billid + "$@$" + gv.getTemplateId(), glVchID);
                                    gv.setId(glVchID);
                                    break;
                                }
                            }
                        }
                    } else {
                        // 一张单据
                        SequenceReader aiReader = new SequenceReader(new DBRoute("ai"));
                        // One bill gives one voucher: business and general-ledger ids are both
                        // indexed by i, so both arrays must have at least size elements.
                        Long[] aiID = aiReader.getSequences(new Long[size], "T_AI_BizVoucher", size);
                        Long[] glID = VchPlugProxy.genarateGlVoucherId(size, size, this.taskContext);
                        int i = 0;
                        for (Object billid : allIDs) {
                            Long aiVchID = aiID[i];
                            Long glVchID = glID[i];
                            billAiVchMap.put(billid + "$@$" + taskContext.getTemplate().getId(), aiVchID);
                            billGLVchMap.put(billid + "$@$" + taskContext.getTemplate().getId(), glVchID);
                            i++;
                        }
                    }
                    // Writes the maps back to the cache while still holding the lock, so the next
                    // task sees the ids given out here and does not allocate new ones for the same
                    // bill.
                    CacheHelper.setBillAiVchIdMap(context.getTransId(), billAiVchMap);
                    CacheHelper.setBillGLVchIdMap(context.getTransId(), billGLVchMap);

                    // A single bill uses the per-bill overload, which carries on entry sequence
                    // numbers from earlier saves; several bills use the map overload, which starts
                    // business entry sequences at 1.
                    if (size == 1) {
                        Object billid = taskContext.getSrcBillIds().get(0);
                        beforeSaveGroupEntries((Long)billid, billAiVchMap.get(billid + "$@$" + taskContext.getTemplate().getId()),
                            billGLVchMap.get(billid + "$@$" + taskContext.getTemplate().getId()),
                            CacheHelper.getAiEntrySeqMap(context.getTransId()), CacheHelper.getGLEntrySeqMap(context.getTransId()));
                    } else {
                        // 预先赋值凭证及分录id
                        beforeSaveGroupEntries(billAiVchMap, billGLVchMap, CacheHelper.getGLEntrySeqMap(context.getTransId()));
                    }
                    // 保存总账凭证分录
                    saveGLVoucherEntriesMax(billGLVchMap);

                    // 保存业务任务缓存
                    if (multiTaskMerge()) {
                        if (!newBizVouchers.isEmpty()) {
                            for (BizVoucher bizVoucher : newBizVouchers) {
                                bizentries.addAll(
                                    bizVoucher.toDynamicObjectVoucher(this.taskContext).getDynamicObjectCollection("entryentity"));
                                // 避免下面的foreach 再弄一次
                                bizVoucher.getEntryRows().clear();
                            }
                        }
                        setTaskResultToCache();
                    }
                }
            }
            // Every collected business entry is saved under the org and period of the first
            // business voucher, so one batch is assumed to share an org and period.
            if (!bizentries.isEmpty()) {
                BizVoucher gv = newBizVouchers.iterator().next();
                VoucherSaveHelper.saveBizVoucherEntries((gv).getOrgId(), (gv).getPeriodId(), bizentries);
            }

            // 最后保存业务任务缓存非大数据量
            if (!multiTaskMerge()) {
                setTaskResultToCache();
            }
        } else {
            // 如果是一张单据一张凭证
            setTaskResultToCache();
        }

        // 更新本账簿任务进度信息。
        synchronized (lock) {
            // Progress and report counters advance under the same lock as the completion check, so
            // exactly one task sees the book as completed and runs DoMerge.
            this.context.getProgresser().FinishTask();
            // 统计处理进度
            this.context.getReporter().FinishTask();
            // 如果已经处理完，则开始合并
            if (taskContext.getBuildVchContext().getProgresser().isBookCompleted()) {
                DoMerge();
            } else {
                // Tasks that do not finish the book leave their result in the cache and skip the
                // next action; the last task merges them all.
                taskResult.setSkipNextAction(true);
            }
        }
    }

    /**
     * Saves the entries of any general-ledger voucher with 100000 or more rows right away, then
     * clears the rows, so large vouchers do not stay in memory or in the cached task result.
     */
    private void saveGLVoucherEntriesMax(Map<String, Long> billGLVchMap) {
        Collection<GLVoucher> gvList = this.taskResult.getNewGLVouchers().values();

        for (GLVoucher glVoucher : gvList) {
            int size = glVoucher.getEntryRows().size();
            // 大于支持每次最大数据量
            if (size >= 100000) {
                // Throws NullPointerException if no id was given out for this voucher's bill and
                // template.
                long glVchID = billGLVchMap
                        .get(glVoucher.getSourceBillId() + "$@$" + glVoucher.getTemplateId()).longValue();
                // 计算 entrySeq entryId untaxed
                taskContext.getGenVoucherMemoryMergeTask().calculation_voucher_entrySeq_and_entryId(glVoucher,
                                                                                                    Long.valueOf(glVchID),
                                                                                                    true,
                                                                                                    "fi",
                                                                                                    "");
                // 处理现金流量
                VoucherCashFlowUtils.processCashFlowItem(glVoucher, context);
                DynamicObject glD = VchPlugProxy.getGlvoucherDynamicObject(glVoucher, taskContext);
                // When the plugin returns no object, nothing is saved, yet the sequence cursor and
                // saved totals below still advance and the rows are still cleared.
                if (glD != null) {
                    VoucherSaveHelper.saveGLVoucherEntries(glVoucher.getOrgId(), glVoucher.getPeriodId(),
                                                           glD.getDynamicObjectCollection("entries"));
                    // 保存分录id缓存
                    if(taskContext.getBookInfo().isBudget()) {                        
                        List<GLVoucherEntry> entryRows = glVoucher.getEntryRows();
                        Set<Long> entryIdSet = new HashSet<>(entryRows.size());
                        for (GLVoucherEntry entry : entryRows) {
                            entryIdSet.add(entry.getEntryId());
                        }
                        // 保存关联id
                        taskContext.getGenVoucherMemoryMergeTask().addInsertedEntryIdMap(glVoucher.getId(), entryIdSet);
                    }
                }
                // 记录这一次保存的entryseq
                Map<Long, Integer> glEntrySeqMap = CacheHelper.getGLEntrySeqMap(context.getTransId());
                // Sequence cursor example: no cached value means start at 1; after saving 100000
                // rows the next start is 100001.
                Integer mapGLSeq = glEntrySeqMap.get(glVoucher.getId());
                int glseq = (mapGLSeq == null ? 1 : mapGLSeq.intValue());
                glEntrySeqMap.put(glVoucher.getId(), glseq + size);
                CacheHelper.setGLEntrySeqMap(context.getTransId(), glEntrySeqMap);
                BigDecimal debitLoc = BigDecimal.ZERO;
                BigDecimal creditLoc = BigDecimal.ZERO;
                for (GLVoucherEntry entry : glVoucher.getEntryRows()) {
                    debitLoc = debitLoc.add(entry.getLocalDebit());
                    creditLoc = creditLoc.add(entry.getLocalCredit());
                }
                // The saved totals build up across partial saves; later amount calculations add
                // the remaining rows to these totals.
                glVoucher.setCreditlocamount_saved(creditLoc.add(glVoucher.getCreditlocamount_saved()));
                glVoucher.setDebitlocamount_saved(debitLoc.add(glVoucher.getDebitlocamount_saved()));
                glVoucher.getEntryRows().clear();
                // Marks the voucher as already partly saved; DoMerge and preMerge use this flag to
                // choose whether to check the database before removing zero rows.
                glVoucher.setPreSaveEntry(true);
            }
        }
    }

    /**
     * True for a task with one bill or any union type other than Single.
     */
    private boolean multiTaskMerge() {
        return taskContext.getSrcBillIds().size() == 1
            || GLVoucherUnionType.Single.getValue() != this.taskContext.getTemplate().getUnionType().getValue();
    }

    /**
     * The group entry name is copied onto the result because preMerge reads it from the cached
     * result to pick which tasks it may merge.
     */
    private void setTaskResultToCache() {
        taskResult.setGroupEntryName(taskContext.getGroupEntryName());
        // 设置生成好的任务结果记录到缓存中。
        CacheHelper.putTaskResult(context.getTransId(), taskContext.getTaskId(), taskResult);
        // 本账簿任务最后完成的记录
        CacheHelper.addBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId(), taskContext.getTaskId());
    }

    /**
     * 单据对应一个业务凭证与一个总账凭证前，提前赋予凭证id、凭证分录id、避免栈溢出
     */
    private void beforeSaveGroupEntries(Long billID, Long aiVchID, Long glVchID, Map<Long, Integer> aiEntrySeqMap,
        Map<Long, Integer> glEntrySeqMap) {
        // 设置业务凭证id
        Collection<BizVoucher> newBizVouchers = this.taskResult.getNewBizVouchers().values();
        Collection<GLVoucher> newGLVouchers = this.taskResult.getNewGLVouchers().values();
        BizVoucher bizVoucher = null;
        GLVoucher glVoucher = null;
        // 指定一张单据一张凭证 只生成了业务凭证
        if (!newBizVouchers.isEmpty() && newGLVouchers.isEmpty()) {
            for (Map.Entry<String, BizVoucher> bizMapEntry : this.taskResult.getNewBizVouchers().entrySet()) {
                BizVoucher bv = bizMapEntry.getValue();
                if (billID.equals(bv.getSourceBillId()) && bv.getTemplateId().equalsIgnoreCase(taskContext.getTemplate().getId())) {
                    bizVoucher = bv;
                    break;
                }
            }
            if (bizVoucher != null) {
                bizVoucher.setId(aiVchID.longValue());
                // Throws IndexOutOfBoundsException when the matched business voucher has no entry
                // rows.
                bizVoucher.setVdescription(bizVoucher.getEntryRows().get(0).getDescription());
                if (aiEntrySeqMap == null) {
                    // 第一张单据
                    aiEntrySeqMap = new HashMap<>(0);
                    // 第一张单据
                    glEntrySeqMap = new HashMap<>(0);
                }
                // 设置业务凭证分录id
                Integer mapAiSeq = aiEntrySeqMap.get(aiVchID);
                int aiseq = (mapAiSeq == null ? 1 : mapAiSeq.intValue());
                // Sequences continue from the cached cursor, so rows saved in several batches for
                // the same voucher are numbered in one run: 1 to 50, then 51 onward.
                setVoucherEntryId("ai", bizVoucher, "T_AI_BizVoucherEntry", aiVchID, aiseq);
                // 记录这一次保存的entryseq
                aiEntrySeqMap.put(aiVchID, aiseq + bizVoucher.getEntryRows().size());
                // 保存每个账簿下每张单据业务凭证的账簿下分录游标记录到缓存中。
                CacheHelper.setAiEntrySeqMap(context.getTransId(), aiEntrySeqMap);
                BigDecimal debitLoc = BigDecimal.ZERO;
                BigDecimal creditLoc = BigDecimal.ZERO;
                for (BizVoucherEntry entry : bizVoucher.getEntryRows()) {
                    // Overwrites the voucher id on each entry with the same value
                    // setVoucherEntryId already set.
                    entry.setId(aiVchID);
                    debitLoc = debitLoc.add(entry.getLocalDebit());
                    creditLoc = creditLoc.add(entry.getLocalCredit());
                }

                bizVoucher.setDebitlocamount(debitLoc.add(bizVoucher.getDebitlocamount()));
                bizVoucher.setCreditlocamount(creditLoc.add(bizVoucher.getCreditlocamount()));
            }
        }

        // 一个单据对应多条账簿的情况。在多个AI_TASK线程内，预先赋值好凭证id，然后在这里分别填充业务凭证、总账凭证、两种分录中
        if (!newGLVouchers.isEmpty() && !newBizVouchers.isEmpty()) {
            for (Map.Entry<String, BizVoucher> bizMapEntry : this.taskResult.getNewBizVouchers().entrySet()) {
                BizVoucher bv = bizMapEntry.getValue();
                if (billID.equals(bv.getSourceBillId()) && bv.getTemplateId().equalsIgnoreCase(taskContext.getTemplate().getId())) {
                    bizVoucher = bv;
                    // get() throws NoSuchElementException if no general-ledger voucher has the tmp
                    // guid mapped from this business voucher.
                    glVoucher = newGLVouchers.stream()
                        .filter(gv -> gv.getTmpGuid().equalsIgnoreCase(
                            this.taskResult.getBizGroupToGlMap().get(bizMapEntry.getKey())))
                        .findAny().get();
                    break;
                }
            }

            if (bizVoucher == null || glVoucher == null) {
                return;
            }
            bizVoucher.setId(aiVchID.longValue());
            // Unboxes glVchID and aiVchID, which are null when the cache has no id for this bill.
            glVoucher.setId(glVchID.longValue());
            // 标记了生成了总账凭证
            bizVoucher.setBuildGlVoucher(true);
            bizVoucher.setGlVoucherId(glVoucher.getId());
            // The first entry row's description becomes the voucher description; an empty row list
            // throws here.
            glVoucher.setVdescription(glVoucher.getEntryRows().get(0).getDescription());
            bizVoucher.setVdescription(bizVoucher.getEntryRows().get(0).getDescription());
            if (aiEntrySeqMap == null) {
                aiEntrySeqMap = new HashMap<>(0);
                glEntrySeqMap = new HashMap<>(0);
            }

            // 设置业务凭证分录id
            Integer mapAiSeq = aiEntrySeqMap.get(aiVchID);
            int aiseq = (mapAiSeq == null ? 1 : mapAiSeq.intValue());
            Integer mapGLSeq = glEntrySeqMap.get(glVchID);
            int glseq = (mapGLSeq == null ? 1 : mapGLSeq.intValue());
            setVoucherEntryId("ai", bizVoucher, "T_AI_BizVoucherEntry", aiVchID, aiseq);
            VchPlugProxy.setVoucherEntryId("gl", glVoucher, glVchID, glseq, this.taskContext);
            // Only the business cursor is advanced here; the general-ledger cursor is advanced in
            // saveGLVoucherEntriesMax, after rows are saved.
            aiEntrySeqMap.put(aiVchID, aiseq + bizVoucher.getEntryRows().size());

            // 保存每个账簿下每张单据业务凭证的账簿下分录游标记录到缓存中。
            CacheHelper.setAiEntrySeqMap(context.getTransId(), aiEntrySeqMap);
            BigDecimal debitLoc = BigDecimal.ZERO;
            BigDecimal creditLoc = BigDecimal.ZERO;
            for (GLVoucherEntry entry : glVoucher.getEntryRows()) {
                debitLoc = debitLoc.add(entry.getLocalDebit());
                creditLoc = creditLoc.add(entry.getLocalCredit());
            }
            // Voucher totals are the rows still held plus whatever was already saved by earlier
            // partial saves; the business voucher mirrors the general-ledger totals.
            glVoucher.setDebitlocamount(debitLoc.add(glVoucher.getDebitlocamount_saved()));
            glVoucher.setCreditlocamount(creditLoc.add(glVoucher.getCreditlocamount_saved()));
            bizVoucher.setDebitlocamount(debitLoc.add(glVoucher.getDebitlocamount_saved()));
            bizVoucher.setCreditlocamount(creditLoc.add(glVoucher.getCreditlocamount_saved()));
        }
    }

    /**
     * 单据对应多个业务凭证与总账凭证时，向凭证及分录赋值id、凭证id
     */
    private void beforeSaveGroupEntries(Map<String, Long> billAiVchMap, Map<String, Long> billGLVchMap,
        Map<Long, Integer> glEntrySeqMap) {
        if (glEntrySeqMap == null) {
            glEntrySeqMap = new HashMap<>(0);
        }

        // 按单据归集业务凭证
        Map<Long, BizVoucher> bizVchMap = new HashMap<>(this.taskResult.getNewBizVouchers().size());
        for (BizVoucher bv : this.taskResult.getNewBizVouchers().values()) {
            // Keyed by source bill id, so when one bill has several business vouchers only the
            // last survives; the map is used only to test for emptiness.
            bizVchMap.put(bv.getSourceBillId(), bv);
        }
        if (bizVchMap.isEmpty()) {
            return;
        }

        Collection<GLVoucher> newGLVouchers = this.taskResult.getNewGLVouchers().values();

        Map<String, String> bizToGL = this.taskResult.getBizGroupToGlMap();
        Map<String, GLVoucher> glVchs = new HashMap<>(newGLVouchers.size());
        for (GLVoucher glVoucher : newGLVouchers) {
            glVchs.put(glVoucher.getTmpGuid(), glVoucher);
        }

        // 为业务凭证及其分录赋值id
        for (BizVoucher bv : this.taskResult.getNewBizVouchers().values()) {
            BizVoucher bizVoucher = bv;
            String glVchTmpID = bizToGL.get(bv.getTmpGuid());
            // Throws NullPointerException if the cache holds no business voucher id for the bill
            // and template.
            long aiVchID = billAiVchMap.get(bizVoucher.getSourceBillId() + "$@$" + bizVoucher.getTemplateId()).longValue();
            bizVoucher.setId(aiVchID);
            // 标记了生成了总账凭证
            bizVoucher.setBuildGlVoucher(true);
            GLVoucher glVoucher = glVchs.get(glVchTmpID);
            // Throws NullPointerException if the business voucher's tmp guid has no general-ledger
            // voucher in this task.
            bizVoucher.setGlVoucherId(glVoucher.getId());

            // 设置业务凭证分录id
            setVoucherEntryId("ai", bizVoucher, "T_AI_BizVoucherEntry", aiVchID, 1);
        }

        // 为总账凭证及其分录赋值id
        for (GLVoucher glVoucher : newGLVouchers) {
            long glVchID = billGLVchMap.get(glVoucher.getSourceBillId() + "$@$" + glVoucher.getTemplateId()).longValue();
            glVoucher.setId(glVchID);
            // Vouchers whose rows were already saved and cleared keep their description.
            if (glVoucher.getEntryRows().size() > 0) {
                glVoucher.setVdescription(glVoucher.getEntryRows().get(0).getDescription());
            }

            Integer mapGLSeq = glEntrySeqMap.get(glVchID);
            int glseq = (mapGLSeq == null ? 1 : mapGLSeq.intValue());
            // The general-ledger cursor carries on, so rows that follow an earlier partial save
            // get later sequence numbers.
            VchPlugProxy.setVoucherEntryId("gl", glVoucher, glVchID, glseq, this.taskContext);
            BigDecimal debitLoc = BigDecimal.ZERO;
            BigDecimal creditLoc = BigDecimal.ZERO;
            for (GLVoucherEntry entry : glVoucher.getEntryRows()) {
                debitLoc = debitLoc.add(entry.getLocalDebit());
                creditLoc = creditLoc.add(entry.getLocalCredit());
            }
            glVoucher.setDebitlocamount(debitLoc.add(glVoucher.getDebitlocamount_saved()));
            glVoucher.setCreditlocamount(creditLoc.add(glVoucher.getCreditlocamount_saved()));
        }
    }

    // 合并操作
    private void DoMerge() {
        this.WriteInfoLog(
            ResManager.loadKDString("本账簿下，全部任务都已经处理完毕，开始合并处理结果", "MergeBookTasksResult_1",
                "fi-ai-mservice", new Object[0]));
        // 准备本账簿下 所有的任务结果的key值
        Set<String> succTasks = CacheHelper.getBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId());
        // 合并各个任务到本地
        List<String> taskIds = new ArrayList(succTasks);
        for (String taskId : taskIds) {
            SingleTaskResult oneTaskResult = CacheHelper.getTaskResult(context.getTransId(), taskId);
            this.MergeOneTaskResult(oneTaskResult);
        }
        // 统计处理进度
        this.context.getReporter().MergeTaskReport(taskIds, this.taskResult.getBookResult().getDapTrackers());
        // 如果合并汇总的分录都为0的情况 检查下不满足
        Set<GLVoucherGroupKey> toRemoveKeys = new HashSet();
        Map<String, String> bizGroupToGlMap = this.taskResult.getBookResult().getBizGroupToGlMap();

        Map<String, String> glGroupToGlMap = this.taskResult.getBookResult().getGlGroupToGlMap();
        // 删除金额全为0的分录，并移除空凭证
        for (Map.Entry<GLVoucherGroupKey, GLVoucher> vchItem : this.taskResult.getBookResult().getGlVouchers().entrySet()) {
            GLVoucher glVoucher = vchItem.getValue();
            // Zero rows are dropped unless the context allows zero amounts. With group entries, a
            // voucher whose rows were partly saved is cleaned only when the database holds no
            // entries under its id; otherwise emptying it here would drop a voucher that already
            // has saved rows.
            if (!this.taskContext.isZeroAmount()
                && (this.taskContext.getGroupEntryName() == null || (this.taskContext.getGroupEntryName() != null
                    && !glVoucher.isPreSaveEntry())
                    || (this.taskContext.getGroupEntryName() != null && glVoucher.isPreSaveEntry() && isVoucherEntry(glVoucher)))) {
                // 将所有金额全是0的分录进行删除处理
                DelZeroAmountRows(glVoucher);
                if (glVoucher.getEntryRows().isEmpty()) {
                    toRemoveKeys.add(vchItem.getKey());
                    // 同步移除bizVoucher
                    Iterator<BizVoucher> bizVit = this.taskResult.getBookResult().getNewBizVouchers().values().iterator();
                    while (bizVit.hasNext()) {
                        BizVoucher bv = bizVit.next();
                        String glTid1 = bizGroupToGlMap.get(bv.getTmpGuid());
                        // Maps the business voucher to its general-ledger tmp guid and then to the
                        // guid of the voucher it was merged into, so business vouchers of merged
                        // bills are removed as well.
                        String glTid2 = glGroupToGlMap.get(glTid1);
                        boolean isMergeGl = Objects.equals(glTid2, glVoucher.getTmpGuid());

                        // Bill ids are primitive longs here, so != compares values.
                        if (bv.getSourceBillId() != glVoucher.getSourceBillId() && !isMergeGl) {
                            continue;
                        }
                        this.context.getReporter()
                            .AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(),
                                Long.valueOf(bv.getSourceBillId()), bv.getSourceBillNo(), bv.getTemplateId(),
                                VoucherCheckItem.Amount, VoucherErrLevel.Error,
                                ResManager.loadKDString("合并后分录金额全部为0", "MergeBookTasksResult_2",
                                    "fi-ai-mservice", new Object[0]),
                                this.taskContext.getBuildType(),
                                this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
                        // 同步移除bizvoucher
                        bizVit.remove();
                    }

                }
            }
        }

        // 移除空的总账凭证
        for (GLVoucherGroupKey key : toRemoveKeys) {
            // Keys are removed after the loop so the map is not changed while its entry set is
            // being iterated.
            this.taskResult.getBookResult().getGlVouchers().remove(key);
        }
        String message = ResManager.loadKDString("本账簿下，共创建{0}张业务凭证，合并为{1}张总账凭证", "MergeBookTasksResult_3",
                "fi-ai-mservice", new Object[0]);
        message = MessageFormat.format(message, new Object[] {Integer.valueOf(this.taskResult.getBookResult().getNewBizVouchers().size()),
                Integer.valueOf(this.taskResult.getBookResult().getGlVouchers().size())});
        this.context.getLogger().info(this.taskContext.getBookInfo().getBookId(), message);
    }

    /** 判断是否有保存过凭证分录
     *
     * @param voucher
     * @return 已存在分录时返回 false
     */
    private boolean isVoucherEntry(GLVoucher voucher) {
        // 分表情况下 跟会计组织和会计期间有关系
        HintCondition hintOrg = new HintCondition("forgid", "=", voucher.getOrgId());
        HintCondition hintPeroid = new HintCondition("fperiodid", "=", voucher.getPeriodId());
        try (ShardingHintContext ctx =
            ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[] {hintOrg, hintPeroid}).prepareShardingIndex()) {
            String sql = "select fid from t_gl_voucherentry where fid = " + voucher.getId();
            // Any returned row means entries are already stored for this voucher id, giving false;
            // no row gives true.
            try (DataSet qd = DB.queryDataSet(MergeBookTasksResult.class.getName(), DBRoute.of("ai"), sql)) {
                Iterator<Row> it = qd.iterator();
                while (it.hasNext()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 在合并实时流的过程中就要进行合并，避免栈内存溢出
     *
     */
    private void preMerge() {
        List<String> taskIds = this.context.getProgresser().getBookTaskIds(this.taskContext.getBookInfo());
        Set<String> succTasks = CacheHelper.getBookSuccessTaskIds(this.context.getTransId(), this.taskContext.getBookInfo().getBookId());
        for (String taskId : taskIds) {
            if (!succTasks.contains(taskId)) {
                continue;
            }
            SingleTaskResult oneTaskResult = CacheHelper.getTaskResult(this.context.getTransId(), taskId);
            // Results without group entries and the current task's own result are left for
            // DoMerge.
            if (oneTaskResult.getGroupEntryName() == null
                || this.taskContext.getTaskId().equalsIgnoreCase(taskId)) {
                continue;
            }
            if (oneTaskResult.getNewBizVouchers().size() > 0) {
                this.mergeOneTaskResultToCurrentTask(oneTaskResult);
            }
            // 已合并的任务从缓存和进度中移除
            CacheHelper.clearTaskResult(this.context.getTransId(), taskId);
            succTasks.remove(taskId);
            context.getProgresser().removeTask(this.taskContext.getBookInfo().getBookId(), taskId);
        }
        // 更新账簿下已完成任务清单
        CacheHelper.putBookSuccessTaskIds(this.context.getTransId(), this.taskContext.getBookInfo().getBookId(), succTasks);

        // 删除金额全为0的分录，并移除空凭证
        Set<GLVoucherGroupKey> toRemoveKeys = new HashSet();
        Map<String, String> bizGroupToGlMap = this.taskResult.getBookResult().getBizGroupToGlMap();
        for (Map.Entry<GLVoucherGroupKey, GLVoucher> vchItem : this.taskResult.getBookResult().getGlVouchers().entrySet()) {
            GLVoucher glVoucher = vchItem.getValue();
            // A partly saved voucher is cleaned only when no entries for its id are in the
            // database yet.
            if (glVoucher.isPreSaveEntry()) {
                if (!glVoucher.isPreSaveEntry() || !isVoucherEntry(glVoucher)) {
                    continue;
                }
            }
            // 将所有金额全是0的分录进行删除处理
            DelZeroAmountRows(glVoucher);
            if (glVoucher.getEntryRows().isEmpty()) {
                toRemoveKeys.add(vchItem.getKey());
                // 同步移除bizVoucher
                Iterator<BizVoucher> bizVit = this.taskResult.getBookResult().getNewBizVouchers().values().iterator();
                while (bizVit.hasNext()) {
                    BizVoucher bv = bizVit.next();

                    // Unlike DoMerge this compares the mapped guid directly, without going through
                    // the GL-to-GL map.
                    boolean isMergeGl =
                        Objects.equals(bizGroupToGlMap.get(bv.getTmpGuid()), glVoucher.getTmpGuid());

                    if (bv.getSourceBillId() != glVoucher.getSourceBillId() && !isMergeGl) {
                        continue;
                    }
                    // 同步移除bizvoucher
                    bizVit.remove();
                }
                // One error is reported for each emptied general-ledger voucher, using its bill id
                // and no bill number.
                this.context.getReporter()
                    .AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(),
                        Long.valueOf(glVoucher.getSourceBillId()), null,
                        this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(),
                        VoucherCheckItem.Amount, VoucherErrLevel.Error,
                        ResManager.loadKDString("合并后分录金额全部为0", "MergeBookTasksResult_2", "fi-ai-mservice",
                            new Object[0]),
                        this.taskContext.getBuildType(),
                        this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
            }
        }
        // 移除空的总账凭证
        for (GLVoucherGroupKey key : toRemoveKeys) {
            this.taskResult.getBookResult().getGlVouchers().remove(key);
        }
        String message = ResManager.loadKDString("本账簿下，共创建{0}张业务凭证，合并为{1}张总账凭证", "MergeBookTasksResult_3",
                "fi-ai-mservice", new Object[0]);
        message = MessageFormat.format(message, new Object[] {Integer.valueOf(this.taskResult.getBookResult().getNewBizVouchers().size()),
                Integer.valueOf(this.taskResult.getBookResult().getGlVouchers().size())});
        this.context.getLogger().info(this.taskContext.getBookInfo().getBookId(), message);
    }

    // 合并结果进本线程结果中
    private void mergeOneTaskResultToCurrentTask(SingleTaskResult oneTaskResult) {
        // 本账簿下当前任务缓存数据
        SingleTaskResult thisResult = this.taskResult;

        // Drops vouchers of bills already traced in this result before the maps are merged, so one
        // bill is not counted twice.
        removeDuplicateVouchers(oneTaskResult, thisResult.getDapTrackers());
        // 将每个任务生成的数据合并到总的结果中.
        // 新增的业务凭证,每个任务里面的凭证都是独立的，无需判断
        thisResult.getNewBizVouchers().putAll(oneTaskResult.getNewBizVouchers());

        // 结果中的原始业务凭证
        for (Map.Entry<Object, List<BizVoucher>> entry : oneTaskResult.getHistBizVouchers().entrySet()) {
            // 这里要注意下，任务结果中的原始业务凭证Map，是以传入的单据Id为Key的。。后续在账簿级别也应该要支持将重复单据及对应的重复凭证剔除出去。
            BizVoucher histBizVoucher = (BizVoucher)((List)entry.getValue()).get(0);
            String tmpGuid = histBizVoucher.getTmpGuid();
            // 只有产生了总账凭证的Entry
            if (oneTaskResult.getBizGroupToGlMap().containsKey(tmpGuid)
                && !thisResult.getHistBizVouchers().containsKey(tmpGuid)) {
                List<BizVoucher> list = new ArrayList<>();
                list.add(histBizVoucher);
                thisResult.getHistBizVouchers().put(tmpGuid, list);
            }
        }

        // 业务凭证与总账凭证分组键的对应关系
        thisResult.getBizGroupToGlMap().putAll(oneTaskResult.getBizGroupToGlMap());

        // 业务单据id关联second-id 提供二开接口
        // 如果大数据量 在实时流中就会进行合并具体的业务单据secondbillid 缓存大小可控制
        thisResult.getSecondBillId().putAll(oneTaskResult.getSecondBillId());
        log.info("mergeOneTaskResultToCurrentTask---size:" + oneTaskResult.getSecondBillId());
        // 本次要删除（被逆算）的凭证Id
        thisResult.getDelBizVoucherIds().addAll(oneTaskResult.getDelBizVoucherIds());

        // 合并单据、凭证、科目、辅助追溯关系
        thisResult.getDapTrackers().putAll(oneTaskResult.getDapTrackers());

        // 新增的总账凭证的合并，主要是合并辅助表、余额表
        for (Map.Entry<GLVoucherGroupKey, GLVoucher> entry : oneTaskResult.getNewGLVouchers().entrySet()) {
            // A shared group key means the two vouchers combine into one: rows are merged into the
            // older voucher and the newer voucher is dropped.
            if (thisResult.getNewGLVouchers().containsKey(entry.getKey())) {
                // 从缓存数据中获取旧值。
                GLVoucher oldVoucher = thisResult.getNewGLVouchers().get(entry.getKey());
                // 新值
                GLVoucher newVoucher = entry.getValue();
                // 重建旧余额表分录行的按科目、summary、本位币、原币、结算信息等属性分组的清单。
                // 这里已经是异步实时流运行模式的下一级，是内部合并行了，跟合并实时流没有关系
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows = BuildVoucherUtils.rebuildEntryGroupKey(oldVoucher, unionHelper);
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows = BuildVoucherUtils.rebuildEntryGroupKey(newVoucher, unionHelper);
                this.MergeOneVoucher(oldVoucher, oldRows, newVoucher, newRows);
                // 需要把新的单据来源对应关系重新替换成以老凭证为key的
                Map<String, String> bgMap = thisResult.getBizGroupToGlMap();
                Map<String, String> newValueMap = new HashMap<>();
                // Biz-to-GL links that pointed to the dropped voucher are moved to the kept
                // voucher, so later lookups by tmp guid still find a voucher.
                for (Map.Entry<String, String> bgEntry : bgMap.entrySet()) {
                    if (bgEntry.getValue().equalsIgnoreCase(newVoucher.getTmpGuid())) {
                        newValueMap.put(bgEntry.getKey(), oldVoucher.getTmpGuid());
                    }
                }
                bgMap.putAll(newValueMap);

            } else {
                GLVoucher glVoucher = entry.getValue();
                thisResult.getNewGLVouchers().put(entry.getKey(), glVoucher);
            }
        }
    }

    // 合并一个task结果到main task中
    private void MergeOneTaskResult(SingleTaskResult oneTaskResult) {
        SingleBookResult bookResult = this.taskResult.getBookResult();

        // Bills already traced in the book result are removed from this task result before
        // merging, so a bill handled by two tasks gives only one voucher.
        this.removeDuplicateVouchers(oneTaskResult, bookResult.getDapTrackers());

        bookResult.getNewBizVouchers().putAll(oneTaskResult.getNewBizVouchers());
        // 多记账获取原始desflag
        for (Map.Entry<Object, List<BizVoucher>> entry : oneTaskResult.getHistBizVouchers().entrySet()) {
            BizVoucher histBizVoucher = (BizVoucher)((List)entry.getValue()).get(0);
            String tmpGuid = histBizVoucher.getTmpGuid();
            if (oneTaskResult.getBizGroupToGlMap().containsKey(tmpGuid)
                && !bookResult.getHistBizVouchers().containsKey(tmpGuid)) {
                bookResult.getHistBizVouchers().put(tmpGuid, histBizVoucher);
            }
        }
        // 业务凭证与总账凭证分组键的对应关系
        bookResult.getBizGroupToGlMap().putAll(oneTaskResult.getBizGroupToGlMap());

        // 业务单据id关联second-id 提供二开接口
        bookResult.getSecondBillId().putAll(oneTaskResult.getSecondBillId());
        // 可供给随便写入
        bookResult.getCustomKey().putAll(oneTaskResult.getCustomKey());
        // 业务单据id关联second-id 提供二开接口
        bookResult.getRelationshipSourcebillcol().addAll(oneTaskResult.getRelationshipSourcebillcol());
        if (taskContext.getShowInfo()) {
            log.info("--DAP--oneTaskResult.customkey.size:" + oneTaskResult.getCustomKey().size());
        }
        if (taskContext.getShowInfo()) {
            log.info("--DAP--bookResult.customkey.size:" + bookResult.getCustomKey().size());
        }
        log.info("mergeOneTaskResultToCurrentTask---size:" + oneTaskResult.getSecondBillId());
        // 本次要删除（被逆算）的凭证Id
        bookResult.getDelBizVoucherIds().addAll(oneTaskResult.getDelBizVoucherIds());
        this.WriteInfoLog(
            String.format(
                ResManager.loadKDString("合并DAP关系进入BookResult前 oneTaskResult.getDapTrackers()：%s", "MergeBookTasksResult_4",
                    "fi-ai-mservice", new Object[0]),
                new Object[] {Integer.valueOf(oneTaskResult.getDapTrackers().size())}));
        // 任务追踪信息合并
        bookResult.getDapTrackers().putAll(oneTaskResult.getDapTrackers());

        this.WriteInfoLog(
            String.format(
                ResManager.loadKDString("合并DAP关系进入BookResult后 bookResult.getDapTrackers()：%s", "MergeBookTasksResult_5",
                    "fi-ai-mservice", new Object[0]),
                new Object[] {Integer.valueOf(bookResult.getDapTrackers().size())}));

        for (Map.Entry<GLVoucherGroupKey, GLVoucher> entry : oneTaskResult.getNewGLVouchers().entrySet()) {
            if (bookResult.getGlVouchers().containsKey(entry.getKey())) {
                // 从缓存数据中获取旧值。
                GLVoucher oldVoucher = bookResult.getGlVouchers().get(entry.getKey());
                // 新值
                GLVoucher newVoucher = entry.getValue();
                // 重建旧余额表分录行的按科目、summary、本位币、原币、结算信息等属性分组的清单。
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows =
                    bookResult.getGlVoucherRows().get(oldVoucher);
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows =
                    BuildVoucherUtils.rebuildEntryGroupKey(newVoucher, unionHelper);
                this.MergeOneVoucher(oldVoucher, oldRows, newVoucher, newRows);
                // 需要把新的单据来源对应关系重新替换成以老凭证为key的
                bookResult.getGlGroupToGlMap().put(newVoucher.getTmpGuid(), oldVoucher.getTmpGuid());
            } else {
                GLVoucher glVoucher = entry.getValue();
                bookResult.getGlVouchers().put(entry.getKey(), glVoucher);
                // 缓存新的分录行清单。
                bookResult.getGlVoucherRows().put(glVoucher,
                    BuildVoucherUtils.rebuildEntryGroupKey(glVoucher, unionHelper));
                // A voucher kept as it is maps to itself, so lookups through this map always
                // resolve.
                bookResult.getGlGroupToGlMap().put(glVoucher.getTmpGuid(), glVoucher.getTmpGuid());
            }
        }
    }

    private void removeDuplicateVouchers(SingleTaskResult oneTaskResult, Map<Long, DapTracker> trackers) {
        // 去掉重复单据
        Set<String> existVouherIds = new HashSet<>();
        Set<Long> existBillIds = new HashSet<>();
        Set<Long> hasBills = trackers.keySet();
        // With no tracked bills there is nothing to compare against, and nothing is removed.
        if (hasBills.size() == 0) {
            return;
        }
        // 重复单据和凭证
        for (Map.Entry<String, BizVoucher> bizvoucher : oneTaskResult.getNewBizVouchers().entrySet()) {
            if (hasBills.contains(bizvoucher.getValue().getSourceBillId())) {
                // 删除单据对应凭证
                existVouherIds.add(bizvoucher.getKey());
                existBillIds.add(bizvoucher.getValue().getSourceBillId());
            }
        }
        Set<String> existGlVouherIds = new HashSet<>();
        // 移除重复数据
        for (String existVouherId : existVouherIds) {
            oneTaskResult.getNewBizVouchers().remove(existVouherId);
            // General-ledger vouchers are removed with their bill only without group entries; with
            // group entries the links are kept.
            if (this.taskContext.getGroupEntryName() == null) {
                existGlVouherIds.add(oneTaskResult.getBizGroupToGlMap().remove(existVouherId));
            }
        }

        Set<GLVoucherGroupKey> glKeys = new HashSet<>();
        for (Map.Entry<GLVoucherGroupKey, GLVoucher> entry : oneTaskResult.getNewGLVouchers().entrySet()) {
            if (existGlVouherIds.contains(entry.getValue().getTmpGuid())) {
                glKeys.add(entry.getKey());
            }
        }
        // 移除重复数据
        for (GLVoucherGroupKey glkey : glKeys) {
            oneTaskResult.getNewGLVouchers().remove(glkey);
        }
        // 重复单据
        for (Long billid : existBillIds) {
            oneTaskResult.getDapTrackers().remove(billid);
        }
    }

    /**
     * Folds newVoucher into oldVoucher. Rows with the same group key are combined and new keys are
     * appended; oldRows is changed in place and must index oldVoucher's rows.
     */
    private void MergeOneVoucher(GLVoucher oldVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows, GLVoucher newVoucher,
        Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows) {
        // 合并凭证头
        this.unionHelper.MergeHead(oldVoucher, newVoucher);
        Long oldID = Long.valueOf(oldVoucher.getId());
        // A nonzero id on the newer voucher takes over, so oldID keeps the replaced id for moving
        // saved entries below.
        if (newVoucher.getId() != 0L) {
            oldVoucher.setId(newVoucher.getId());
        }
        // 有对应每张单据的分录
        if (this.taskContext.getGroupEntryName() != null) {
            // Running totals are added only with group entries; the totals of rows already saved
            // are always added.
            oldVoucher.setCreditlocamount(oldVoucher.getCreditlocamount().add(newVoucher.getCreditlocamount()));
            oldVoucher.setDebitlocamount(oldVoucher.getDebitlocamount().add(newVoucher.getDebitlocamount()));
        }
        oldVoucher.setCreditlocamount_saved(oldVoucher.getCreditlocamount_saved().add(newVoucher.getCreditlocamount_saved()));
        oldVoucher.setDebitlocamount_saved(oldVoucher.getDebitlocamount_saved().add(newVoucher.getDebitlocamount_saved()));

        // 开始合并分录行。
        for (Map.Entry<GLVoucherEntryGroupKey, GLVoucherEntry> newItem : newRows.entrySet()) {
            if (oldRows.containsKey(newItem.getKey())) {
                GLVoucherEntry oldEntryRow = oldRows.get(newItem.getKey());
                GLVoucherEntry newEntryRow = newItem.getValue();
                // 合并分录行。
                this.unionHelper.MergeVchEntryRow(oldVoucher, oldEntryRow, newEntryRow);
            } else {
                oldRows.put(newItem.getKey(), newItem.getValue());
                oldVoucher.getEntryRows().add(newItem.getValue());
            }
        }
        // Both vouchers already had ids, so saved entries under the old id are moved to the kept
        // id and the sequence cursor follows them: old cursor 101 with 30 rows held gives 131.
        if (newVoucher.getId() != 0L && oldID.longValue() != 0L) {
            // 分录之前已经保存，需要重新赋值分录id
            Map<Long, Integer> glEntrySeqMap = ThreadCache.get("BigVoucherEntryCache" + context.getTransId(),
                () -> CacheHelper.getGLEntrySeqMap(context.getTransId()));
            if (glEntrySeqMap.containsKey(oldID)) {
                Integer mapGLSeq = glEntrySeqMap.get(oldID);
                int glseq = (mapGLSeq == null ? 1 : mapGLSeq.intValue());
                glEntrySeqMap.put(oldVoucher.getId(), glseq + oldVoucher.getEntryRows().size());
                CacheHelper.setGLEntrySeqMap(context.getTransId(), glEntrySeqMap);
                // 重新赋值分录id
                VchPlugProxy.updateVoucherEntryId(oldVoucher.getId(), oldID, this.taskContext);
            }
        }
    }

    private void DelZeroAmountRows(GLVoucher glVoucher) {
        BigDecimal zero = new BigDecimal(Integer.toString(0));
        int rowCount = glVoucher.getEntryRows().size();
        // Runs from the end so remove(i) does not shift rows not yet checked.
        for (int i = rowCount - 1; i >= 0; i--) {
            GLVoucherEntry row = glVoucher.getEntryRows().get(i);
            // A row is dropped only when local debit, local credit and quantity are all zero.
            boolean isAmount = (row.getLocalDebit().compareTo(zero) == 0 && row.getLocalCredit().compareTo(zero) == 0);
            boolean isQty = BuildHelper.isEquals(row.getQty(), BigDecimal.ZERO);
            if (isAmount && isQty) {
                glVoucher.getEntryRows().remove(i);
            }
        }
    }

    // 设置凭证分录内码和序号
    private void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID, int seqStart) {
        this.WriteInfoLog(
            ResManager.loadKDString("为总账凭证分录填写内码、序号", "MergeBookTasksResult_6", "fi-ai-mservice", new Object[0]));

        // Entry ids go out in row order, matching the seq numbers set in the loop below.
        List<IVoucherEntry> allRows = new ArrayList<>();
        allRows.addAll(voucher.getEntryRows());
        int seq = seqStart;
        for (IVoucherEntry row : voucher.getEntryRows()) {
            row.setSeq(seq);
            row.setId(voucherID.longValue());
            seq++;
        }
        if (allRows.size() == 0) {
            return;
        }

        // One sequence is read per row from the table named for this route; an empty voucher reads
        // none and returns early.
        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
        Long[] entryIds = sReader.getSequences(new Long[allRows.size()], entryTableName, allRows.size());
        for (int i = 0; i < entryIds.length; i++) {
            allRows.get(i).setEntryId(entryIds[i].longValue());
        }
    }

    // 同单据在其他任务中的模板一致，或未找到同单据时返回 true
    private boolean isEqualesTpl(GLVoucher glVoucher) {
        Set<String> succTasks = CacheHelper.getBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId());
        for (String taskId : succTasks) {
            if (Objects.equals(taskContext.getTaskId(), taskId)) {
                continue;
            }
            SingleTaskResult oneTaskResult = CacheHelper.getTaskResult(context.getTransId(), taskId);
            Collection<BizVoucher> values = oneTaskResult.getNewBizVouchers().values();
            for (BizVoucher value : values) {
                if (Objects.equals(value.getSourceBillId(),glVoucher.getSourceBillId())) {
                    if (Objects.equals(value.getTemplateId(), taskContext.getTemplate().getId())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

        }
        return true;
    }

    public void doMergeBookTask() {
        DoAction();

    }

}
