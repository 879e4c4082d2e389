/*
 * Generates vouchers for a set of bill ids of one entity type and reports progress through a
 * shared distributed cache. Each public entry point writes a first progress entry and may lock the
 * bills as a batch. It then passes the ids to generateVoucherProcess and releases the locks in a
 * new transaction. generateVoucherProcess splits the ids into batches, runs a
 * GenerateVoucherProcess for each group of bills in a batch, and merges the GL vouchers at the end
 * when there was more than one batch. Progress, stop requests and error markers all live in the
 * cache entry named by GenerateProcessKey, and the first non-null message from any step becomes
 * the returned result.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.service.BuildVoucherService;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 生成凭证服务接口实现：供外部调用
 *
 */
public class BuildVoucherServiceImpl implements BuildVoucherService {

    /**
     * Used only to log the time taken by each batch and by the final merge.
     */
    private static final Log log = LogFactory.getLog(BuildVoucherServiceImpl.class);

    /**
     * 外部直接调用的生成凭证的接口；对将要生成凭证的单据加互斥锁，
     * 生成完成凭证后释放锁
     *
     * @param entityKey
     * @param billids
     * @return 生成凭证信息
     */
    public String buildVoucher(String entityKey, Set<Long> billids) {
        // Passes no params and no scheme, so the lock stays on, opr falls back to
        // "generateVoucher" and buildType falls back to "A".
        return buildVoucher(entityKey, billids, null, null);
    }

    public String buildVoucher(String entityKey, Set<Long> billids, String paramJson) {
        // Same defaults as the two-argument form, except that opr, buildType, the lock switch and
        // the progress key can now come from paramJson.
        return buildVoucher(entityKey, billids, paramJson, null);
    }

