package kd.fi.ai.mservice.builder.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.reporter.SingleTaskErrReport;

/**
 * What the tasks of one voucher-generation run hand to each other, kept by the run's transaction
 * id: the run's context, each task's result and error report, the finished tasks of each book, the
 * voucher ids given to each bill and the next entry seq of each voucher.
 * <p>
 * A run's tasks all run in this process (on the calling thread or on a thread pool), so the data is
 * held in memory. Maps and sets are handed out as copies and must be put back after a change, as
 * with any shared cache; task results are handed out as they are.
 */
public final class CacheHelper {

    /**
     * Runs are kept by transaction id until ClearCache removes them. Every getter except
     * getContext adds an empty entry for an unknown id.
     */
    private static final Map<String, RunData> RUNS = new ConcurrentHashMap<>();

    private CacheHelper() {
    }

    private static RunData run(String transId) {
        // computeIfAbsent creates the entry atomically, so tasks of one run on different pool
        // threads share one RunData.
        return RUNS.computeIfAbsent(transId, k -> new RunData());
    }

    /**
     * Keeps the run's context for its tasks.
     */
    public static void putContext(BuildVchContext context) {
        run(context.getTransId()).context = context;
    }

    /**
     * A copy of the run's context for one task; it still has to be initialized. Null when the run
     * is unknown.
     */
    public static IBuildVchContext getContext(String transId) {
        RunData data = RUNS.get(transId);
        if (data == null || data.context == null) {
            return null;
        }
        // Tasks never get the stored context itself, only what copyForTask returns for them.
        return data.context.copyForTask();
    }

    /**
     * Drops everything kept for the run.
     */
    public static void ClearCache(BuildVchContext context) {
        RUNS.remove(context.getTransId());
    }

    public static void putTaskResult(String transId, String taskId, SingleTaskResult taskResult) {
        run(transId).taskResults.put(taskId, taskResult);
    }

    /**
     * The result a task left, null when it left none.
     */
    public static SingleTaskResult getTaskResult(String transId, String taskId) {
        return run(transId).taskResults.get(taskId);
    }

    public static void clearTaskResult(String transId, String taskId) {
        run(transId).taskResults.remove(taskId);
    }

    public static void putTaskErrReport(String transId, String taskId, SingleTaskErrReport errReport) {
        run(transId).errReports.put(taskId, errReport);
    }

    /**
     * The error report a task left; an empty report when it left none.
     */
    public static SingleTaskErrReport getTaskErrReport(String transId, String taskId) {
        SingleTaskErrReport report = run(transId).errReports.get(taskId);
        // The empty report is not stored. Changes to it are kept only if it is put back with
        // putTaskErrReport.
        return report == null ? new SingleTaskErrReport() : report;
    }

    /**
     * Ids of the finished tasks of a book whose results wait for the merge.
     */
    public static Set<String> getBookSuccessTaskIds(String transId, long bookId) {
        RunData data = run(transId);
        // bookSuccessTaskIds and the sets inside it are plain collections, so every access holds
        // the RunData lock.
        synchronized (data) {
            Set<String> ids = data.bookSuccessTaskIds.get(bookId);
            // A copy is handed out so the caller can change it outside the lock.
            return ids == null ? new HashSet<>() : new HashSet<>(ids);
        }
    }

    public static void addBookSuccessTaskIds(String transId, long bookId, String taskId) {
        RunData data = run(transId);
        synchronized (data) {
            data.bookSuccessTaskIds.computeIfAbsent(bookId, k -> new HashSet<>()).add(taskId);
        }
    }

    public static void putBookSuccessTaskIds(String transId, long bookId, Set<String> taskIds) {
        RunData data = run(transId);
        synchronized (data) {
            // A copy is stored, so later changes to taskIds do not reach the cache. A null set
            // throws here.
            data.bookSuccessTaskIds.put(bookId, new HashSet<>(taskIds));
        }
    }

    /**
     * Business voucher id given to each "bill id$@$template id"; null before the first is given.
     */
    public static Map<String, Long> getBillAiVchIdMap(String transId) {
        return copy(run(transId).billAiVchIdMap);
    }

    public static void setBillAiVchIdMap(String transId, Map<String, Long> map) {
        // Reading, changing and putting back is not atomic across tasks. When two tasks do it at
        // once, the later put wins.
        run(transId).billAiVchIdMap = copy(map);
    }

    /**
     * General-ledger voucher id given to each "bill id$@$template id"; null before the first is
     * given.
     */
    public static Map<String, Long> getBillGLVchIdMap(String transId) {
        return copy(run(transId).billGLVchIdMap);
    }

    public static void setBillGLVchIdMap(String transId, Map<String, Long> map) {
        run(transId).billGLVchIdMap = copy(map);
    }

    /**
     * Next entry seq of each business voucher whose rows are saved in parts; null before the first
     * part.
     */
    public static Map<Long, Integer> getAiEntrySeqMap(String transId) {
        return copy(run(transId).aiEntrySeqMap);
    }

    public static void setAiEntrySeqMap(String transId, Map<Long, Integer> map) {
        run(transId).aiEntrySeqMap = copy(map);
    }

    /**
     * Next entry seq of each general-ledger voucher whose rows are saved in parts; empty before the
     * first part.
     */
    public static Map<Long, Integer> getGLEntrySeqMap(String transId) {
        Map<Long, Integer> map = copy(run(transId).glEntrySeqMap);
        // Unlike the business-voucher map, callers get an empty map here rather than null.
        return map == null ? new HashMap<>() : map;
    }

    public static void setGLEntrySeqMap(String transId, Map<Long, Integer> map) {
        run(transId).glEntrySeqMap = copy(map);
    }

    private static <K, V> Map<K, V> copy(Map<K, V> map) {
        // Shallow copy: keys and values are shared, which is enough for the immutable Long and
        // Integer values kept here.
        return map == null ? null : new HashMap<>(map);
    }

    /**
     * Data kept for one run.
     */
    private static class RunData {

        /**
         * Volatile so that a value put by one thread is seen by the pool threads that read it.
         */
        private volatile BuildVchContext context;

        private final Map<String, SingleTaskResult> taskResults = new ConcurrentHashMap<>();

        private final Map<String, SingleTaskErrReport> errReports = new ConcurrentHashMap<>();

        /**
         * Guarded by the lock on the enclosing RunData, never by its own lock.
         */
        private final Map<Long, Set<String>> bookSuccessTaskIds = new HashMap<>();

        private volatile Map<String, Long> billAiVchIdMap;

        private volatile Map<String, Long> billGLVchIdMap;

        private volatile Map<Long, Integer> aiEntrySeqMap;

        private volatile Map<Long, Integer> glEntrySeqMap;
    }
}
