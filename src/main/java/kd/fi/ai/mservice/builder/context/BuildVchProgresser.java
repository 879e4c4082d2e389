package kd.fi.ai.mservice.builder.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.SingleTaskInfo;

/**
 * Progress of one voucher-generation run. While the run is prepared the tasks are added (one task
 * is one template, one book and a batch of bills); then each task is begun, its bills are counted
 * and it is finished. The task list and the finished tasks are shared by every copy of the run's
 * context, so the last task of a book sees that the book is complete; the current task belongs to
 * one copy only.
 */
public class BuildVchProgresser {

    private static final Log log = LogFactory.getLog(BuildVchProgresser.class);

    private final String transId;

    private final TaskBoard board;

    private SingleTaskInfo currTaskInfo;

    private int step;

    private int finishedBills;

    public BuildVchProgresser(String transId) {
        // A new board, so this progresser starts a run of its own.
        this(transId, new TaskBoard());
    }

    private BuildVchProgresser(String transId, TaskBoard board) {
        this.transId = transId;
        this.board = board;
    }

    /**
     * A progresser for another copy of the run's context: the same tasks, no current task.
     */
    public BuildVchProgresser copy() {
        // Step count and bill count start at zero in the copy.
        return new BuildVchProgresser(transId, board);
    }

    /**
     * Moves the preparation forward by the given number of steps, with a message saying what is
     * being done.
     */
    public void Forward(int steps, String message) {
        // The step count belongs to this progresser and is not shared with copies.
        step += steps;
        log.info("--DAP--[" + transId + "] step " + step + ": " + message);
    }

    /**
     * Adds a task; a task added again under the same id replaces the earlier one.
     */
    public void AddTask(SingleTaskInfo taskInfo) {
        // The board is shared by the copies, so every access to it holds the board's lock.
        synchronized (board) {
            String taskId = String.valueOf(taskInfo.getTaskId());
            long bookId = taskInfo.getBookId();
            board.tasks.put(taskId, taskInfo);
            List<String> bookTasks = board.bookTasks.computeIfAbsent(bookId, k -> new ArrayList<>());
            // A task added again is listed only once under its book.
            if (!bookTasks.contains(taskId)) {
                bookTasks.add(taskId);
            }
        }
    }

    /**
     * Marks the end of the preparation, once every task has been added.
     */
    public void EndInitialize() {
        log.info("--DAP--[" + transId + "] " + getTaskIds().size() + " task(s) to run");
    }

    /**
     * Ids of all tasks of the run, in the order they were added.
     */
    public List<String> getTaskIds() {
        synchronized (board) {
            // A copy is returned, so callers can iterate without holding the lock.
            return new ArrayList<>(board.tasks.keySet());
        }
    }

    public Collection<SingleTaskInfo> getTaskInfos() {
        synchronized (board) {
            return new ArrayList<>(board.tasks.values());
        }
    }

    /**
     * Ids of the tasks of one book, in the order they were added.
     */
    public List<String> getBookTaskIds(AcctBookInfo book) {
        synchronized (board) {
            List<String> ids = board.bookTasks.get(book.getBookId());
            return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
        }
    }

    /**
     * Makes the given task the current one; no current task when the id is unknown.
     */
    public void BeginTask(String taskId) {
        synchronized (board) {
            currTaskInfo = board.tasks.get(taskId);
        }
        // The bill count belongs to this progresser and restarts with each task.
        finishedBills = 0;
    }

    public SingleTaskInfo getCurrTaskInfo() {
        return currTaskInfo;
    }

    /**
     * Counts one bill of the current task as handled.
     */
    public void FinishSingleBill(Object billId) {
        // Each call counts once, so the same bill counted twice adds two.
        finishedBills++;
    }

    /**
     * Marks the current task as finished.
     */
    public void FinishTask() {
        // Without a current task nothing is recorded.
        if (currTaskInfo == null) {
            return;
        }
        synchronized (board) {
            board.finished.add(String.valueOf(currTaskInfo.getTaskId()));
        }
        log.info("--DAP--[" + transId + "] task " + currTaskInfo.getTaskId() + " finished, " + finishedBills
                + " bill(s) handled");
    }

    /**
     * Whether every task of the current task's book is finished.
     */
    public boolean isBookCompleted() {
        if (currTaskInfo == null) {
            return false;
        }
        synchronized (board) {
            List<String> ids = board.bookTasks.get(currTaskInfo.getBookId());
            // A book with no listed tasks counts as complete.
            return ids == null || board.finished.containsAll(ids);
        }
    }

    /**
     * Takes a task out of the run once its result has been merged into another task's result.
     */
    public void removeTask(long bookId, String taskId) {
        synchronized (board) {
            List<String> ids = board.bookTasks.get(bookId);
            if (ids != null) {
                // The task is dropped from all three lists, so isBookCompleted no longer waits for
                // it.
                ids.remove(taskId);
            }
            board.tasks.remove(taskId);
            board.finished.remove(taskId);
        }
    }

    /**
     * Task list shared by the copies of one run's progresser.
     */
    private static class TaskBoard {

        private final Map<String, SingleTaskInfo> tasks = new LinkedHashMap<>();

        private final Map<Long, List<String>> bookTasks = new LinkedHashMap<>();

        /**
         * Ids of finished tasks, in the same text form as the keys of tasks.
         */
        private final Set<String> finished = new HashSet<>();
    }
}
