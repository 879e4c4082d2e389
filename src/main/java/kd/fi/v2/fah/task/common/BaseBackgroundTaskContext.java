/*
 * Holds the state of one background task: its id and type, a time array with one slot per
 * TaskTimeTypeEnum constant, a counter array with one slot per ResultCountTypeEnum constant, a
 * status, and error messages. Counters are read and written by each enum's getCode(). Status and
 * error messages start null until set.
 */
package kd.fi.v2.fah.task.common;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.task.status.ResultCountTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.task.status.TaskTimeTypeEnum;

public class BaseBackgroundTaskContext<TASK_ID> implements IBackgroundTaskContext<TASK_ID> {

    protected TASK_ID taskId;

    protected BackgroundTaskTypeEnum backgroundTaskType;

    protected long[] taskTime;

    protected int[] taskPoints;

    protected TaskStatusEnum taskStatus;

    protected List<String> errorMsg;


    public BaseBackgroundTaskContext(TASK_ID taskId,BackgroundTaskTypeEnum backgroundTaskType) {
        this.taskId = taskId;
        this.backgroundTaskType = backgroundTaskType;
        this.taskTime = new long[TaskTimeTypeEnum.values().length];
        // Both arrays are sized from enum constant counts, so each constant's code has its own
        // slot while the array is not replaced.
        this.taskPoints = new int[ResultCountTypeEnum.values().length];
    }

    public BackgroundTaskTypeEnum getBackgroundTaskType() {
        return backgroundTaskType;
    }

    @Override
    public TASK_ID getItemKey() {
        // The task id is the key this context is known by as a data item.
        return taskId;
    }

    public TASK_ID getTaskId() {
        return taskId;
    }

    public void setTaskId(TASK_ID taskId) {
        this.taskId = taskId;
    }

    public void setBackgroundTaskType(BackgroundTaskTypeEnum backgroundTaskType) {
        this.backgroundTaskType = backgroundTaskType;
    }

    public long[] getTaskTime(int timeType) {
        return taskTime;
    }

    public void setTaskTime(long[] taskTime) {
        this.taskTime = taskTime;
    }

    public int getTaskPoints(@NotNull  ResultCountTypeEnum countType) {
        // Relies on getCode() lying within the array; a code at or past its length throws
        // ArrayIndexOutOfBoundsException.
        return taskPoints[countType.getCode()];
    }

    public void setTaskPoints(@NotNull ResultCountTypeEnum countType, int taskPoint) {
        this.taskPoints[countType.getCode()] = taskPoint;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setTaskPoints(int[] taskPoints) {
        // Replaces the counter array by reference, so its length no longer has to match the enum.
        this.taskPoints = taskPoints;
    }

    public void setErrorMsg(List<String> errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }
}
