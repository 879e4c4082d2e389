package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Context of one source bill inside a task: the task context and the id of the bill.
 */
public class SingleBillContext implements ISingleBillContext {

    private ISingleTaskContext taskContext;

    /**
     * Kept as Object. Whatever setSrcBillId receives is stored without conversion or check, null
     * included.
     */
    private Object srcBillId;

    public ISingleTaskContext getTaskContext() {
        return taskContext;
    }

    @Override
    public void setTaskContext(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    @Override
    public Object getSrcBillId() {
        return srcBillId;
    }

    @Override
    public void setSrcBillId(Object srcBillId) {
        this.srcBillId = srcBillId;
    }
}
