package kd.fi.ai.builder;

/**
 * Context of one source bill inside a task.
 */
public interface ISingleBillContext {

    ISingleTaskContext getTaskContext();

    void setTaskContext(ISingleTaskContext taskContext);

    /**
     * Typed Object to match the Object ids in the task's getSrcBillIds list.
     */
    Object getSrcBillId();

    void setSrcBillId(Object srcBillId);
}
