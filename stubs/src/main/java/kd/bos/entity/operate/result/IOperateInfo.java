// Stand-in for the host platform: one message of an operation about one object.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    String getTitle();
}
