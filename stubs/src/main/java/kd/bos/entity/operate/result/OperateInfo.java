// Stand-in for the host platform: a message of an operation about one object.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {
    private final Object pkValue;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public OperateInfo(Object pkValue, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
