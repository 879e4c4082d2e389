// Stand-in for the host platform: the queue of calls a form sends to its client controls.
package kd.bos.form;

public interface IClientViewProxy {

    void preInvokeControlMethod(String key, String methodName, Object[] args);
}