    /**
     * 生成凭证的入口
     *
     * @param entityKey 单据标识
     * @param billids   单据ID的集合
     * @param params    参数
     * @param schemeStr 方案
     * @return 生成凭证信息
     */
    public String buildVoucher(String entityKey, Set<Long> billids, String params, String schemeStr) {
        // 进度条提示
        genVoucherTip(params);

        // Starts as a copy of every requested id, so when the lock is off or "preBuild" is
        // present, the whole set is processed. The finally block releases this set only when the
        // locks were actually taken here.
        Set<Long> lockIDs = new HashSet<>(billids);
        // Becomes true only after requireMutexBatch returns. If acquiring the locks throws, the
        // finally block therefore releases nothing.
        boolean isLocked = false;

        //是否开当前单据生成凭证互斥锁
        boolean isOpenMutexLock = getIsOpenMutexLock(params);
        // Only the "preBuild" key is read from this map; the lock switch itself comes from
        // getIsOpenMutexLock, which parses the same JSON again.
        Map<String, Object> paramMap = parseFromJsonString(params);

        try {
            // 对待生成凭证的单据加互斥锁，防止同一单据并发生成凭证
            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {
                // The set returned by requireMutexBatch replaces the requested ids, and it is this
                // set that gets processed and later released.
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
                isLocked = true;
            }
            //生成凭证的过程
            return generateVoucherProcess(entityKey, lockIDs,
                    false, params, false, null, getschema(schemeStr),
                    getopr(params), getbuildType(params), 0L);
        } finally {
            if (isLocked) {
                // 生成凭证完成之后需要释放锁
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    } catch (Throwable t) {
                        // 释放锁失败，则标记回滚事务
                        txHandle.markRollback();
                    }

                }
            }
        }

    }

    /**
     * 外部调用的自动生成凭证的接口
     *
     * @param entityKey
     * @param billids
     * @return 生成凭证信息
     */
    public String onTimeBuildVoucher(String entityKey, Set<Long> billids) {
        // Without an operate key or params, the lock defaults on and the progress key is a random
        // one that is removed when the task ends.
        return onTimeBuildVoucher(entityKey, null, billids);
    }

    /**
     * @param entityKey
     * @param onTimeOperateKey 自动生成凭证处理哪个单据类型的实现标签
     * @param billids
     * @return 生成凭证信息
     */
    public String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids) {
        return onTimeBuildVoucher(entityKey, onTimeOperateKey, billids, null);
    }

    /**
     * @param entityKey
     * @param onTimeOperateKey 自动生成凭证处理哪个单据类型的实现标签
     * @param billids
     * @param params
     * @return 生成凭证信息
     */
    @Override
    public String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids, String params) {
        // 进度条提示
        genVoucherTip(params);

        // Locks the same way as buildVoucher, but passes onTime=true, no scheme, a fixed opr of
        // "generateVoucher" and buildType "E", whatever the params say.
        Set<Long> lockIDs = new HashSet<>(billids);
        boolean isLocked = false;

        //是否开当前单据生成凭证互斥锁
        boolean isOpenMutexLock = getIsOpenMutexLock(params);
        Map<String, Object> paramMap = parseFromJsonString(params);

        try {
            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
                isLocked = true;
            }

            //走生成凭证的过程
            String result = generateVoucherProcess(entityKey, lockIDs, true, params,
                    false, onTimeOperateKey,
                    null, "generateVoucher", "E", 0L);
            return result;
        } finally {
            if (isLocked) {
                try (TXHandle txHandle = TX.requiresNew()) { //新事务
                    try {
                        //释放锁
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    } catch (Throwable t) {
                        // Only this release transaction is marked; the result computed in the try
                        // block is still returned.
                        txHandle.markRollback();
                    }
                }
            }

        }
    }


    @Override
    public String iepBuildVoucher(String entityKey, Set<Long> billids) {
        // Starts empty, so if requireMutexBatch throws, the unconditional release in finally gets
        // an empty set.
        Set<Long> lockIDs = new HashSet<>();
        try {
            // Always locks: this path ignores isopenmutexlock and preBuild, writes no first
            // progress tip, passes iep=true and buildType "B", and uses a random progress key.
            lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            return generateVoucherProcess(entityKey, lockIDs,
                    false, null, true, null, null, "generateVoucher",
                    "B", 0L);
        } finally {
            // Unlike the other entry points, the release is not guarded by a flag and runs on
            // every exit.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    MutexRequireUtil.batchRelease(entityKey, lockIDs);
                } catch (Throwable t) {
                    txHandle.markRollback();
                }
            }
        }
    }


    /**
     * 凭证事件使用的重载方法
     *
     * @param entityKey
     * @param billids
     * @param paramJson
     * @param eventClass
     * @return 生成凭证信息
     */
    public String eventBuildVoucher(String entityKey, Set<Long> billids, String paramJson, Long eventClass) {
        // 进度条提示
        genVoucherTip(paramJson);

        // Locking follows buildVoucher; the difference is that eventClass is passed through to
        // generateVoucherProcess.
        Set<Long> lockIDs = new HashSet<>(billids);
        boolean isLocked = false;

        boolean isOpenMutexLock = getIsOpenMutexLock(paramJson);
        Map<String, Object> paramMap = parseFromJsonString(paramJson);

        try {

            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {

                // The ids returned here are both the ones processed and the ones released in
                // finally.
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
                isLocked = true;
            }

            // Unlike onTimeBuildVoucher, opr and buildType come from the JSON, defaulting to
            // "generateVoucher" and "A".
            String opr = getopr(paramJson);
            String buildType = getbuildType(paramJson);
            String result = generateVoucherProcess(entityKey, lockIDs,
                    false, paramJson, false,
                    null, null, opr, buildType, eventClass);
            return result;
        } finally {

            if (isLocked) {
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    } catch (Throwable t) {
                        txHandle.markRollback();
                    }
                }
            }

        }
    }

    public String mergeGLVouchers(String mergeCode, String billEntityKey) {
        // A new MergeGLVoucherImpl is created for each call; this path takes no locks and writes
        // no progress.
        MergeGLVoucherImpl mergeImpl = new MergeGLVoucherImpl();
        return mergeImpl.mergeGLVouchers(mergeCode, billEntityKey);
    }


    /**
     * 凭证处理流程：将需要处理的单据分成批次，分批次生成凭证，
     * 多批次时最后执行最终的凭证合并；异常时生成异常报告并回滚当前任务的生成结果
     *
     * @param billTypeKey
     * @param billids
     * @param onTime
     * @param paramsJson
     * @param iep
     * @param onTimeOperateKey
     * @param schema
     * @param opr
     * @param buildType
     * @param eventClass
     * @return 生成凭证后返回的信息
     */
    private String generateVoucherProcess(String billTypeKey, Set<Long> billids,
                                          boolean onTime, String paramsJson,
                                          boolean iep, String onTimeOperateKey,
                                          BuildVchScheme schema, String opr,
                                          String buildType, Long eventClass) {
        // The same cache module is used by genVoucherTip, and stop flags are read back from it
        // between batches.
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // When the params carry no GenerateProcessKey, each call to getGenerateProcessKey returns
        // a new random key, so this entry is separate from the one genVoucherTip wrote.
        String generateProcessKey = getGenerateProcessKey(paramsJson);
        String currTaskKey = "currProgress";
        // This start time limits both rollback helpers to data created by this run, and it is
        // passed to the exception report.
        final Date start = new Date();//生成凭证任务开始时间
        //合并目标容器
        GenVoucherMemoryMergeTask gvMemory = new GenVoucherMemoryMergeTask(generateProcessKey, billids, billTypeKey);
        // 进度条参数容器
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        String progressinfo = String.format(ResManager.loadKDString("\u6b63\u5728\u6267\u884c\u5904\u7406\u5206\u6279\u6570\u636e,\u5f53\u524d\u603b\u4efb\u52a1\u5355\u636e\u6570\u4e3a\uff1a%1$s",
                "BuildVoucherServiceImpl_7", "fi-ai-mservice", new Object[0]), billids.size());
        // The first progress value comes from the merge container and is stored under
        // "currProgress", with its text under "currProgress_info".
        cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
        cacheDataMap.put(currTaskKey + "_info", progressinfo);
        // The full id set is kept in the entry next to the progress values.
        cacheDataMap.put("billids", SerializationUtils.toJsonString(billids));
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

        // Only "preBuild" is read from this map; it skips the final merge.
        final Map<String, Object> paramMap = parseFromJsonString(paramsJson);

        //分批处理
        int split_size = billids.size() > 10000 ? 2000 : 1_000;
        // More than 10000 ids gives a split size of 2000, otherwise 1000. Exactly 10000 ids still
        // uses 1000, because the test is strictly greater.
        List<Set<Long>> all_task_billids = DapBuildVoucherCommonUtil.splitSet(billids, split_size);
        // Keeps the first non-null message from any group or from the merge; later messages never
        // replace it.
        String result = null;


        // The value the finally block writes as the final progress: 99 on success and 100 after an
        // exception. It stays 0 when a stop request ends the loop early.
        int currprogressjilu = 0;
        long startTime = 0;
        int batchIdx = 0;
        try {
            //分批处理 分批生成凭证
            for (Set<Long> currIds : all_task_billids) {
                // One-based counter, used only in the per-batch log line.
                batchIdx++;
                startTime = System.currentTimeMillis();

                //判断当前生成凭证任务的状态
                String currProgress = distributeCache.get(generateProcessKey);
                // Reading the entry again before each batch lets a "stop" key written between
                // batches take effect. The check happens only at batch boundaries, so a batch
                // already running is never interrupted.
                if (currProgress != null) {
                    // Replacing the local map with the cached one keeps any keys other writers
                    // added, because each later put rewrites the whole entry.
                    cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
                    Object stop = cacheDataMap.get("stop");
                    if (stop != null) {
                        //回滚业务单据生成成功的其中的数据
                        BuildVoucherUtils.rebackCurrTaskBizVoucherData(gvMemory.getProgressTaskHasDone(), start, billTypeKey);
                        return null;//用户选择停止，直接停止处理，不执行最终合并和任务完成
                    }
                }

                //多批次分批处理：才显示进度条
                if (!gvMemory.isSingleTask()) {
                    // A single-batch task writes no per-batch progress; readers see only the first
                    // entry and then the final one.
                    progressinfo = String.format(ResManager.loadKDString("\u5f53\u524d\u751f\u6210\u51ed\u8bc1\u6279\u6b21 %1$s \u6761\uff0c\u5df2\u5b8c\u6210\u751f\u6210\u51ed\u8bc1 %2$s \u6761",
                            "BuildVoucherServiceImpl_8", "fi-ai-mservice", new Object[0]),
                            currIds.size(), gvMemory.getProgressTaskHasDone().size() + " / " + billids.size());
                    cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
                    cacheDataMap.put(currTaskKey + "_info", progressinfo);
                    distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
                }

                //按是否已有事件库凭证拆分单据
                Map<String, Set<Long>> spitBillBuildVoucherType = spitBillBuildVoucherType(billTypeKey, currIds);
                Set<Long> isHasBizVoucher = spitBillBuildVoucherType.get("isHasBizVoucher");
                Set<Long> isNotHasBizVoucher = spitBillBuildVoucherType.get("isNotHasBizVoucher");

                //先处理有事件库凭证的单据
                if (!isHasBizVoucher.isEmpty()) {
                    //首先检查事件库分录数是否超过上限，超过则不支持由事件库生成凭证
                    boolean checkHasBizVoucherMaxSize = checkHasBizVoucherMaxSize(isHasBizVoucher);
                    if (checkHasBizVoucherMaxSize) {
                        result = (result == null) ? ResManager.loadKDString("\u5f53\u524d\u6279\u6b21\u4e8b\u4ef6\u5e93\u5206\u5f55\u6570\u5927\u4e8e100000\uff0c\u6682\u4e0d\u652f\u6301\u7531\u4e8b\u4ef6\u5e93\u751f\u6210\u51ed\u8bc1\u3002",
                                "BuildVoucherServiceImpl_6", "fi-ai-mservice", new Object[0]) : result;
                    } else {
                        // These bills get a copy of the params with isBizGenerateVoucher set to
                        // true, while the other group gets paramsJson unchanged.
                        GenerateVoucherProcess generateVoucherProcess = new GenerateVoucherProcess(billTypeKey, isHasBizVoucher,
                                onTime, insertisBizGenerateVoucherParams(paramsJson), iep, schema, opr, buildType, gvMemory, eventClass);
                        generateVoucherProcess.setOnTimeOperateKey(onTimeOperateKey);
                        generateVoucherProcess.setBuildVoucherType(getbuildVoucherType(paramsJson));
                        final String generateVoucher = generateVoucherProcess.generateVoucher();
                        if (generateVoucher != null) {
                            result = (result == null) ? generateVoucher : result;
                        }
                    }
                }
                //后处理没有事件库凭证的单据
                if (!isNotHasBizVoucher.isEmpty()) {
                    // Runs after the event-library group and shares the same merge container, so
                    // both groups feed the final merge.
                    GenerateVoucherProcess generateVoucherProcess = new GenerateVoucherProcess(billTypeKey, isNotHasBizVoucher,
                            onTime, paramsJson, iep, schema, opr, buildType, gvMemory, eventClass);
                    generateVoucherProcess.setOnTimeOperateKey(onTimeOperateKey);
                    generateVoucherProcess.setBuildVoucherType(getbuildVoucherType(paramsJson));
                    final String generateVoucher = generateVoucherProcess.generateVoucher();
                    if (generateVoucher != null) {
                        result = (result == null) ? generateVoucher : result;
                    }
                }

                //在内存中更新完成度
                gvMemory.currTaskToDone(currIds);

                //记录批次任务生成凭证耗时
                log.info(String.format("\u7b2c%1$s\u6279\u5355\u636e\u5b8c\u6210\u751f\u6210\u51ed\u8bc1\uff0c\u5f53\u524d\u6279\u6b21\u751f\u6210\u51ed\u8bc1\u5355\u636e%2$s\u6761\uff0c\u5df2\u5b8c\u6210\u751f\u6210\u51ed\u8bc1\u5355\u636e%3$s/%4$s\u6761\uff0c\u5f53\u524d\u6279\u6b21\u8017\u65f6\uff1a%5$sms",
                        batchIdx, currIds.size(), gvMemory.getProgressTaskHasDone().size(), billids.size(), (System.currentTimeMillis() - startTime)));
            }

            //只有多批次的进行最终的合并：
            if (!gvMemory.isSingleTask()) {
                //执行最终的合并过程
                startTime = System.currentTimeMillis();
                // Used only in the progress text.
                int mergeSize = gvMemory.getNeed_mergeVoucher_headerSize();
                progressinfo = String.format(ResManager.loadKDString("\u6b63\u5728\u6267\u884c\u6700\u7ec8\u5408\u5e76\uff0c\u9700\u8981\u6267\u884c\u6700\u7ec8\u5408\u5e76\u51ed\u8bc1\u6570\u636e\u4e3a %1$s \u4efd",
                        "BuildVoucherServiceImpl_9", "fi-ai-mservice", new Object[0]), mergeSize);
                // Progress is set to a fixed 90 before the merge, because the merge reports no
                // finer progress of its own.
                cacheDataMap.put(currTaskKey, 90);
                cacheDataMap.put(currTaskKey + "_info", progressinfo);
                distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
                final Map<Long, Integer> glVoucher_seq_entry = gvMemory.getGlVoucher_seq_entry();
                String mergeGLVouchers = null;
                // With "preBuild" present the merge is skipped, mergeGLVouchers stays null and the
                // result is not affected.
                if (!paramMap.containsKey("preBuild")) {
                    mergeGLVouchers = MergeGLVoucherServiceUtil.mergeGLVouchers(gvMemory.getCurr_task_needMergeVoucher(), billTypeKey,
                            gvMemory.getVch_tpl_entry_sort(), gvMemory.getTrackersNotToSave(), glVoucher_seq_entry, gvMemory.getBuildVchTask_contextData(),
                            gvMemory.getInsertedEntryIdMap());
                }
                if (mergeGLVouchers != null) {
                    result = (result == null) ? mergeGLVouchers : result;
                }
                log.info("\u6267\u884c\u6700\u7ec8\u51ed\u8bc1\u5408\u5e76\u8017\u65f6\uff1a" + (System.currentTimeMillis() - startTime) + "ms");
            }

            //进度条展示：
            currprogressjilu = 99;
            // Success stops at 99; the value 100 is written only on the exception path.
            cacheDataMap.put(currTaskKey, 99);
            cacheDataMap.put(currTaskKey + "_info", ResManager.loadKDString("\u751f\u6210\u51ed\u8bc1\u5b8c\u6210,\u6b63\u5728\u6784\u9020\u51ed\u8bc1\u751f\u6210\u62a5\u544a,\u6b63\u5728\u7ec4\u88c5\u64cd\u4f5c\u7ed3\u679c\u3002",
                    "BuildVoucherServiceImpl_10", "fi-ai-mservice", new Object[0]));
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        } catch (Exception ex) {
            // Every other entry point passes 0L, so only eventBuildVoucher with a non-zero class
            // marks the exception report as event-related.
            boolean isEventClass = eventClass != 0L;
            // The error text goes under "currProgress_error", so readers can tell a failure apart
            // from a normal end.
            cacheDataMap.put(currTaskKey + "_error", ResManager.loadKDString("\u751f\u6210\u51ed\u8bc1\u5f02\u5e38\uff0c\u8bf7\u67e5\u770b\u51ed\u8bc1\u751f\u6210\u62a5\u544a\u3002",
                    "BuildVoucherServiceImpl_11", "fi-ai-mservice", new Object[0]));
            currprogressjilu = 100;
            cacheDataMap.put(currTaskKey, 100);
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
            // The report and the rollback run in a new transaction so they commit apart from the
            // failed work. A failure in either is swallowed, and ex is not rethrown: the method
            // returns whatever result was collected before the failure, possibly null.
            try (TXHandle requiresNew = TX.requiresNew()) { //新事务回滚
                try {
                    DapVoucherUtil.generateExceptionReport(ex, billTypeKey, new ArrayList<>(billids), ex.getMessage(), null,
                            null, isEventClass, null, start);
                    //回滚当前任务的凭证生成结果
                    BuildVoucherUtils.rebackCurrTaskBuildVoucherData(billids, start, billTypeKey);
                } catch (Throwable t) {
                    requiresNew.markRollback();
                }
            }
        } finally {
            // Runs on every exit, including the stop return, so the last written progress is
            // always currprogressjilu.
            cacheDataMap.put(currTaskKey, currprogressjilu);
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
            // Only keys built by getGenerateProcessKey contain this marker, so internally made
            // keys are removed here while caller-supplied keys stay in the cache.
            if (generateProcessKey.contains("neverneedprocess")) {
                distributeCache.remove(generateProcessKey);
            }
        }
        return result;
    }

    /**
     * 解析参数，参数为空时返回空Map
     *
     * @param paramJson
     * @return
     */
    private Map<String, Object> parseFromJsonString(String paramJson) {
        // When StringUtils.isEmpty holds for the argument, an empty mutable map is returned
        // instead of parsing, so containsKey calls on the result need no null check.
        return StringUtils.isEmpty(paramJson) ? new HashMap(0) : SerializationUtils.fromJsonString(paramJson, Map.class);
    }


    /**
     * 获取参考方案
     *
     * @param schemeStr
     * @return
     */
    private BuildVchScheme getschema(String schemeStr) {
        BuildVchScheme schema = null;
        // A null scheme string gives a null scheme, which is passed on to GenerateVoucherProcess
        // as is.
        if (schemeStr != null) {
            schema = SerializationUtils.fromJsonString(schemeStr, BuildVchScheme.class);
        }
        return schema;
    }

    /**
     * 获取操作状态,如果未获取到 默认“生成凭证”
     *
     * @return
     */
    private String getopr(String paramsJson) {
        String opr = null;
        if (paramsJson != null) {
            Map<String, Object> params = SerializationUtils.fromJsonString(paramsJson, Map.class);
            // Any non-null value is turned into text with toString, so a non-string JSON value is
            // accepted too.
            opr = params.get("opr") != null ? params.get("opr").toString() : null;
        }
        // Example: {"opr":"x"} gives "x", while null params or a missing key give
        // "generateVoucher".
        opr = opr == null ? "generateVoucher" : opr;
        return opr;
    }

    /**
     * 获取构建类型，如果未获取到 默认为A
     */
    private String getbuildType(String paramsJson) {
        String buildType = null;
        if (paramsJson != null) {
            Map<String, Object> params = SerializationUtils.fromJsonString(paramsJson, Map.class);
            buildType = params.get("buildType") != null ? params.get("buildType").toString() : null;
        }
        // Example: {"buildType":"E"} gives "E"; null params or a missing key give "A".
        buildType = buildType == null ? "A" : buildType;
        return buildType;
    }

    /**
     * 获取凭证生成类型：缺省为0
     *
     * @param params
     * @return
     */
    private String getbuildVoucherType(String params) {
        String bvType = "0";
        if (params != null) {
            Map<String, Object> param = SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("BuildVoucherType") != null) {
                //拆分类型
                bvType = (String) param.get("BuildVoucherType");
            }
        }
        return bvType;
    }

    /**
     * 获取进度条缓存key，未传入时生成一个任务结束后即清除的key
     */
    private String getGenerateProcessKey(String params) {
        // The random part makes every call unique, and the marker tells the end of
        // generateVoucherProcess to remove the entry.
        String gpk = "-neverneedprocess-" + UUID.randomUUID().toString();
        if (params != null) {
            Map<String, Object> param = SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("GenerateProcessKey") != null) {
                // Taken by a cast to String, so the key must be a JSON string.
                gpk = (String) param.get("GenerateProcessKey");
            }
        }
        return gpk;
    }

    /**
     * 按是否存在未生成凭证的事件库凭证拆分单据；
     * 没有分录的事件库凭证会被删除，其单据归入无事件库凭证的集合
     *
     * @param billTypeKey
     * @param billids
     * @return
     */
    private Map<String, Set<Long>> spitBillBuildVoucherType(String billTypeKey,
                                                            Set<Long> billids) {

        // Both sets are always present in the map, so callers can call isEmpty on them without
        // null checks.
        Map<String, Set<Long>> result = new HashMap<>(2);
        //不是事件库来的凭证,源单据id放入到这个容器中
        Set<Long> isNotHasBizVoucherCol = new HashSet<>(billids);
        //从事件库来的，需要放入到这个容器中
        Set<Long> isHasBizVoucherCol = new HashSet<>(billids.size());
        //事件库凭证id到源单据id的映射
        Map<Long, Long> bizVoucherToBillID = new HashMap<>(2);

        // Selects event-library vouchers of this bill type for these bills whose glvoucherid is 0,
        // that is, not yet tied to a GL voucher.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherServiceImpl.class.getName(), "ai_bizvoucher", "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebill", "=", billTypeKey),
                        new QFilter("sourcebillid", "in", billids),
                        new QFilter("glvoucherid", "=", 0L)}, null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long sid = row.getLong("sourcebillid");
                // A bill moves into the "has" set as soon as it has at least one such row.
                isHasBizVoucherCol.add(sid);
                isNotHasBizVoucherCol.remove(sid);
                // Keyed by event-library voucher id, since one bill can own several vouchers.
                bizVoucherToBillID.put(row.getLong("id"), row.getLong("sourcebillid"));
            }
        }

        //删除没有分录的事件库凭证
        if (bizVoucherToBillID.size() > 0) {
            //有分录的事件库凭证id集合
            Set<Long> hasEntryBizVoucherIds = this.hasEntryBizVoucherIds(bizVoucherToBillID.keySet());
            Set<Long> goodBills = new HashSet<>(2);
            // Changes the split only when some vouchers have no entries; when all have entries,
            // the split from the query stands.
            if (hasEntryBizVoucherIds.size() < bizVoucherToBillID.size()) {
                //留下缺少分录的事件库凭证
                for (Long bvid : hasEntryBizVoucherIds) {
                    // remove returns the owning bill id. After the loop the map holds only
                    // vouchers without entries, and goodBills holds bills with at least one
                    // voucher that has entries.
                    goodBills.add(bizVoucherToBillID.remove(bvid));
                }
                //删除事件库
                String joinids = kd.bos.dataentity.utils.StringUtils.join(bizVoucherToBillID.keySet().toArray(), ',');
                // Removes the entry-less vouchers from the table, for every id left in the map.
                DB.execute(DBRoute.of("ai"),
                        "delete from t_ai_bizvoucher where fid in (" + joinids + ")");
                //重新分割数据
                isHasBizVoucherCol.removeAll(bizVoucherToBillID.values());
                isHasBizVoucherCol.addAll(goodBills);
                isNotHasBizVoucherCol.addAll(bizVoucherToBillID.values());
                isNotHasBizVoucherCol.removeAll(goodBills);
            }
        }
        result.put("isHasBizVoucher", isHasBizVoucherCol);
        result.put("isNotHasBizVoucher", isNotHasBizVoucherCol);
        return result;

    }

    /**
     * 获取有分录的事件库凭证id
     *
     * @param bizVoucherIdList 事件库凭证id集合
     * @return 返回有分录的事件库凭证id
     */
    private Set<Long> hasEntryBizVoucherIds(Collection<Long> bizVoucherIdList) {
        // Collects only ids that have at least one row in t_ai_bizvoucherentry, using an EXISTS
        // subquery.
        Set<Long> normalIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        //查询存在分录的事件库凭证
        sqlBuilder.append("select b.fid as id from t_ai_bizvoucher as b where ").
                appendIn(" b.fid", new ArrayList<>(bizVoucherIdList)).
                append(" and exists ( select 1 from t_ai_bizvoucherentry as e where e.fid=b.fid )");
        // Runs on the "ai" route; appendIn builds the IN list from the given ids.
        try (DataSet qd = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ai"), sqlBuilder)) {
            Iterator<Row> it = qd.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                normalIds.add(row.getLong("id"));
            }
        }
        return normalIds;
    }

    /**
     * 是否开互斥锁，缺省为开启
     */
    private boolean getIsOpenMutexLock(String params) {

        // Locking is on unless the JSON sets isopenmutexlock. The value is cast to Boolean, so it
        // has to be a JSON boolean.
        boolean result = true;
        if (params != null) {
            Map<String, Object> param = SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("isopenmutexlock") != null) {
                result = (Boolean) param.get("isopenmutexlock");
            }
        }
        return result;
    }


    /**
     * 在参数中标记为事件库生成凭证
     */
    private String insertisBizGenerateVoucherParams(String paramJson) {
        // Always returns JSON with isBizGenerateVoucher=true: it is added to the parsed params,
        // overwriting any value already there, or forms the whole map when paramJson is null.
        String params = "";
        if (paramJson != null) {
            Map<String, Object> pj = SerializationUtils.fromJsonString(paramJson, Map.class);
            pj.put("isBizGenerateVoucher", true);
            params = SerializationUtils.toJsonString(pj);
        } else {
            Map<String, Object> pj = new HashMap<>(1);
            pj.put("isBizGenerateVoucher", true);
            params = SerializationUtils.toJsonString(pj);
        }
        return params;
    }


    /**
     * 进度条提示
     */
    private void genVoucherTip(String paramJson) {
        // Writes progress 1 with a locking message before any lock is taken, so a waiting reader
        // sees the task has started.
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String generateProcessKey = getGenerateProcessKey(paramJson);
        String currTaskKey = "currProgress";
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        String value = ResManager.loadKDString("\u6b63\u5728\u5bf9\u5f85\u751f\u6210\u51ed\u8bc1\u5355\u636e\u8fdb\u884c\u9501\u5b9a...",
                "BuildVoucherServiceImpl_12", "fi-ai-mservice", new Object[0]);
        cacheDataMap.put(currTaskKey, 1);
        cacheDataMap.put(currTaskKey + "_info", value);
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

    }

    /**
     * 检查事件库单据分录是否大于系统参数的配置
     *
     * @param isHasBizVoucher
     * @return
     */
    private boolean checkHasBizVoucherMaxSize(Set<Long> isHasBizVoucher) {
        boolean result = false;
        // The limit defaults to 100000 and is replaced by the configured fvalue. If several rows
        // match, the last one read wins.
        String sql = "select fvalue from t_ai_sysparam where fkey = 'bizvoucherbuildvouchermaxsize';";
        int max_size = 100000;
        try (DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.operate.BuildVoucher", DBRoute.of("fi"), sql);) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                max_size = iterator.next().getInteger("fvalue");
            }
        }
        //检查最大的分录数
        String join = kd.bos.dataentity.utils.StringUtils.join(isHasBizVoucher.toArray(), ",");
        // Counts the entries of all event-library vouchers whose source bill id is in the set; the
        // ids are joined straight into the SQL text.
        sql = "select count(fentryid) as sizes from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fsourcebillid in (" + join + "));";
        try (DataSet countDataSet = DB.queryDataSet(BuildVoucherServiceImpl.class.getName(), DBRoute.of("fi"), sql)) {
            Iterator<Row> iterator = countDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Integer integer = next.getInteger("sizes");
                // The test is strictly greater: with the default limit, exactly 100000 entries
                // still passes.
                if (integer > max_size) {
                    result = true;
                }
            }
        }
        return result;
    }

    public String getVoucherEntity(Long voucherid) {
        // Only delegates to VchPlugProxy; no locking or progress is involved.
        return VchPlugProxy.getVoucherEntity(voucherid);
    }

    public String getPreviewVoucherEntity(Long orgId, Long booktypeId) {
        // Also delegates to VchPlugProxy, keyed by org and book type instead of a voucher id.
        return VchPlugProxy.getPreviewVoucherEntity(orgId, booktypeId);
    }

}
