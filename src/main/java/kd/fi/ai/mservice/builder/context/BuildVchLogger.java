package kd.fi.ai.mservice.builder.context;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Log of one voucher-generation run: every line carries the run's transaction id, and the
 * task-level lines also the task, book, source bill, template and bill they are about.
 */
public class BuildVchLogger {

    private static final Log log = LogFactory.getLog(BuildVchLogger.class);

    private final String transId;

    public BuildVchLogger(String transId) {
        this.transId = transId;
    }

    public void info(String message) {
        log.info(prefix() + message);
    }

    /**
     * Information about one book of the run.
     */
    public void info(long bookId, String message) {
        log.info(prefix() + "book " + bookId + ": " + message);
    }

    /**
     * Warning about one bill of a task.
     */
    public void warn(String taskId, long bookId, String entityNumber, String templateName, String billId,
            String message) {
        log.warn(prefix() + describe(taskId, bookId, entityNumber, templateName, billId) + message);
    }

    /**
     * Error about one bill of a task.
     */
    public void error(String taskId, long bookId, String entityNumber, String templateName, String billId,
            String message) {
        log.error(prefix() + describe(taskId, bookId, entityNumber, templateName, billId) + message);
    }

    /**
     * Failure while one bill of a task was processed.
     */
    public void error(String taskId, long bookId, String entityNumber, String templateName, String billId,
            Throwable exp) {
        // The exception is logged with its stack trace.
        log.error(prefix() + describe(taskId, bookId, entityNumber, templateName, billId) + exp.getMessage(), exp);
    }

    /**
     * Failure of the run.
     */
    public void error(Throwable exp) {
        log.error(prefix() + exp.getMessage(), exp);
    }

    private String prefix() {
        // For transaction id "T1" this gives "--DAP--[T1] ".
        return "--DAP--[" + transId + "] ";
    }

    private static String describe(String taskId, long bookId, String entityNumber, String templateName,
            String billId) {
        // For example: "task 7, book 100, bill bd_x 55, template tplA: ".
        return "task " + taskId + ", book " + bookId + ", bill " + entityNumber + " " + billId + ", template "
                + templateName + ": ";
    }
}
