package kd.fi.v2.fah.task.status;

/**
 * Kinds of result counters of a background task. The codes are array indexes from 0 to
 * values().length - 1.
 */
public enum ResultCountTypeEnum {
    /** 成功数 */
    Success_Cnt(0),
    /** 失败数 */
    Failed_Cnt(1),
    /** 跳过数 */
    Skip_Cnt(2),
    /** 预计总数 */
    Total_Expect_Cnt(3),
    /**
     * A new constant must take the next code, because arrays here and in BaseBackgroundTaskContext
     * are sized by values().length.
     */
    ;

    private final int code;

    ResultCountTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Creates zeroed counters: one row per group, one column per counter kind, indexed by code.
     */
    public static int[][] getResultCountArray(int groupCnt) {
        return new int[groupCnt][values().length];
    }
}
