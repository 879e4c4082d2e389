package kd.fi.ai.mservice.builder;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One task of a voucher-generation run, run on a pooled thread with the request context of the
 * thread that started the run.
 */
public class TaskRuner implements Callable<Boolean> {

    private static final Log log = LogFactory.getLog(TaskRuner.class);

    private final String transId;

    private final String taskId;

    private final RequestContext requestContext;

    /**
     * Passed unchanged to a new service instance on every call, so anything the tasks of one run
     * share has to go through this object.
     */
    private final Object lock;

    /**
     * Trace id of the thread that started the run, written with the task's log lines.
     */
    private final String traceId;

    public TaskRuner(String transId, String taskId, RequestContext requestContext, Object lock, String traceId) {
        this.transId = transId;
        this.taskId = taskId;
        this.requestContext = requestContext;
        this.lock = lock;
        this.traceId = traceId;
    }

    /**
     * Runs the task; a failure is thrown to whoever waits for the task.
     */
    @Override
    public Boolean call() {
        // The build and the log line both need the starting thread's request context, so it is
        // restored before either runs.
        RequestContextCreator.restoreForThreadPool(requestContext);
        log.info("--DAP--task " + taskId + " of run " + transId + " started (trace " + traceId + ")");
        new BuildVchServiceImpl(lock).BuildSingleTask(transId, taskId);
        // The value carries nothing. Only a normal return or a thrown exception tells the waiter
        // how the task went.
        return Boolean.TRUE;
    }
}
