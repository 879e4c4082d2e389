package kd.fi.v2.fah.task.status;

/**
 * Status of a background task or of one of its steps. Codes above 2 are final states: a task log
 * gets its completion time when it reaches one. Codes up to 2 are for unfinished tasks.
 */
public enum TaskStatusEnum {
    /** 处理中 */
    PROCESSING(2),
    /** 完成 */
    COMPLETED(3),
    /** 失败 */
    FAILURE(4),
    /** 完成但有警告 */
    WAIN(5),
    /**
     * A new final state needs a code above 2, or its task log gets no completion time.
     */
    ;

    private final int code;

    TaskStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the code as decimal text, e.g. "3" for COMPLETED.
     */
    public String getStringValue() {
        return String.valueOf(code);
    }
}
