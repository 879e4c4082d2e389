package kd.fi.v2.fah.log;

/**
 * Level of a log record. The code is what the log tables store, as text through {@link
 * #getStringValue()}.
 */
public enum LogLevelEnum {
    /** 信息 */
    Info(0),
    /** 警告 */
    Warning(1),
    /** 错误 */
    Error(2),
    /** 致命错误：处理中止 */
    Fatal(3),
    ;

    /**
     * Codes rise with severity, from 0 for Info to 3 for Fatal. The log tables store them, so keep
     * each constant's number.
     */
    private final int code;

    LogLevelEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the code as decimal text, e.g. "2" for Error.
     */
    public String getStringValue() {
        return String.valueOf(code);
    }
}
