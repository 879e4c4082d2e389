package kd.fi.v2.fah.log;

import java.util.Collection;
import java.util.Collections;

import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;

/**
 * Receives the log records of a background process, such as a data migration.
 *
 * @param <STAGE> the type that names the process step a record belongs to
 */
public interface ILogHandler<STAGE> {

    /**
     * Records an error.
     *
     * @param logLevel    level of the record
     * @param stage       process step the error happened in
     * @param srcModel    object that was processed, may be null
     * @param errorMsg    messages of the error, may be null
     * @param throwable   cause, may be null
     * @param taskContext context of the running task
     * @return true when the record was taken, so the process may go on
     */
    boolean onErrorEx(LogLevelEnum logLevel, STAGE stage, Object srcModel, Collection<String> errorMsg,
                      Throwable throwable, BaseBackgroundTaskContext<Object> taskContext);

    /**
     * Records a message about an object that was processed.
     *
     * @return true when the record was taken
     */
    boolean onInfo(LogLevelEnum logLevel, STAGE stage, Object srcModel, BaseBackgroundTaskContext<Object> taskContext);

    /**
     * Records an error that stops the process, with its cause.
     */
    default boolean onFatal(STAGE stage, Object srcModel, String errorMsg, Throwable throwable,
                            BaseBackgroundTaskContext<Object> taskContext) {
        // A null message becomes a null list, not a list holding one null, so implementations see
        // the no-message case the same way as in onErrorEx.
        return onErrorEx(LogLevelEnum.Fatal, stage, srcModel,
                errorMsg == null ? null : Collections.singletonList(errorMsg), throwable, taskContext);
    }
}
