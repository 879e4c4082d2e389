package kd.fi.v2.fah.task.status;

/**
 * Kinds of time stamps of a background task. The codes are array indexes from 0 to
 * values().length - 1.
 */
public enum TaskTimeTypeEnum {
    /** 创建时间 */
    Create_Time(0),
    /** 开始时间 */
    Start_Time(1),
    /** 结束时间 */
    End_Time(2),
    /**
     * Codes index an array sized by values().length, so a new constant takes the next code.
     */
    ;

    private final int code;

    TaskTimeTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
